/*
 * Shows dialog 2 for a tapped Audio59700 track that has no metadata. Dialog 3 is removed and the
 * info request is reset and cancelled. Title and path come from the item, artist, album, genre and
 * comment are emptied, and infoReady is set before the dialog opens.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59700ShowTrackInfo
implements Runnable {
    final AudioItem item;
    final Audio59700 audio;

    Audio59700ShowTrackInfo(Audio59700 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio59700.resetTrackInfo(this.audio);
        Audio59700.cancelInfoRequest(this.audio);
        this.audio.infoTitle = this.item.getTitle();
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.getUrl();
        Audio59700.updateTrackInfo(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
