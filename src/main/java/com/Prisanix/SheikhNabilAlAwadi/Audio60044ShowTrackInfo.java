/*
 * Runnable that shows dialog 2 with only the item's title and URL, with every tag field set to an
 * empty string. Here cancelInfoRequest runs before the fields are filled, while the metadata
 * callback cancels only after setting infoReady.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio60044ShowTrackInfo implements Runnable {

    final Audio60044 audio;
    final AudioItem item;

    Audio60044ShowTrackInfo(Audio60044 audio60044, AudioItem audioItem) {
        this.audio = audio60044;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Remove the loading dialog
        audio.removeDialog(3);
        Audio60044.resetTrackInfo(audio);

        Audio60044.cancelInfoRequest(this.audio);

        // Set the audio info without metadata
        audio.infoTitle = item.getTitle();
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.getUrl();
        Audio60044.updateTrackInfo(audio);

        audio.infoReady = true;

        audio.showDialog(2);
    }
}
