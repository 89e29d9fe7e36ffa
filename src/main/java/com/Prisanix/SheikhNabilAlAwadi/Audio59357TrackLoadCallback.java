/*
 * Relays a loaded TrackInfo for a tapped item to Audio59357.onTrackInfoLoaded, and records a
 * failing URL in failedTrack.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59357TrackLoadCallback
	implements TrackLoader.TrackLoadListener
{

	final Audio59357			this$0;
	final AudioItem	val$item;

	@Override
	public final void onTrackLoaded(TrackInfo result)
	{
		Audio59357.onTrackInfoLoaded(this$0, val$item, result);
	}

	@Override
	public final void onError(String url, int errno)
	{
		
		// Only codes -3 and -1 record the URL; any other code leaves failedTrack as it was.
		switch (errno)
		{
			case -3: 
			case -1: 
				this$0.failedTrack = url;
				break;
				
			default:
				break;
		}
	}

	Audio59357TrackLoadCallback(Audio59357 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}
}
