/*
 * Ties the playlist screen to Audio59481_PlaylistManager's current playlist and keeps six strings
 * on the selected track. trackInfo returns them as title, artist, album, extra info, description
 * and source. openTrack gives loadTrack a TrackLoadCallback and an UnableToGetTrackInfoTask.
 * applyTrackInfo then sends a loaded TrackInfo to requestMetadata, with a TrackMetadataCallback
 * and a ShowTrackInfoTask as fallback.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59481.
 */
public class Audio59481 extends AudioActivity
{
	/**
	 * Starts as null, unlike the track strings, which start empty.
	 */
	String lastFailedTrack;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackExtraInfo = "";
	String trackDescription = "";
	String trackSource = "";
	boolean trackInfoShown;
	
	
	
	public Audio59481()
	{
		super(Audio59481_PlaylistManager.class, R.string.audio59481_title, R.array.audio59481_files,
			R.array.audio59481_titles, R.array.audio59481_descriptions, R.array.audio59481_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59481_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59481_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new TrackLoadCallback(this, item), new UnableToGetTrackInfoTask(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackExtraInfo, this.trackDescription, this.trackSource };
	}
	
	
	
	static void applyTrackInfo(final Audio59481 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new TrackMetadataCallback(a, item), new ShowTrackInfoTask(a, item));
	}
	
	
	
	static void clearTrackFields(final Audio59481 a)
	{
		// Every string becomes empty rather than null, and trackInfoShown is cleared along with
		// them.
		a.trackTitle = a.trackArtist = a.trackAlbum = a.trackExtraInfo = a.trackDescription = a.trackSource = "";
		a.trackInfoShown = false;
	}
	
	
	
	static void refreshTrackView(final Audio59481 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	/** Resets the track's request state: the pending info request ends. */
	static void resetTrackState(final Audio59481 a)
	{
		a.endInfoRequest();
	}
}
