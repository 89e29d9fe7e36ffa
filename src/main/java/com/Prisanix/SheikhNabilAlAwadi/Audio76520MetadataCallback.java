/*
 * Fills Audio76520's track fields from the item held in value and from its tags, then shows dialog
 * 2. The request is cancelled right after dialog 3 is removed, and updatePlayerControls runs only
 * once trackInfoReady is true.
 */
package com.Prisanix.SheikhNabilAlAwadi;

final class Audio76520MetadataCallback
  implements MetadataCallback
{
  final Audio76520 activity;
  final AudioItem value;

  Audio76520MetadataCallback(Audio76520 activity, AudioItem value)
  {
    this.activity = activity;
    this.value = value;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.trackUrl = this.value.getUrl();
    // Null metadata gives empty strings for artist, album and year. The comment is empty either
    // way.
    if (metadata != null)
    {
      this.activity.trackArtist = metadata.getArtist();
      this.activity.trackAlbum = metadata.getAlbum();
      this.activity.trackYear = metadata.getYear();
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackComment = "";
    this.activity.trackTitle = this.value.getTitle();
    this.activity.updateTrackInfoText();
    this.activity.trackInfoReady = true;
    this.activity.updatePlayerControls();
    this.activity.showDialog(2);
  }
}
