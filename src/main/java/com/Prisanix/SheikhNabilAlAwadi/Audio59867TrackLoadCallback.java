/*
 * Hands a loaded TrackInfo for a tapped item to Audio59867.loadDataFromTrackInfo, and records
 * failing URLs in failedUrl.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59867TrackLoadCallback implements TrackLoader.TrackLoadListener
{
	final Audio59867 audio;
	final AudioItem item;
	
	
	
	Audio59867TrackLoadCallback(Audio59867 audio, AudioItem item)
	{
		this.audio = audio;
		
		this.item = item;
		
	}
	
	
	
	@Override
	public final void onTrackLoaded(TrackInfo trackInfo)
	{
		audio.loadDataFromTrackInfo(item, trackInfo);
		
	}
	
	
	@Override
	public final void onError(String url, int error)
	{
		
		// Only -3 and -1 set failedUrl; any other code leaves its earlier value.
		switch (error)
		{
			case -3:
			case -1:
			{
				audio.failedUrl = url;
				
				break;
			}
			
			default:
			{
				break;
			}
		}
			
	}

	
}
