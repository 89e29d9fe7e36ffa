/*
 * Handles a failed track info lookup on an Audio59867 screen by removing dialog 3 and showing a
 * long toast with the unable_to_get_track_info message.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio59867TrackInfoError implements Runnable
{
	final Audio59867 audio;
	
	
	
	Audio59867TrackInfoError(Audio59867 audio)
	{
		this.audio = audio;
		
	}
	
	
	
	@Override
	public final void run()
	{
		// Dialog 3 is the "getting track information" dialog.
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info,
												 Toast.LENGTH_LONG).show();
		
	}
	

}
