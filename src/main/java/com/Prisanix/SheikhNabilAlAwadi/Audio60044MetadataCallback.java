/*
 * Fills Audio60044's info fields from the item and, when present, its tags, then shows dialog 2.
 * The static helpers take the activity as an argument. resetTrackInfo runs before any field is
 * written and updateTrackInfo runs after. Then infoReady is set and the request is cancelled.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60044MetadataCallback implements MetadataCallback {

    final Audio60044 audio;
    final AudioItem item;

    Audio60044MetadataCallback(Audio60044 audio60044, AudioItem audioItem) {
        this.audio = audio60044;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Remove the loading dialog
        audio.removeDialog(3);
        Audio60044.resetTrackInfo(audio);

        // Set the audio metadata
        audio.infoTitle = item.getTitle();
        // Null metadata gives empty strings, never null, for artist, album and genre.
        if (metadata != null) {
            audio.infoArtist = metadata.getArtist();
            audio.infoAlbum = metadata.getAlbum();
            audio.infoGenre = metadata.getGenre();
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.getUrl();
        Audio60044.updateTrackInfo(audio);

        audio.infoReady = true;

        Audio60044.cancelInfoRequest(this.audio);

        audio.showDialog(2);
    }
}
