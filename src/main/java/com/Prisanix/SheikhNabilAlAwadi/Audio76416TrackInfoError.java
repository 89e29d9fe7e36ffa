/*
 * Error runnable that Audio76416.openTrack gives to loadTrack: it closes dialog 3, shows a long
 * toast, and leaves infoAvailable and the fields unchanged.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio76416TrackInfoError
implements Runnable {
    final Audio76416 activity;

    Audio76416TrackInfoError(Audio76416 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
