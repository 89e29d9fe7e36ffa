/*
 * Listener that hands a loaded track and its item to handleTrackInfo and keeps the URL of certain
 * failed loads.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60045TrackLoadCallback
	implements TrackLoader.TrackLoadListener
{
	final Audio60045 audio;
	final AudioItem item;

	Audio60045TrackLoadCallback(Audio60045 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo trackinfo)
	{
		audio.handleTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{

		// Only -1 and -3 set errorSource. The default branch ignores every other code.
		switch (errorCode)
		{
		default:
			break;

		case -1: 
		case -3: 
			audio.errorSource = url;
			break;
		}
	}
}
