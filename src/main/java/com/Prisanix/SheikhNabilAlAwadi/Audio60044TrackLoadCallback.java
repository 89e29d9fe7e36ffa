/*
 * Each instance is tied to one item, which onTrackLoaded hands to the static
 * Audio60044.onTrackInfoLoaded together with the activity.
 */
package com.Prisanix.SheikhNabilAlAwadi;

// Forwards loaded track info to the activity and remembers the URL on certain errors
final class Audio60044TrackLoadCallback implements TrackLoader.TrackLoadListener {

    final Audio60044 audio;
    final AudioItem item;

    Audio60044TrackLoadCallback(Audio60044 audio60044, AudioItem audioItem) {
        this.audio = audio60044;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        Audio60044.onTrackInfoLoaded(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int error) {

        // Codes -3 and -1 both store the URL in failedUrl. There is no default branch, so any
        // other code changes nothing.
        switch (error) {
            case -3: {
                audio.failedUrl = url;
                break;
            }
            case -1: {
                audio.failedUrl = url;
                break;
            }
        }
    }
}
