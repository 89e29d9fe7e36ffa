/*
 * trackName takes the item's title and trackUrl its URL, while title, artist and album come from
 * the tags and year is always empty. loadCover runs before hasTrackInfo is set and refreshDisplay
 * runs after, then dialog 2 shows.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * Callback that fills in the track metadata and shows the track info dialog.
 */

final class Audio76582MetadataCallback implements MetadataCallback
{

	final Audio76582 activity;
	final AudioItem item;

	Audio76582MetadataCallback(Audio76582 audio76582, AudioItem audioitem)
	{
		activity = audio76582;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		activity.removeDialog(3);
		Audio76582.resetTrackFields(activity);
		activity.trackName = item.getTitle();
		// Null metadata gives empty strings for title, artist and album.
		if (trackmetadata != null)
		{
			activity.title = trackmetadata.getTitle();
			activity.artist = trackmetadata.getArtist();
			activity.album = trackmetadata.getAlbum();
		} else
		{
			activity.title = "";
			activity.artist = "";
			activity.album = "";
		}
		activity.year = "";
		activity.trackUrl = item.getUrl();
		Audio76582.loadCover(activity);
		activity.hasTrackInfo = true;
		Audio76582.refreshDisplay(activity);
		activity.showDialog(2);
	}
}
