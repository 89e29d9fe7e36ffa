/*
 * Fills the outer Audio60043's track fields from the item and, when present, its tags, then shows
 * dialog 2. Dialog 3 is removed and the info request finished first, and every field is set before
 * updateTrackInfoViews runs.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60043MetadataCallback implements MetadataCallback {
	final AudioItem item;
	final Audio60043 outer;

	Audio60043MetadataCallback(Audio60043 audio60043x, AudioItem audioItem) {
		outer = audio60043x;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.trackTitle = item.getTitle();
		// Null metadata gives empty strings, not null, for artist, album and year.
		if (metadata != null) {
			outer.trackArtist = metadata.getArtist();
			outer.trackAlbum = metadata.getAlbum();
			outer.trackYear = metadata.getYear();
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.getUrl();
		outer.updateTrackInfoViews();
		outer.trackInfoAvailable = true;
		outer.releaseTrackInfoLoader();
		outer.showDialog(2);
	}
}
