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
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
