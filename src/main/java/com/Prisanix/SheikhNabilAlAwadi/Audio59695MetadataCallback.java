/*
 * Fills an Audio59695 screen's info fields once metadata for a tapped item arrives, then swaps
 * dialog 3 for dialog 2. Title and URL come from the item, and artist, album and year come from
 * the metadata.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59695MetadataCallback
implements MetadataCallback {
    final Audio59695 activity;
    final AudioItem item;

    Audio59695MetadataCallback(Audio59695 audio59695, AudioItem audioItem) {
        this.activity = audio59695;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        Audio59695.resetTrackInfo(this.activity);
        this.activity.infoTitle = this.item.getTitle();
        if (trackMetadata != null) {
            this.activity.infoArtist = trackMetadata.getArtist();
            this.activity.infoAlbum = trackMetadata.getAlbum();
            this.activity.infoYear = trackMetadata.getYear();
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.getUrl();
        Audio59695.updateTrackInfo(this.activity);
        this.activity.infoDialogShown = true;
        Audio59695.cancelInfoRequest(this.activity);
        this.activity.showDialog(2);
    }
}
