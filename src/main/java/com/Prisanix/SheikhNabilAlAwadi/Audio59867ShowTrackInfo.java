/*
 * Shows dialog 2 for a tapped Audio59867 track that has no metadata. Only title and description
 * come from the item, and author, artist, publisher and album are emptied. updateTrackIcon runs
 * before the fields change here, unlike in Audio59867MetadataCallback.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59867ShowTrackInfo implements Runnable
{
	final Audio59867 audio;
	final AudioItem item;

	
	
	Audio59867ShowTrackInfo(Audio59867 audio, AudioItem item)
	{
		this.audio = audio;
		
		this.item = item;
		
	}
	
	
	@Override
	public final void run()
	{
		// Dialog 3 is the "getting track information" dialog, dialog 2 the track info dialog.
		audio.removeDialog(3);

		audio.cancelProgressDialog();
		audio.updateTrackIcon();
		
		audio.trackTitle = item.getTitle();
		
		audio.trackAuthor = "";
		
		audio.trackArtist = "";
		audio.trackPublisher = "";
		audio.trackAlbum = "";

		audio.trackDescription = item.getDescription();
		
		audio.updateTrackDescription();

		audio.trackInfoReady = true;
		
		audio.showDialog(2);
		
	}
	
	
}
