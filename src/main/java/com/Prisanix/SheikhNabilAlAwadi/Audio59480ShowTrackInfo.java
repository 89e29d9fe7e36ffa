/*
 * Shows dialog 2 for a tapped Audio59480 track that has no metadata. Dialog 3 is removed and the
 * info request is cancelled first. Title and URL come from the item, artist, album, genre and
 * comment are emptied, and trackInfoAvailable is set before the dialog opens.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio59480ShowTrackInfo implements Runnable {
    final Audio59480 audio;
    final AudioItem item;

    Audio59480ShowTrackInfo(Audio59480 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio59480.resetTrackInfo(audio);
        Audio59480.cancelInfoRequest(audio);
        audio.trackTitle = item.getTitle();
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackUrl = item.getUrl();
        Audio59480.updateTrackInfo(audio);
        audio.trackInfoAvailable = true;
        audio.showDialog(2);
    }
}
