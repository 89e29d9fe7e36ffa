/*
 * Runnable for when an Audio59697 track's info cannot be obtained: it removes dialog 3 and shows a
 * long toast, leaving the track fields unchanged.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio59697TrackInfoError
implements Runnable {
    final Audio59697 activity;

    Audio59697TrackInfoError(Audio59697 audio59697) {
        this.activity = audio59697;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed before the message shows.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
