package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59355TrackLoadCallback
implements TrackLoader.TrackLoadListener
{
	final Audio59355 activity;
	final AudioItem item;
	
	
	
	Audio59355TrackLoadCallback(final Audio59355 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
	
	@Override
	public final void onTrackLoaded(final TrackInfo t)
	{
		//	<editor-fold>
		Audio59355.onTrackInfoLoaded(this.activity, this.item, t);
		//	</editor-fold>
	}
	
	
	
	@Override
	public final void onError(final String url, final int errorCode)
	{
		//	<editor-fold>
		// Only error codes -3 and -1 record the URL in failedTrackUrl. All other codes are
		// ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				this.activity.failedTrackUrl = url;
				break;
			
			default:
				break;
		}
		//	</editor-fold>
	}
}
