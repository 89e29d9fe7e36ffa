package com.Prisanix.SheikhNabilAlAwadi;

/**
 * Prepares the player once the track metadata has been retrieved.
 */
final class MetadataReadyCallback implements MetadataCallback {

    final Audio59698 owner;
    final AudioItem item;

    /**
     * @param   owner   the activity to update
     * @param   item    the track to prepare
     */
    MetadataReadyCallback(final Audio59698 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    } ///:~

    /**
     * (overrides superclass method)
     */
    @Override public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetPlayer();
        owner.trackTitle = item.getTitle();
        // With null metadata, artist, album and genre become empty strings instead of the previous
        // track's values. The comment is always cleared.
        if ( metadata != null ) {
            owner.trackArtist = metadata.getArtist();
            owner.trackAlbum = metadata.getAlbum();
            owner.trackGenre = metadata.getGenre();
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.getUrl();
        owner.preparePlayer();
        owner.preparingTrack = true;
        // Unlike TrackInfoReadyRunnable, the duration info is calculated here after preparePlayer
        // rather than before resetting fields.
        owner.calculateDurationPerStartingOffsetInfo();
        owner.showDialog(2);
    }

}
