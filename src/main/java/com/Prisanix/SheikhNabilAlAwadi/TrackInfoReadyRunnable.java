package com.Prisanix.SheikhNabilAlAwadi;

/**
 *  {@link Runnable} to update UI.
 */
final class TrackInfoReadyRunnable implements Runnable {

    final Audio59698 owner;
    final AudioItem item;

    /**
     * @param   owner   the activity to update
     * @param   item    the track to prepare
     */
    TrackInfoReadyRunnable(final Audio59698 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    } ///:~

    /**
     * (overrides superclass method)
     */
    @Override public final void run() {
        owner.removeDialog(3);
        owner.resetPlayer();
        owner.calculateDurationPerStartingOffsetInfo();
        owner.trackTitle = item.getTitle();
        // Track info supplies no artist, album, genre or comment, so these are cleared instead of
        // keeping the previous track's values. All fields are set before preparePlayer.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = item.getUrl();
        owner.preparePlayer();
        owner.preparingTrack = true;
        owner.showDialog(2);
    }
}
