/*
 * Receives the metadata callback for one AudioItem and fills the activity's track fields: title
 * and URL come from the item, and artist, album and year from the metadata. Those three are empty
 * strings when the metadata is null, and comment is always empty. It then refreshes, marks the
 * info ready, finishes the request and opens dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class AudioMetadataListener implements MetadataCallback {
	private final Audio59875 activity;
	private final AudioItem ai;

	AudioMetadataListener(Audio59875 activity, AudioItem ai) {
		this.activity = activity;
		this.ai = ai;		
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata tm) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackTitle = ai.getTitle();
		if (tm != null) {
			activity.trackArtist = tm.getArtist();
			activity.trackAlbum = tm.getAlbum();
			activity.trackYear = tm.getYear();
		} else {
			activity.trackArtist = ""; //$NON-NLS-1$
        	activity.trackAlbum = ""; //$NON-NLS-1$
        	activity.trackYear = ""; //$NON-NLS-1$
		}
		activity.trackComment = ""; //$NON-NLS-1$
		activity.trackPath = ai.getUrl();
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.finishTrackInfoRequest();
		activity.showDialog(2);
	}
}
