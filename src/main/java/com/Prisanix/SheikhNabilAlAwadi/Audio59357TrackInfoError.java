/*
 * Error runnable that Audio59357.openTrack gives to loadTrack: it closes dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio59357TrackInfoError
	implements java.lang.Runnable
{

	final Audio59357	this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio59357TrackInfoError(Audio59357 audio)
	{
		this$0 = audio;
	}
}
