/*
 * Fills an Audio59700 screen's info fields once metadata for a tapped item arrives, then swaps
 * dialog 3 for dialog 2. Title and path come from the item, artist, album and genre come from the
 * metadata, and infoComment is always emptied.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59700MetadataCallback
implements MetadataCallback {
    final AudioItem item;
    final Audio59700 audio;

    Audio59700MetadataCallback(Audio59700 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        Audio59700.resetTrackInfo(this.audio);
        this.audio.infoTitle = this.item.getTitle();
        // Metadata may be null. Artist, album and genre then fall back to empty strings, as in
        // Audio59700ShowTrackInfo.
        if (trackMetadata != null) {
            this.audio.infoArtist = trackMetadata.getArtist();
            this.audio.infoAlbum = trackMetadata.getAlbum();
            this.audio.infoGenre = trackMetadata.getGenre();
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.getUrl();
        Audio59700.updateTrackInfo(this.audio);
        // infoReady is set only after updateTrackInfo has the new values. showDialog(2) comes last
        // because Activity.showDialog builds and prepares the dialog during the call, after every
        // field is in place.
        this.audio.infoReady = true;
        Audio59700.cancelInfoRequest(this.audio);
        this.audio.showDialog(2);
    }
}
