package com.Prisanix.SheikhNabilAlAwadi;

// Runnable that shows the track information dialog without metadata
final class Audio59876ShowTrackInfo implements Runnable {
    final Audio59876 outer;
    final AudioItem item;

    Audio59876ShowTrackInfo(Audio59876 activity, AudioItem audioItem) {
        outer = activity; item = audioItem;
    }

    @Override
    public final void run() {
        // The metadata fields are cleared so that values from an earlier track do not show. Only
        // the item's own title and description are displayed.
        outer.removeDialog(3);
        outer.stopTrackInfoLoading();
        outer.onTrackInfoReady();
        outer.trackTitle = item.getTitle();
        outer.trackText = "";
        outer.trackAlbum = "";
        outer.trackSong = "";
        outer.trackNotes = "";
        outer.trackDescription = item.getDescription();
        outer.updateTrackInfoDialog();

        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        outer.showingTrackInfo = true; // we know we are going to show the information dialog to the user
        outer.showDialog(2);
    }
}
