package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

// Removes the progress dialog and tells the user that the track info could not be fetched.
final class AudioTrackFailedRunnable implements Runnable {
    AudioTrackFailedRunnable(final Audio76512 activity) {
        this.activity = activity;
    }

    final Audio76512 activity;

    @Override
    public final void run() {
        // Unlike the ready path, this cancels no timer and leaves the track fields as they were.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
