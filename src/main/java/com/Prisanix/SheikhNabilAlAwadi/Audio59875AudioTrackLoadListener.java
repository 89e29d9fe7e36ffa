/*
 * Passes track info loaded for one AudioItem to the activity's handleTrackInfo; on an error with
 * status code -3 or -1 it stores the URL in trackErrorMessage, and it ignores other codes.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59875AudioTrackLoadListener implements TrackLoader.TrackLoadListener {
	final Audio59875 activity;
	final AudioItem ai;

	Audio59875AudioTrackLoadListener(Audio59875 activity, AudioItem ai) {
		this.activity = activity;
		this.ai = ai;
	}

	@Override
	public final void onTrackLoaded(final TrackInfo ti) {
		activity.handleTrackInfo(ai, ti);
	}

	@Override
	public final void onError(final String url, final int statusCode) {
    	switch (statusCode) {
    	case -3:
    	case -1:
    		activity.trackErrorMessage = url;
    		break;
    	default:
    		break;
    	}
	}
}
