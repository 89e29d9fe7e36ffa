/*
 * Each listener is made for one item, which onTrackLoaded passes, together with the activity and
 * the loaded info, to the static applyTrackInfo.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * Listener that applies loaded track info and remembers the track that failed.
 */

final class Audio76582TrackLoadCallback implements TrackLoader.TrackLoadListener
{
	final Audio76582 activity;
	final AudioItem item;

	Audio76582TrackLoadCallback(Audio76582 audio76582, AudioItem audioitem)
	{
		activity = audio76582;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo trackinfo)
	{
		Audio76582.applyTrackInfo(activity, item, trackinfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only -1 and -3 record the URL in failedTrack. The default branch ignores other codes.
		switch (errorCode)
		{
		default:
			break;

		case -1: 
		case -3: 
			activity.failedTrack = url;
			break;
		}
	}
}
