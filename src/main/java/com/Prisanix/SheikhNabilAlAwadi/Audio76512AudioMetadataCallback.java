package com.Prisanix.SheikhNabilAlAwadi;

// Fills the activity's track fields from the received metadata (or blanks when there is none)
// and shows the track dialog.
final class Audio76512AudioMetadataCallback implements MetadataCallback {
    Audio76512AudioMetadataCallback(final Audio76512 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio76512 activity;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio76512.cancelTimer(activity);
        activity.trackTitle = item.getTitle();
        // With no metadata, the fields are set to empty strings rather than keeping values from an
        // earlier track.
        if (metadata != null) {
            activity.metadataTitle = metadata.getTitle();
            activity.metadataArtist = metadata.getArtist();
            activity.metadataAlbum = metadata.getAlbum();
        } else {
            activity.metadataTitle = activity.metadataArtist = activity.metadataAlbum = "";
        }
        // The comment field is cleared even when metadata is present.
        activity.metadataComment = "";
        activity.trackPath = item.getUrl();
        Audio76512.setMediaIcon(activity);
        activity.trackInfoReady = true;
        // Runs after the fields are set.
        Audio76512.updateTrackState(activity);
        activity.showDialog(2);
    }
}
