package com.Prisanix.SheikhNabilAlAwadi;

/**
 * Shows the info dialog for an audio item
 * using only the item's own data
 */
final class Audio76417ShowTrackInfo implements Runnable {
	
	final Audio76417 audio;
	final AudioItem audioItem;
	
	Audio76417ShowTrackInfo(Audio76417 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
        // Remove the "preparing" dialog
        audio.removeDialog(3);

        Audio76417.resetTrackInfo(audio);
        Audio76417.cancelInfoRequest(audio);

        audio.infoTitle = audioItem.getTitle();
        // Only the item's own title and description are shown. The other fields are set to empty
        // strings, not null, before updateTrackInfo runs.
        audio.infoTrackTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoDescription = audioItem.getDescription();
        Audio76417.updateTrackInfo(audio);
        audio.trackInfoShown = true;
        // Show the info dialog
        audio.showDialog(2);
	}
}
