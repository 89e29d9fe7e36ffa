/*
 * Playlist 60043 screen, wiring its playlist manager and track callbacks into AudioActivity.
 * onTrackInfoLoaded passes loaded info to requestMetadata with a metadata callback and a fallback.
 * Each of them fills the six fields, refreshes through updateTrackInfoViews and opens dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 60043.
 */
public class Audio60043 extends AudioActivity
{
	String failedTrackId;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackComment = "";
	String trackPath = "";
	/**
	 * Set true by both callbacks once the fields are filled.
	 */
	boolean trackInfoAvailable;
	
	
	
	public Audio60043()
	{
		super(Audio60043_PlaylistManager.class, R.string.audio60043_title, R.array.audio60043_files,
			R.array.audio60043_titles, R.array.audio60043_descriptions, R.array.audio60043_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio60043_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio60043_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio60043TrackLoadCallback(this, item), new Audio60043TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackComment, this.trackPath };
	}
	
	
	
	void onTrackInfoLoaded(final AudioItem item, final TrackInfo info)
	{
		requestMetadata(info, new Audio60043MetadataCallback(this, item), new Audio60043ShowTrackInfo(this, item));
	}
	
	
	
	void finishTrackInfoRequest()
	{
		endInfoRequest();
	}
	
	
	
	/** The loader's only hold left once a track's info is shown is the pending tag request. */
	void releaseTrackInfoLoader()
	{
		// Same call as finishTrackInfoRequest; the metadata callback makes it after the views
		// update, the fallback right after finishTrackInfoRequest.
		endInfoRequest();
	}
	
	
	
	void updateTrackInfoViews()
	{
		refreshTrackInfo();
	}
}
