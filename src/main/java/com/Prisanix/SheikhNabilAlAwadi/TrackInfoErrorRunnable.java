/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message. It leaves
 * every other activity field unchanged.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio59696 activity;
	
	TrackInfoErrorRunnable(final Audio59696 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
