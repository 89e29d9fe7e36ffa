package com.Prisanix.SheikhNabilAlAwadi;

/**
 * Receives the loaded track info for an item and remembers the track
 * on certain load errors.
 */
final class TrackLoadCallback implements TrackLoader.TrackLoadListener {

	final Audio59481 audio;
	final AudioItem item;

	TrackLoadCallback(final Audio59481 activity, final AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackLoaded(final TrackInfo info) {
		Audio59481.applyTrackInfo(this.audio, this.item, info);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 record the track in lastFailedTrack. Every other code is ignored.
		switch (code) {
			case -3 :
			case -1 :
				this.audio.lastFailedTrack = url;
				break;
			default :
				break;
		}
	}
}
