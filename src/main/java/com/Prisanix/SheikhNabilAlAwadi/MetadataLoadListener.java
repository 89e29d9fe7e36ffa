/*
 * Fills the activity's track fields from loaded metadata, using empty strings for artist, album
 * and genre when the metadata is null, and takes the title and URL from the item. It then starts
 * cover art loading, marks the info ready, closes the loader dialogs and shows dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class MetadataLoadListener implements MetadataCallback {
	
	final Audio59696 activity;
	final AudioItem item;
	
	MetadataLoadListener(final Audio59696 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		this.activity.safeDismissAlbumArtLoaderDialog();
		
		this.activity.trackTitle = this.item.getTitle();
		if (metadata != null) {
			this.activity.trackArtist = metadata.getArtist();
			this.activity.trackAlbum = metadata.getAlbum();
			this.activity.trackGenre = metadata.getGenre();
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.getUrl();
		
		this.activity.loadCoverArt();
		
		this.activity.trackInfoReady = true;
		this.activity.safeDismissTrackLoaderProgressDialog();
		
    	this.activity.showDialog(2);		
	}

}
