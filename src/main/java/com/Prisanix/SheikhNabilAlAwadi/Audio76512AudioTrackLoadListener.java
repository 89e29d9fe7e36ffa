/*
 * Receives the outcome of loading a track for the activity. On success it starts the player; on an
 * error it records the URL as the activity's failedTrackId for codes -3 and -1 and ignores every
 * other code.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76512AudioTrackLoadListener implements TrackLoader.TrackLoadListener {
    Audio76512AudioTrackLoadListener(final Audio76512 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    final Audio76512 activity;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(final TrackInfo trackInfo) {
        Audio76512.startAudioPlayer(activity, item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Remembers the failed track for error codes -3 and -1
        switch (errorCode) {
            case -3:
            case -1:
                activity.failedTrackId = url;
                break;
            default:
                return;
        }
    }
}
