package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

// Runnable to issue callback if the information for this track could not be loaded
final class Audio59876TrackInfoError implements Runnable {
    final Audio59876 outer;

    Audio59876TrackInfoError(Audio59876 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, the same first step as on the success paths.
        outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
