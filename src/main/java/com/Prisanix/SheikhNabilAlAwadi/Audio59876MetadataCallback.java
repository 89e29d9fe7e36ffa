package com.Prisanix.SheikhNabilAlAwadi;

// Callback that shows the track information dialog with the loaded metadata
final class Audio59876MetadataCallback implements MetadataCallback {
    final Audio59876 outer;
    final AudioItem item;

    Audio59876MetadataCallback(Audio59876 activity, AudioItem audioItem) {
        outer = activity; item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.stopTrackInfoLoading();
	    outer.trackTitle = item.getTitle();
		// Null metadata gives empty strings, so the dialog fields are never null. Notes are always
		// cleared.
		if (metadata != null) {
	        outer.trackText = metadata.getArtist();
	        outer.trackAlbum = metadata.getAlbum();
	        outer.trackSong = metadata.getTitle();
		} else {
	        outer.trackText = "";
	        outer.trackAlbum = "";
	        outer.trackSong = "";
		}
        outer.trackNotes = "";
        outer.trackDescription = item.getDescription();
        outer.updateTrackInfoDialog();

        // Set before onTrackInfoReady() and showDialog(2), so the flag is already true when those
        // run.
        outer.showingTrackInfo = true; // we know we are going to show the information dialog to the user
        outer.onTrackInfoReady();
        outer.showDialog(2);
	}
}
