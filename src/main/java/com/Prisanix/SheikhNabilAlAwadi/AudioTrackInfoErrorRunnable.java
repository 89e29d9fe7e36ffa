/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track field unchanged.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio59478 owner;

    AudioTrackInfoErrorRunnable(Audio59478 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
