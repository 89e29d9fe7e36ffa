/*
 * Fills Audio60045's track fields from the item and its tags, then shows dialog 2. The progress is
 * hidden and dialog 3 removed first. trackInfoLoaded is set and prepareTrackInfoDialog is called
 * only after applyTrackInfo, just before the dialog shows.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60045MetadataCallback
	implements MetadataCallback
{
	final Audio60045 audio;
	final AudioItem item;

	Audio60045MetadataCallback(Audio60045 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		audio.removeDialog(3);
		audio.hideTrackInfoProgress();
		audio.trackTitle = item.getTitle();
		
		if (trackmetadata != null)
		{
			audio.trackArtist = trackmetadata.getArtist();
			audio.trackAlbum = trackmetadata.getAlbum();
			audio.trackGenre = trackmetadata.getGenre();
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUri = item.getUrl();
		audio.applyTrackInfo();
		audio.trackInfoLoaded = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
