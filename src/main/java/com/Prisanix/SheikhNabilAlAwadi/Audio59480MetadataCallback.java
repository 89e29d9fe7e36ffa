/*
 * Fills Audio59480's track fields from a metadata result and shows them in dialog 2, after closing
 * dialog 3.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59480MetadataCallback implements MetadataCallback {
    final Audio59480 audio;
    final AudioItem item;

    Audio59480MetadataCallback(Audio59480 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        audio.removeDialog(3);
        // This also sets trackInfoAvailable to false, so the flag reads false until every field
        // below is filled.
        Audio59480.resetTrackInfo(audio);
        audio.trackTitle = item.getTitle();
        // Null metadata is accepted: artist, album and genre become empty strings. The comment is
        // always cleared, whichever branch runs.
        if (trackmetadata != null) {
            audio.trackArtist = trackmetadata.getArtist();
            audio.trackAlbum = trackmetadata.getAlbum();
            audio.trackGenre = trackmetadata.getGenre();
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackUrl = item.getUrl();
        Audio59480.updateTrackInfo(audio);
        audio.trackInfoAvailable = true;
        // updateTrackInfo runs and the flag is set before the pending request is ended and dialog
        // 2 opens.
        Audio59480.cancelInfoRequest(audio);
        audio.showDialog(2);
    }
}
