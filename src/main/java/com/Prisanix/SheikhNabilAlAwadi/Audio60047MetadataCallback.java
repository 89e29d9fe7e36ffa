/*
 * Fills Audio60047's info fields from the item and its tags, then shows dialog 2. Inside this
 * class each Audio60047.x is reached through the field, because in Java a variable name obscures a
 * type of the same name. So every call here goes through the held activity.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60047MetadataCallback implements MetadataCallback {
	final Audio60047 Audio60047;
	final AudioItem audioItem;

	Audio60047MetadataCallback(Audio60047 activity, AudioItem item) {
		Audio60047 = activity;
		audioItem = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio60047.removeDialog(3);
		Audio60047.resetTrackInfo(Audio60047);
		Audio60047.infoTitle = audioItem.getTitle();

		if (metadata != null) {
			Audio60047.infoArtist = metadata.getArtist();
			Audio60047.infoAlbum = metadata.getAlbum();
			Audio60047.infoYear = metadata.getYear();
		} else {
			Audio60047.infoArtist = "";
			Audio60047.infoAlbum = "";
			Audio60047.infoYear = "";
		}
		Audio60047.infoComment = "";
		Audio60047.infoUrl = audioItem.getUrl();
		Audio60047.updateTrackInfo(Audio60047);
		Audio60047.infoDialogShown = true;
		Audio60047.cancelInfoRequest(Audio60047);
		Audio60047.showDialog(2);
	}
}
