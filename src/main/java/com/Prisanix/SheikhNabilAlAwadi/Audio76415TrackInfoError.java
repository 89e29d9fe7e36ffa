/*
 * Error runnable that Audio76415.openTrack hands to loadTrack: it closes dialog 3, shows a long
 * toast, and leaves the track fields unchanged.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio76415TrackInfoError implements Runnable {
    final Audio76415 audio;

    Audio76415TrackInfoError(Audio76415 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
