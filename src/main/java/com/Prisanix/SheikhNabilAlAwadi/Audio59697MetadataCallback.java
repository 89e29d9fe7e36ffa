/*
 * Fills an Audio59697 screen's info fields once metadata for a tapped item arrives, then swaps
 * dialog 3 for dialog 2. Here the item supplies the URL and description but not the title;
 * infoTitle comes from the metadata's own title.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59697MetadataCallback
implements MetadataCallback {
    final Audio59697 activity;
    final AudioItem item;

    Audio59697MetadataCallback(Audio59697 audio59697, AudioItem audioItem) {
        this.activity = audio59697;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this.activity.removeDialog(3);
        Audio59697.resetTrackInfo(activity);
        this.activity.infoPath = this.item.getUrl();
        if (trackmetadata != null) {
            this.activity.infoTitle = trackmetadata.getTitle();
            this.activity.infoArtist = trackmetadata.getArtist();
            this.activity.infoAlbum = trackmetadata.getAlbum();
        } else {
            // With null metadata, infoTitle is also empty, since the item's title is never used in
            // this class.
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.getDescription();
        Audio59697.updateTrackInfo(this.activity);
        this.activity.trackInfoChanged = true;
        Audio59697.cancelInfoRequest(activity);
        this.activity.showDialog(2);
    }
}
