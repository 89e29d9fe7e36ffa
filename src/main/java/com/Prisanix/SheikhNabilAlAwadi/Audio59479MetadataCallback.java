/*
 * Fills the fields that Audio59479.trackInfo() returns from a tapped item and its loaded metadata,
 * then opens dialog 2. When the metadata is null, the title, artist and album fields are left
 * empty.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59479MetadataCallback implements MetadataCallback {
	
	Audio59479MetadataCallback(Audio59479 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		// Drops the previous track's dialog 2 so that showDialog(2) below builds it anew for this
		// track.
		audio.findViews();
		audio.title = item.getTitle();
		if (metadata != null) {
			audio.metadataTitle = metadata.getTitle();
			audio.metadataArtist = metadata.getArtist();
			audio.metadataAlbum = metadata.getAlbum();
		} else {
			audio.metadataTitle = "";
			audio.metadataArtist = "";
			audio.metadataAlbum = "";
		}
		audio.metadataExtra = "";
		audio.path = item.getUrl();
		audio.getTrackForPosition();
		audio.trackReady = true;
		audio.updateTrackViews();
		audio.showDialog(2);
	}
	
	private final Audio59479 audio;
	private final AudioItem item;
}
