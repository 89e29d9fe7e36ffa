/*
 * Bridges a track loader to the owning Audio59698 activity: a successful load hands the received
 * info, paired with the item fixed at construction, to the owner, and some errors record the
 * failing URL on the owner.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class TrackLoadAdapter implements TrackLoader.TrackLoadListener {

    final Audio59698 owner;
    final AudioItem item;

    TrackLoadAdapter(final Audio59698 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }  ///:~

    /**
     * The item comes from construction, not from the loader.
     */
    @Override public final void onTrackLoaded(final TrackInfo info) {
        owner.useTrackInfoToPreparePlayer(item,info);
    }

    @Override public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 store the URL in owner.failedTrackUrl. Any other value
        // leaves it unchanged.
        switch ( errorCode ) {
            case -3:
            case -1:
                owner.failedTrackUrl = url;
                break;
            default:
                break;
        }
    }
}
