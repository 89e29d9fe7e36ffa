package com.Prisanix.SheikhNabilAlAwadi;

final class TrackInfoLoadListener implements TrackLoader.TrackLoadListener {
	
	final Audio59696 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(final Audio59696 activity,
		final AudioItem item) {
		
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo info) {
		this.activity.onTrackInfoLoaded(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the failing URL on the activity; all others are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this.activity.trackInfoLoadError = url;
			
			break;
		default:
			break;
		}
	}

}
