/*
 * Fills Audio76415's track fields from the item and, if present, its tags, then shows dialog 2.
 * Dialog 3 is removed first, and resetTrackInfo runs before any field is written. showTrackInfo is
 * set to true between updateTrackInfo and cancelInfoRequest.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76415MetadataCallback implements MetadataCallback {
    final Audio76415 audio;
    final AudioItem item;

    Audio76415MetadataCallback(Audio76415 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata_params) {
        this.audio.removeDialog(3);
        Audio76415.resetTrackInfo(this.audio);
        this.audio.trackTitle = this.item.getTitle();
        // With null metadata, artist, album and year become empty strings, so this branch never
        // stores null. The comment is empty in both cases.
        if (metadata_params != null) {
            this.audio.trackArtist = metadata_params.getArtist();
            this.audio.trackAlbum = metadata_params.getAlbum();
            this.audio.trackYear = metadata_params.getYear();
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackUrl = this.item.getUrl();
        // The fields are set before updateTrackInfo, cancelInfoRequest and showDialog(2) run.
        Audio76415.updateTrackInfo(this.audio);
        this.audio.showTrackInfo = true;
        Audio76415.cancelInfoRequest(this.audio);
        this.audio.showDialog(2);
    }
}
