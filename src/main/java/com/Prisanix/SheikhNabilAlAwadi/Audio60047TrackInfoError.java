/*
 * Runnable that removes dialog 3, then shows a long toast telling the user the track info is
 * unavailable.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio60047TrackInfoError implements Runnable {
	final Audio60047 Audio60047;

	Audio60047TrackInfoError(Audio60047 activity) {
		Audio60047 = activity;
	}

	@Override
	public final void run() {
		Audio60047.removeDialog(3);
		Toast.makeText(Audio60047, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
