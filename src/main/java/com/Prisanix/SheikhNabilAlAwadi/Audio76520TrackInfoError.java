/*
 * Runs when a tapped track fails to load and its load is still current: closes progress dialog 3
 * and shows a long toast.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.Toast;

final class Audio76520TrackInfoError
  implements Runnable
{
  final Audio76520 activity;

  Audio76520TrackInfoError(Audio76520 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
