/*
 * Runnable that shows dialog 2 using only the item: its title and description fill infoTitle and
 * infoDescription, and the tag fields are emptied. The request is cancelled right after
 * resetTrackInfo, before any field is written.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76416ShowTrackInfo
implements Runnable {
    final Audio76416 activity;
    final AudioItem item;

    Audio76416ShowTrackInfo(Audio76416 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio76416.resetTrackInfo(this.activity);
        Audio76416.cancelInfoRequest(this.activity);
        this.activity.infoTitle = this.item.getTitle();
        this.activity.infoName = "";
        this.activity.infoDetails = "";
        this.activity.infoNotes = "";
        this.activity.infoExtra = "";
        this.activity.infoDescription = this.item.getDescription();
        Audio76416.updateTrackInfo(this.activity);
        this.activity.infoAvailable = true;
        this.activity.showDialog(2);
    }
}
