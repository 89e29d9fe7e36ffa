/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track info could not be
 * obtained.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio60043TrackInfoError implements Runnable {
	final Audio60043 outer;

	Audio60043TrackInfoError(Audio60043 audio60043x) {
		outer = audio60043x;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
