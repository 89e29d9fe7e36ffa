/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the activity as the toast's context.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio60044TrackInfoError implements Runnable {

    final Audio60044 audio;

    Audio60044TrackInfoError(Audio60044 audio60044) {
        this.audio = audio60044;
    }

    @Override
    public final void run() {
        // Remove the loading dialog
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
