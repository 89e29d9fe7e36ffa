/*
 * Shows dialog 2 for a tapped Audio59355 track that has no metadata. Dialog 3 is removed and the
 * info request is cancelled first. Title and URL come from the item, while artist, album, genre
 * and comment are set to empty strings so no earlier track's values remain.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59355ShowTrackInfo
implements Runnable
{
	final Audio59355 activity;
	final AudioItem item;
	
	
	
	Audio59355ShowTrackInfo(final Audio59355 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
	
	@Override
	public final void run()
	{
		//	<editor-fold>
		this.activity.removeDialog(3);
		Audio59355.resetTrackInfo(this.activity);
		Audio59355.cancelInfoRequest(this.activity);
		this.activity.trackTitle = this.item.getTitle();
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.getUrl();
		Audio59355.updateTrackInfo(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
		//	</editor-fold>
	}
}
