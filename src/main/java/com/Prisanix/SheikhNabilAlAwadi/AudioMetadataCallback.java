/*
 * Fills the owner's track fields when metadata for an item arrives, using empty strings for
 * artist, album and year when metadata is null, then swaps dialog 3 for dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class AudioMetadataCallback implements MetadataCallback {
    final Audio59478 owner;
    final AudioItem item;

    AudioMetadataCallback(Audio59478 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio59478.finishTrackInfoRequest(owner);
        owner.trackTitle = item.getTitle();
        if (metadata != null) {
            owner.trackArtist = metadata.getArtist();
            owner.trackAlbum = metadata.getAlbum();
            owner.trackYear = metadata.getYear();
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Comment and URL never come from the metadata; the URL always comes from the item.
        owner.trackComment = "";
        owner.trackUrl = item.getUrl();
        Audio59478.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio59478.cleanUpTrackInfoRequest(owner);
        owner.showDialog(2);
    }
}
