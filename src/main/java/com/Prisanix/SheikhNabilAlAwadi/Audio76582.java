/*
 * Plugs playlist 76582's manager, title and string-arrays into AudioActivity and loads a tapped
 * track. The loaded info goes through applyTrackInfo to a metadata request. Its callback or its
 * timeout fallback clears the fields with resetTrackFields, fills them, starts loadCover and
 * redraws dialog 2. The static helpers take the screen as a parameter so those callback classes
 * can drive it.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 76582.
 */
public class Audio76582 extends AudioActivity
{
	String failedTrack;
	String trackName = "";
	String title = "";
	String artist = "";
	String album = "";
	String year = "";
	String trackUrl = "";
	boolean hasTrackInfo;
	
	
	
	public Audio76582()
	{
		super(Audio76582_PlaylistManager.class, R.string.audio76582_title, R.array.audio76582_files,
			R.array.audio76582_titles, R.array.audio76582_descriptions, R.array.audio76582_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio76582_PlaylistManager.getPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio76582_PlaylistManager.setPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio76582TrackLoadCallback(this, item), new Audio76582TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		// trackName, the item's own title, is dialog 2's title; the tag title and the rest follow
		// as message lines, skipping empty ones.
		return new String[] { this.trackName, this.title, this.artist, this.album, this.year, this.trackUrl };
	}
	
	
	
	static void applyTrackInfo(final Audio76582 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio76582MetadataCallback(a, item), new Audio76582ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackFields(final Audio76582 a)
	{
		a.trackName = a.title = a.artist = a.album = a.year = a.trackUrl = "";
		a.hasTrackInfo = false;
	}
	
	
	
	static void refreshDisplay(final Audio76582 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void loadCover(final Audio76582 a)
	{
		a.loadCover();
	}
}
