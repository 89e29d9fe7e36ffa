/*
 * Shows dialog 2 for a tapped Audio59357 track that has no metadata. After dialog 3 is removed and
 * the info request is cancelled, only trackName and trackPath come from the item, and the other
 * text fields are cleared to empty strings.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59357ShowTrackInfo
	implements java.lang.Runnable
{

	final Audio59357			this$0;
	final AudioItem	val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio59357.resetTrackInfo(this$0);
		Audio59357.cancelInfoRequest(this$0);
		this$0.trackName = val$item.getTitle();
		this$0.trackTitle = "";
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.getUrl();
		Audio59357.updateTrackInfo(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}

	Audio59357ShowTrackInfo(Audio59357 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}
}
