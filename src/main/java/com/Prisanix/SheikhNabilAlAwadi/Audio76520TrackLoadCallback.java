/*
 * Listener for one tapped track's load: on success it passes this item and the loaded info to
 * onTrackInfoLoaded, which asks for the tags; on error it only records the source.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76520TrackLoadCallback
  implements TrackLoader.TrackLoadListener
{
  final Audio76520 activity;
  final AudioItem value;

  Audio76520TrackLoadCallback(Audio76520 activity, AudioItem value)
  {
    this.activity = activity;
    this.value = value;
  }

  @Override
  public final void onTrackLoaded(TrackInfo trackInfo)
  {
    this.activity.onTrackInfoLoaded(this.value, trackInfo);
  }

  @Override
  public final void onError(String source, int errorCode)
  {
    switch (errorCode)
    {
    // Only codes -3 and -1 record the source in errorSource; every other code is ignored.
    case -3:
    case -1:
      // AudioActivity still runs the error Runnable after this, whatever the code, if this load is
      // still the current one.
      this.activity.errorSource = source;
      break;
    default:
      break;
    }
  }
}
