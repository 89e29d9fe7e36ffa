package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class UnableToGetTrackInfoTask implements Runnable {

	final Audio59481 audio;

	UnableToGetTrackInfoTask(final Audio59481 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 so it does not stay open behind the failure toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
