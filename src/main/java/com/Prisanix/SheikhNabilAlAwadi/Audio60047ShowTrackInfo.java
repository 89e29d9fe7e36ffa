/*
 * Runnable that shows dialog 2 with only the item's title and URL, with the tag fields empty. It
 * cancels the info request before filling the fields, whereas the metadata callback cancels after
 * setting infoDialogShown.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60047ShowTrackInfo implements Runnable {
	final Audio60047		 Audio60047;
	final AudioItem audioItem;

	Audio60047ShowTrackInfo(Audio60047 activity, AudioItem item) {
		Audio60047 = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		Audio60047.removeDialog(3);
		Audio60047.resetTrackInfo(Audio60047);
		Audio60047.cancelInfoRequest(Audio60047);
		Audio60047.infoTitle = audioItem.getTitle();
		Audio60047.infoArtist = "";
		Audio60047.infoAlbum = "";
		Audio60047.infoYear = "";
		Audio60047.infoComment = "";
		Audio60047.infoUrl = audioItem.getUrl();
		Audio60047.updateTrackInfo(Audio60047);
		Audio60047.infoDialogShown = true;
		Audio60047.showDialog(2);
	}
}
