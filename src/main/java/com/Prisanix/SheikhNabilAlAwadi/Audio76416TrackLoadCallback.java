/*
 * Listener that forwards a loaded track, with its item, to onTrackInfoLoaded and remembers some
 * failed requests.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76416TrackLoadCallback
implements TrackLoader.TrackLoadListener {
    final Audio76416 activity;
    final AudioItem item;

    Audio76416TrackLoadCallback(Audio76416 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String request, int error) {
        // The default branch returns at once. Cases -3 and -1 have no body and fall out of the
        // switch to the assignment of lastFailedRequest.
        switch (error) {
            default: {
                return;
            }
            case -3: 
            case -1:
        }
        this.activity.lastFailedRequest = request;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        Audio76416.onTrackInfoLoaded(this.activity, this.item, trackInfo);
    }
}
