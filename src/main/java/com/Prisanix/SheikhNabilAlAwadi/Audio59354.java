package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59354. It has no track info helpers: a tapped track shows its own title
 * and description.
 */
public class Audio59354 extends AudioActivity
{
	public Audio59354()
	{
		super(Audio59354_PlaylistManager.class, R.string.audio59354_title, R.array.audio59354_files,
			R.array.audio59354_titles, R.array.audio59354_descriptions, R.array.audio59354_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59354_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59354_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		final AudioItem item = getSelectedTrack();
		return new String[] { item.getTitle(), item.getDescription() };
	}
}
