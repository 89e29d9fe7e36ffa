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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
