/*
 * Listener that forwards a loaded track, with its item, to onTrackInfoLoaded and records the URI
 * of some failed loads.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60047TrackLoadCallback implements TrackLoader.TrackLoadListener {
	final Audio60047 Audio60047;
	final AudioItem audioItem;

	Audio60047TrackLoadCallback(Audio60047 activity, AudioItem item) {
		Audio60047 = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo trackInfo) {
		Audio60047.onTrackInfoLoaded(Audio60047, audioItem, trackInfo);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// -3 and -1 share one branch that sets lastFailedUri. Other codes do nothing.
		switch (errorCode) {
		case -3:
		case -1:
			Audio60047.lastFailedUri = uri;
			break;
		default:
			break;
		}
	}
}
