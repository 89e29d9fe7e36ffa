/*
 * Runnable that shows dialog 2 for an item without tags. Only the title and URL come from the
 * item, and the other fields are set empty. The loader is released before the fields are filled,
 * unlike in the metadata callback.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60043ShowTrackInfo implements Runnable {
	final AudioItem item;
	final Audio60043 outer;

	Audio60043ShowTrackInfo(Audio60043 audio60043x, AudioItem audioItem) {
		outer = audio60043x;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.releaseTrackInfoLoader();
		outer.trackTitle = item.getTitle();
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackPath = item.getUrl();
		outer.updateTrackInfoViews();
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}
