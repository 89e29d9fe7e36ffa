/*
 * Forwards a loaded TrackInfo and its tapped item to Audio59876.showTrackInformation, and keeps a
 * failing file's name in failedTrackFilename.
 */
package com.Prisanix.SheikhNabilAlAwadi;

// Call back for TrackLoader when it has loaded information for the specified track
final class Audio59876TrackLoadCallback implements TrackLoader.TrackLoadListener {
    final Audio59876 outer;
    final AudioItem item;

    Audio59876TrackLoadCallback(Audio59876 activity, AudioItem audioItem) {
        outer = activity; item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo track) {
		outer.showTrackInformation(item, track);
    }

    @Override
    public final void onError(String filename, int fault) {

        // Only -3 and -1 store the filename; any other code leaves failedTrackFilename as it was.
        switch (fault) {
        case -3:
        case -1:
        	outer.failedTrackFilename = filename;
            break;
        default:
            break;
        }
    }
}
