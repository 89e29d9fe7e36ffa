package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59480TrackLoadCallback implements TrackLoader.TrackLoadListener {
    final Audio59480 audio;
    final AudioItem item;

    Audio59480TrackLoadCallback(Audio59480 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackinfo) {
        Audio59480.onTrackInfoLoaded(audio, item, trackinfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the url in failedTrackUrl. Any other code leaves the previous value
        // in place.
        switch (errorCode) {
            case -3:
            case -1:
                audio.failedTrackUrl = url;
                break;
            default:
                break;
        }
    }
}
