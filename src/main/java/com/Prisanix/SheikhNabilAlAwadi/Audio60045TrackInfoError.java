/*
 * Runnable that removes dialog 3, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio60045TrackInfoError
	implements Runnable
{
	final Audio60045 audio;

	Audio60045TrackInfoError(Audio60045 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
