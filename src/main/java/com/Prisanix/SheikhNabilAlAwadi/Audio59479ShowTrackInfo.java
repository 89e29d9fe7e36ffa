/*
 * Shows dialog 2 for a tapped Audio59479 track that has no metadata. Only title and path come from
 * the item, the metadata fields become empty, and the track list scrolls to the selected track.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59479ShowTrackInfo implements Runnable {
	
	Audio59479ShowTrackInfo(Audio59479 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.findViews();
		audio.title = item.getTitle();
		audio.metadataTitle = "";
		audio.metadataArtist = "";
		audio.metadataAlbum = "";
		audio.metadataExtra = "";
		audio.path = item.getUrl();
		audio.getTrackForPosition();
		audio.updateTrackViews();
		audio.trackReady = true;
		audio.showDialog(2);
	}
	
	private final Audio59479 audio;
	private final AudioItem item;
}
