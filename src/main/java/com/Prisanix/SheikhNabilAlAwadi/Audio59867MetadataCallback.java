/*
 * Fills an Audio59867 screen's track fields once metadata for a tapped item arrives, then shows
 * dialog 2. The item gives title and description. The metadata's title, artist and album go to
 * trackAuthor, trackArtist and trackPublisher, and trackAlbum is always emptied.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59867MetadataCallback implements MetadataCallback
{
	final Audio59867 audio;
	final AudioItem item;
	
	
	
	Audio59867MetadataCallback(Audio59867 audio, AudioItem item)
	{
		this.audio = audio;
		
		this.item = item;
		
	}

	
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		// Dialog 3 is the "getting track information" dialog, dialog 2 the track info dialog.
		audio.removeDialog(3);
		
		audio.cancelProgressDialog();
		
		audio.trackTitle = item.getTitle();
		
		if (trackMetadata != null)
		{
			audio.trackAuthor = trackMetadata.getTitle();
			
			audio.trackArtist = trackMetadata.getArtist();
			
			audio.trackPublisher = trackMetadata.getAlbum();
		}
		else
		{
			audio.trackAuthor = "";
			
			audio.trackArtist = "";
			audio.trackPublisher = "";
		}
		
		audio.trackAlbum = "";

		audio.trackDescription = item.getDescription();
		
		audio.updateTrackDescription();

		audio.trackInfoReady = true;
		audio.updateTrackIcon();
		
		audio.showDialog(2);
		
	}
	
	
}
