/*
 * Hands a loaded TrackInfo for a tapped item to Audio59697.onTrackInfoLoaded, and stores failing
 * paths in failedTrackPath.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59697TrackLoadCallback
implements TrackLoader.TrackLoadListener {
    final Audio59697 activity;
    final AudioItem item;

    Audio59697TrackLoadCallback(Audio59697 audio59697, AudioItem audioItem) {
        this.activity = audio59697;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackinfo) {
        Audio59697.onTrackInfoLoaded(this.activity, this.item, trackinfo);
    }

    @Override
    public final void onError(String path, int errorCode) {
        switch (errorCode) {
            // Only -1 and -3 fall past the switch to the assignment; every other code returns
            // first and keeps the earlier path.
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.activity.failedTrackPath = path;
    }
}
