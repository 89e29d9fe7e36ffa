/*
 * Hands a loaded TrackInfo to Audio59695.onTrackInfoLoaded and stores failing URLs in failedTrack.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59695TrackLoadCallback
implements TrackLoader.TrackLoadListener {
    final Audio59695 activity;
    final AudioItem item;

    Audio59695TrackLoadCallback(Audio59695 audio59695, AudioItem audioItem) {
        this.activity = audio59695;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        Audio59695.onTrackInfoLoaded(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {

        switch (errorCode) {
            // The default case returns at once, while -3 and -1 fall out of the switch to the
            // assignment. So code -2 leaves failedTrack unchanged, and -1 stores the URL.
            default: {
                return;
            }
            case -3: 
            case -1: 
          
        }
        this.activity.failedTrack = url;
    }
}
