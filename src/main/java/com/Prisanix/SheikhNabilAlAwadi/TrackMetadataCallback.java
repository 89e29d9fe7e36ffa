/*
 * When metadata arrives, fills the activity's track fields from the item's URL and description and
 * from the metadata's title, artist and album, refreshes the view, then replaces dialog 3 with
 * dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * {@link MetadataCallback} that fills the track view with the retrieved
 * metadata and shows the track info dialog.
 */
final class TrackMetadataCallback implements MetadataCallback {

	final Audio59481 audio;
	final AudioItem item;

	TrackMetadataCallback(final Audio59481 activity, final AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata md) {
		this.audio.removeDialog(3);
		Audio59481.clearTrackFields(this.audio);
		this.audio.trackSource = this.item.getUrl();
		// Null metadata leaves title, artist and album blank, as ShowTrackInfoTask does.
		if(md!=null){
			this.audio.trackTitle = md.getTitle();
			this.audio.trackArtist = md.getArtist();
			this.audio.trackAlbum = md.getAlbum();
		} else {
			this.audio.trackTitle = "";
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
		}
		this.audio.trackExtraInfo = "";
		this.audio.trackDescription = this.item.getDescription();
		Audio59481.refreshTrackView(this.audio);
		this.audio.trackInfoShown = true;
		// Here the reset runs after the view refresh, whereas ShowTrackInfoTask runs it before.
		Audio59481.resetTrackState(this.audio);
		this.audio.showDialog(2);
	}

}
