/*
 * Error runnable that Audio59479.openTrack passes to loadTrack: it removes dialog 3 and shows
 * unable_to_get_track_info in a long toast.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio59479TrackInfoError implements Runnable {
	
	Audio59479TrackInfoError(Audio59479 activity) {
		audio = activity;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);		
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio59479 audio;
}
