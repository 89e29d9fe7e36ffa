/*
 * Runnable that shows dialog 2 with only the item's URL and title, with the tag fields empty. Here
 * updatePlayerControls runs before the fields are set and before trackInfoReady becomes true,
 * unlike in the metadata callback.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76520ShowTrackInfo
  implements Runnable
{
  final Audio76520 activity;
  final AudioItem value;

  Audio76520ShowTrackInfo(Audio76520 activity, AudioItem value)
  {
    this.activity = activity;
    this.value = value;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.updatePlayerControls();
    this.activity.trackUrl = this.value.getUrl();
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";
    this.activity.trackTitle = this.value.getTitle();
    this.activity.updateTrackInfoText();
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
