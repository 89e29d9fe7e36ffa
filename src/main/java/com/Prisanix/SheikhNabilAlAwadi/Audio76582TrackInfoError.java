package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */

final class Audio76582TrackInfoError implements Runnable
{

	final Audio76582 activity;

	Audio76582TrackInfoError(Audio76582 audio76582)
	{
		activity = audio76582;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
