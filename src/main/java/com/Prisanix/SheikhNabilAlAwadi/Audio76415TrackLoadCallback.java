/*
 * Listener bound to one item. It forwards loaded tracks to the static onTrackInfoLoaded and keeps
 * the file name of some failed loads.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76415TrackLoadCallback implements TrackLoader.TrackLoadListener {
    final Audio76415 audio;
    final AudioItem item;

    Audio76415TrackLoadCallback(Audio76415 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        // Successful loads are handed straight to onTrackInfoLoaded with the item this listener was
        // created for.
        Audio76415.onTrackInfoLoaded(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onError(String filename, int errorCode) {
        // Codes -3 and -1 store the file name in failedTrackFile. Other codes leave it unchanged,
        // so it keeps the last such failure.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.failedTrackFile = filename;
                break;
            default:
                break;
        }
    }
}
