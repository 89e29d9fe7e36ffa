/*
 * Removes dialog 3, calls resetTrackInfo and finishTrackInfoRequest, then fills the activity's
 * track fields with just the item's title and URL. It blanks artist, album, year and comment,
 * refreshes the info, sets trackInfoReady and opens dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

// Shows the track info dialog for an item without loaded metadata
 final class Audio59875TrackInfoReadyRunnable implements Runnable {
 	final Audio59875 activity;
 	final AudioItem loaded;
 	
 	Audio59875TrackInfoReadyRunnable(Audio59875 audio59875, AudioItem audioItem) {
 		activity = audio59875;
 		loaded = audioItem;
	}

     @Override
     public final void run() {
    	activity.removeDialog(3);
    	activity.resetTrackInfo();
    	activity.finishTrackInfoRequest();
    	activity.trackTitle = loaded.getTitle();
    	activity.trackArtist = ""; //$NON-NLS-1$
    	activity.trackAlbum = ""; //$NON-NLS-1$
    	activity.trackYear = ""; //$NON-NLS-1$
    	activity.trackComment = ""; //$NON-NLS-1$
    	activity.trackPath = loaded.getUrl();
    	activity.updateTrackInfo();
    	activity.trackInfoReady = true;
    	activity.showDialog(2);
     }
}
