/*
 * Runnable for a failed Audio59700 track info load: it removes dialog 3 and shows a long error
 * toast.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio59700TrackInfoError
implements Runnable {
    final Audio59700 audio;

    Audio59700TrackInfoError(Audio59700 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
