/*
 * Fills the activity's track fields from the item alone: title and URL, with empty artist, album,
 * genre and comment. It then closes dialog 3 and the loader dialogs, loads cover art, marks the
 * info ready and shows dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio59696 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio59696 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.safeDismissAlbumArtLoaderDialog();
		this.activity.safeDismissTrackLoaderProgressDialog();
		
		this.activity.trackTitle = this.item.getTitle();
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.getUrl();
		
		this.activity.loadCoverArt();
		
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);				
	}

}
