/*
 * Shows dialog 2 for a tapped Audio59697 track that has no metadata. Dialog 3 is removed and the
 * info request is cancelled. Only infoPath and infoDescription come from the item, and title,
 * artist, album and comment are empty; the item's title is not used.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59697ShowTrackInfo
implements Runnable {
    final Audio59697 activity;
    final AudioItem item;

    Audio59697ShowTrackInfo(Audio59697 audio59697, AudioItem audioItem) {
        this.activity = audio59697;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio59697.resetTrackInfo(activity);
        Audio59697.cancelInfoRequest(activity);
        this.activity.infoPath = this.item.getUrl();
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.getDescription();
        Audio59697.updateTrackInfo(this.activity);
        this.activity.trackInfoChanged = true;
        this.activity.showDialog(2);
    }
}
