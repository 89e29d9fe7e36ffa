/*
 * Runnable that shows dialog 2 for an item without tags. The title and URI come from the item and
 * the rest is empty. Unlike in the metadata callback, prepareTrackInfoDialog runs before the
 * fields are set.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60045ShowTrackInfo
	implements Runnable
{
	final Audio60045 audio;
	final AudioItem item;

	Audio60045ShowTrackInfo(Audio60045 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideTrackInfoProgress();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.getTitle();
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUri = item.getUrl();
		audio.applyTrackInfo();
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}
