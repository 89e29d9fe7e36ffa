/*
 * Playlist 59867 screen, wiring its playlist manager and track callbacks into AudioActivity.
 * Loaded track info goes through loadDataFromTrackInfo to requestMetadata. The metadata callback
 * and the fallback then use the thin wrappers here to end the info request, refresh the info and
 * load the cover before showing dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59867.
 */
public class Audio59867 extends AudioActivity
{
	String failedUrl;
	String trackTitle = "";
	String trackAuthor = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackPublisher = "";
	String trackDescription = "";
	/**
	 * Set true on both success paths before dialog 2; the error path leaves it as it is.
	 */
	boolean trackInfoReady;
	
	
	
	public Audio59867()
	{
		super(Audio59867_PlaylistManager.class, R.string.audio59867_title, R.array.audio59867_files,
			R.array.audio59867_titles, R.array.audio59867_descriptions, R.array.audio59867_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59867_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59867_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59867TrackLoadCallback(this, item), new Audio59867TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackAuthor, this.trackArtist, this.trackAlbum, this.trackPublisher, this.trackDescription };
	}
	
	
	
	void loadDataFromTrackInfo(final AudioItem item, final TrackInfo info)
	{
		requestMetadata(info, new Audio59867MetadataCallback(this, item), new Audio59867ShowTrackInfo(this, item));
	}
	
	
	
	void cancelProgressDialog()
	{
		endInfoRequest();
	}
	
	
	
	void updateTrackDescription()
	{
		refreshTrackInfo();
	}
	
	
	
	void updateTrackIcon()
	{
		loadCover();
	}
}
