/*
 * Runs the path where no metadata is available: it clears the metadata fields, sets the title,
 * path and icon from the item, and shows the track dialog.
 */
package com.Prisanix.SheikhNabilAlAwadi;

// Shows the track dialog using only the item's own data, without extra metadata
final class AudioTrackReadyRunnable implements Runnable {
    AudioTrackReadyRunnable(final Audio76512 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio76512 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio76512.cancelTimer(activity);
        activity.trackTitle = item.getTitle();
        activity.metadataTitle = activity.metadataArtist = activity.metadataAlbum = activity.metadataComment = "";
        activity.trackPath = item.getUrl();
        Audio76512.setMediaIcon(activity);
        // Unlike the metadata callback, here updateTrackState runs before trackInfoReady is set to
        // true.
        Audio76512.updateTrackState(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
