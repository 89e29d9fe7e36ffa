/*
 * Passes a loaded track's info, with its audio item, on to Audio76417.onTrackInfoLoaded; on error
 * it only records the failing URL for codes -3 and -1.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76417TrackLoadCallback implements TrackLoader.TrackLoadListener {

	final Audio76417 audio;
	final AudioItem audioItem;

	Audio76417TrackLoadCallback(Audio76417 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo trackInfo) {
		Audio76417.onTrackInfoLoaded(audio, audioItem, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Any other error code is ignored, so failedTrackUrl keeps its earlier value.
		switch(errorCode) {
		case -3:
		case -1:
			// Remember the source that could not be loaded
			audio.failedTrackUrl = url;
			break;
		default:
			break;
		}
	}
}
