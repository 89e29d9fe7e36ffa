package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

/**
 *  {@link Runnable} to update UI.
 */
final class Audio59698TrackInfoErrorRunnable implements Runnable {

    final Audio59698 owner;

    /**
     * @param   owner   the activity to update
     */
    Audio59698TrackInfoErrorRunnable(final Audio59698 owner) {
        super();
        this.owner = owner;
    } ///:~

    /**
     * (overrides superclass method)
     */
    @Override public final void run() {
        // Dialog 3 is removed as on the success path, so it does not stay open when the track info
        // cannot be obtained.
        owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
