/*
 * Runnable that shows dialog 2 for an item without its tags. The title and URL come from the item,
 * and artist, album, year and comment are empty strings. showTrackInfo is set only after
 * updateTrackInfo.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76415ShowTrackInfo implements Runnable {
    final Audio76415 audio;
    final AudioItem item;

    Audio76415ShowTrackInfo(Audio76415 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio76415.resetTrackInfo(audio);
        // Unlike the metadata callback, cancelInfoRequest runs here before the track fields are set.
        Audio76415.cancelInfoRequest(audio);
        audio.trackTitle = item.getTitle();
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackUrl = item.getUrl();
        Audio76415.updateTrackInfo(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
