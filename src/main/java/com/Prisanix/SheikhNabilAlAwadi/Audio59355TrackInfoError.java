/*
 * Handles a failed track info lookup on an Audio59355 screen by removing dialog 3 and showing a
 * long toast with the unable_to_get_track_info message.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio59355TrackInfoError
implements Runnable
{
	final Audio59355 activity;
	
	
	
	Audio59355TrackInfoError(final Audio59355 activity)
	{
		this.activity = activity;
	}
	
	
	
	@Override
	public final void run()
	{
		//	<editor-fold>
		this.activity.removeDialog(3);
		Toast.makeText(this.activity,
		        R.string.unable_to_get_track_info,
		        Toast.LENGTH_LONG).show();
		//	</editor-fold>
	}
}
