/*
 * Fills an Audio59357 screen's track fields from a tapped item and its loaded metadata, then swaps
 * dialog 3 for dialog 2. Unlike the Audio59355 version, the item's title goes to trackName, and
 * the metadata's own title, artist and album fill trackTitle, trackArtist and trackAlbum.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59357MetadataCallback
	implements MetadataCallback
{

	final Audio59357			this$0;
	final AudioItem	val$item;

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		this$0.removeDialog(3);
		Audio59357.resetTrackInfo(this$0);
		this$0.trackName = val$item.getTitle();
		if (metadata != null)
		{
			this$0.trackTitle = metadata.getTitle();
			this$0.trackArtist = metadata.getArtist();
			this$0.trackAlbum = metadata.getAlbum();
		} else
		{
			this$0.trackTitle = "";
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$item.getUrl();
		Audio59357.updateTrackInfo(this$0);
		this$0.trackInfoReady = true;
		Audio59357.cancelInfoRequest(this$0);
		this$0.showDialog(2);
	}

	Audio59357MetadataCallback(Audio59357 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}
}
