/*
 * Shows dialog 2 for a tapped Audio59695 track that has no metadata. After dialog 3 is removed and
 * the info request is reset and cancelled, only title and URL come from the item, while artist,
 * album, year and comment are emptied. infoDialogShown is set just before the dialog opens.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59695ShowTrackInfo
implements Runnable {
    final Audio59695 activity;
    final AudioItem item;

    Audio59695ShowTrackInfo(Audio59695 audio59695, AudioItem audioItem) {
        this.activity = audio59695;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio59695.resetTrackInfo(this.activity);
        Audio59695.cancelInfoRequest(this.activity);
        this.activity.infoTitle = this.item.getTitle();
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.getUrl();
        Audio59695.updateTrackInfo(this.activity);
        this.activity.infoDialogShown = true;
        this.activity.showDialog(2);
    }
}
