package com.Prisanix.SheikhNabilAlAwadi;

/**
 * Shows the track info dialog with only the item's name and URL filled in.
 */

final class Audio76582ShowTrackInfo implements Runnable
{

	final Audio76582 activity;
	final AudioItem item;

	Audio76582ShowTrackInfo(Audio76582 audio76582, AudioItem audioitem)
	{
		activity = audio76582;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The fields are cleared first, so nothing from an earlier track remains. Only the name and
		// URL come from the item.
		Audio76582.resetTrackFields(activity);
		activity.trackName = item.getTitle();
		activity.title = "";
		activity.artist = "";
		activity.album = "";
		activity.year = "";
		activity.trackUrl = item.getUrl();
		Audio76582.loadCover(activity);
		Audio76582.refreshDisplay(activity);
		activity.hasTrackInfo = true;
		activity.showDialog(2);
	}
}
