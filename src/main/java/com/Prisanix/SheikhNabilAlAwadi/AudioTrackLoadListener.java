/*
 * Relays one item's track-load results to the owner: success goes to Audio59478.onTrackInfoLoaded,
 * and errors are only recorded as failedUrl.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class AudioTrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audio59478 owner;
    final AudioItem item;

    AudioTrackLoadListener(Audio59478 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        Audio59478.onTrackInfoLoaded(owner, item, trackInfo);
    }

    @Override
    public final void onError(String remoteUrl, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 record the URL; control then falls into default, which just
            // breaks, so all other codes are ignored.
            case -3:
            case -1: {
                owner.failedUrl = remoteUrl;
            }
            default: break;
        }
    }
}
