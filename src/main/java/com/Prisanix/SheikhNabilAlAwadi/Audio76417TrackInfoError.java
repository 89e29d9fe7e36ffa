package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

/**
 * Reports that the track information could not be retrieved
 */
final class Audio76417TrackInfoError implements Runnable {

	final Audio76417 audio;
	
	Audio76417TrackInfoError(Audio76417 audio) {
		this.audio = audio;
	}



	@Override
	public final void run() {
		// Remove the "preparing" dialog
		audio.removeDialog(3);
		
		// Only a toast is shown; trackInfoShown and the info fields stay unchanged.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
