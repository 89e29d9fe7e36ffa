/*
 * Shows track info without metadata: closes dialog 3, ends and cleans up the pending request, sets
 * only title and URL from the item with the other fields empty, then opens dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class AudioTrackInfoRunnable implements Runnable {
    final Audio59478 owner;
    final AudioItem item;

    AudioTrackInfoRunnable(Audio59478 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio59478.finishTrackInfoRequest(owner);
        // Unlike the metadata callback, cleanup runs here before the fields are set.
        Audio59478.cleanUpTrackInfoRequest(owner);
        owner.trackTitle = item.getTitle();
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackUrl = item.getUrl();
        Audio59478.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
