/*
 * Resets the activity's track fields for an item without metadata, filling only the item's URL and
 * description and leaving title, artist, album and extra info blank, then refreshes the view and
 * replaces dialog 3 with dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * Shows the track info dialog for an item without metadata.
 */
final class ShowTrackInfoTask implements Runnable {

	final Audio59481 audio;
	final AudioItem item;

	ShowTrackInfoTask(final Audio59481 activity, final AudioItem audioItem) {
		this.audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio59481.clearTrackFields(this.audio);
		Audio59481.resetTrackState(this.audio);
		this.audio.trackSource = this.item.getUrl();
		this.audio.trackTitle = "";
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackExtraInfo = "";
		this.audio.trackDescription = this.item.getDescription();
		Audio59481.refreshTrackView(this.audio);
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
	}

}
