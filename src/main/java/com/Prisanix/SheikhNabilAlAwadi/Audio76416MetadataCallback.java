/*
 * Fills Audio76416's info fields and shows dialog 2. infoTitle comes from the item's title, while
 * infoName, infoDetails and infoNotes take the tag title, artist and album. infoDescription comes
 * from the item's description, not its URL.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76416MetadataCallback
implements MetadataCallback {
    final Audio76416 activity;
    final AudioItem item;

    Audio76416MetadataCallback(Audio76416 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        Audio76416.resetTrackInfo(this.activity);
        this.activity.infoTitle = this.item.getTitle();
        // When metadata is null, the three tag fields become empty strings. infoExtra is empty in
        // both cases, and infoAvailable is set before cancelInfoRequest and showDialog(2).
        if (trackMetadata != null) {
            this.activity.infoName = trackMetadata.getTitle();
            this.activity.infoDetails = trackMetadata.getArtist();
            this.activity.infoNotes = trackMetadata.getAlbum();
        } else {
            this.activity.infoName = "";
            this.activity.infoDetails = "";
            this.activity.infoNotes = "";
        }
        this.activity.infoExtra = "";
        this.activity.infoDescription = this.item.getDescription();
        Audio76416.updateTrackInfo(this.activity);
        this.activity.infoAvailable = true;
        Audio76416.cancelInfoRequest(this.activity);
        this.activity.showDialog(2);
    }
}
