/*
 * Error runnable passed to loadTrack by Audio59695.openTrack: it removes dialog 3 and then shows
 * unable_to_get_track_info as a long toast.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio59695TrackInfoError
implements Runnable {
    final Audio59695 activity;

    Audio59695TrackInfoError(Audio59695 audio59695) {
        this.activity = audio59695;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
