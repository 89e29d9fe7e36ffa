/*
 * Removes dialog 3 on the activity and shows a long toast reporting that track info could not be
 * obtained.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio59875TrackInfoErrorRunnable implements Runnable {
	final Audio59875 activity;

	Audio59875TrackInfoErrorRunnable(Audio59875 audio59875) {
		activity = audio59875;
	}

    @Override
    public final void run() {
    	activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
