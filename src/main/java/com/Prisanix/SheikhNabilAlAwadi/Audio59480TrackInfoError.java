/*
 * Handles a failed track info lookup on an Audio59480 screen by removing dialog 3 and showing a
 * long toast with the unable_to_get_track_info message.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio59480TrackInfoError implements Runnable {
    final Audio59480 audio;

    Audio59480TrackInfoError(Audio59480 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
