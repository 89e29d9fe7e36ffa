/*
 * Listener that Audio59700 gives to loadTrack: a loaded track goes to onTrackInfoLoaded with the
 * stored item, and some errors record the url.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59700TrackLoadCallback
implements TrackLoader.TrackLoadListener {
    final AudioItem item;
    final Audio59700 audio;

    Audio59700TrackLoadCallback(Audio59700 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        Audio59700.onTrackInfoLoaded(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 record the track as failed; every other code is ignored.
        switch (errorCode) {
            case -1: 
            case -3: {
                // No break is needed because this case is last; a later matching error overwrites
                // the url.
                this.audio.failedTrack = url;
            }
        }
    }
}
