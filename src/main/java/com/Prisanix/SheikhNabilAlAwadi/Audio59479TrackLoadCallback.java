package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59479TrackLoadCallback implements TrackLoader.TrackLoadListener {
	
	Audio59479TrackLoadCallback(Audio59479 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackLoaded(TrackInfo trackinfo) {
		audio.onTrackLoadComplete(item, trackinfo);
	}
	
	@Override
	public final void onError(String url, int i) {
		
		// Only codes -3 and -1 store the url in failedTrack; every other code is ignored.
		switch (i) {
			default:
				break;
			case -3:
			case -1:
				audio.failedTrack = url;
				break;
		} //switch 
	}
	
	private final Audio59479 audio;
	private final AudioItem item;
}
