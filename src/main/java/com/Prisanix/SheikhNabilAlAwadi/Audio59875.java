/*
 * Playlist 59875 screen, wiring its playlist manager and track callbacks into AudioActivity.
 * handleTrackInfo passes loaded info to requestMetadata with a metadata listener and a fallback
 * runnable. The fallback calls resetTrackInfo and finishTrackInfoRequest, fills the fields and
 * calls updateTrackInfo, in that order, before opening dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59875.
 */
public class Audio59875 extends AudioActivity
{
	/**
	 * Holds the track url given to onError for codes -1 and -3, not message text.
	 */
	String trackErrorMessage;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackComment = "";
	String trackPath = "";
	boolean trackInfoReady;
	
	
	
	public Audio59875()
	{
		super(Audio59875_PlaylistManager.class, R.string.audio59875_title, R.array.audio59875_files,
			R.array.audio59875_titles, R.array.audio59875_descriptions, R.array.audio59875_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59875_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59875_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59875AudioTrackLoadListener(this, item), new Audio59875TrackInfoErrorRunnable(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackComment, this.trackPath };
	}
	
	
	
	void handleTrackInfo(final AudioItem item, final TrackInfo info)
	{
		requestMetadata(info, new AudioMetadataListener(this, item), new Audio59875TrackInfoReadyRunnable(this, item));
	}
	
	
	
	void resetTrackInfo()
	{
		// Each of the six fields becomes empty and trackInfoReady false, so nothing from an
		// earlier track remains.
		this.trackTitle = this.trackArtist = this.trackAlbum = this.trackYear = this.trackComment = this.trackPath = "";
		this.trackInfoReady = false;
	}
	
	
	
	void updateTrackInfo()
	{
		refreshTrackInfo();
	}
	
	
	
	void finishTrackInfoRequest()
	{
		endInfoRequest();
	}
}
