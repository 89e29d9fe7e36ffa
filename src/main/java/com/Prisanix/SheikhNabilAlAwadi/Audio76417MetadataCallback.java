/*
 * Once metadata arrives, swaps dialog 3 for dialog 2 after filling the activity's info fields from
 * the audio item and, when present, the received metadata; the pending info request is cancelled
 * before the dialog is shown.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * Shows the info dialog for an audio item once its
 * metadata has been received
 */
final class Audio76417MetadataCallback implements MetadataCallback {
	final Audio76417 audio;
	final AudioItem audioItem;

	Audio76417MetadataCallback(Audio76417 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Remove the "preparing" dialog
        audio.removeDialog(3);

        Audio76417.resetTrackInfo(audio);
        
        audio.infoTitle = audioItem.getTitle();
        // A null result still opens the dialog: the track title, artist and album fall back to
        // empty strings rather than null.
        if (trackMetadata != null) {
            audio.infoTrackTitle = trackMetadata.getTitle();
            audio.infoArtist = trackMetadata.getArtist();
            audio.infoAlbum = trackMetadata.getAlbum();
        }
        else {
            audio.infoTrackTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoDescription = audioItem.getDescription();
        Audio76417.updateTrackInfo(audio);
        audio.trackInfoShown = true;
        Audio76417.cancelInfoRequest(audio);
        // Show the info dialog
        audio.showDialog(2);
	}
}
