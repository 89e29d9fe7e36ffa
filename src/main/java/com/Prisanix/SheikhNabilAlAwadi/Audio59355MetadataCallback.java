/*
 * Fills an Audio59355 screen's track fields once metadata for a tapped item arrives, then swaps
 * dialog 3 for dialog 2. Title and URL come from the item. Artist, album and genre come from the
 * metadata, or are empty strings when it is null.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59355MetadataCallback
implements MetadataCallback
{
	final Audio59355 activity;
	final AudioItem item;
	
	
	
	Audio59355MetadataCallback(final Audio59355 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata tm)
	{
		//	<editor-fold>
		this.activity.removeDialog(3);
		Audio59355.resetTrackInfo(this.activity);
		this.activity.trackTitle = this.item.getTitle();
		if (tm != null)
		{
			this.activity.trackArtist = tm.getArtist();
			this.activity.trackAlbum = tm.getAlbum();
			this.activity.trackGenre = tm.getGenre();
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.getUrl();
		Audio59355.updateTrackInfo(this.activity);
		this.activity.trackInfoReady = true;
		Audio59355.cancelInfoRequest(this.activity);
		// This comes last because Activity.showDialog builds and prepares the dialog during the
		// call, so every field must already be in place.
		this.activity.showDialog(2);
		//	</editor-fold>
	}
}
