/*
 * Ties the playlist screen to Audio59355_PlaylistManager's current playlist and keeps the six
 * strings that trackInfo returns for the tapped track. openTrack starts a load whose listener
 * hands the result to onTrackInfoLoaded, which asks for metadata. The metadata callback or the
 * fallback runnable then clears the fields with resetTrackInfo, refills them, calls
 * updateTrackInfo and cancelInfoRequest, sets trackInfoReady and shows dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59355.
 */
public class Audio59355 extends AudioActivity
{
	/**
	 * The load listener sets this to the url of a failed load, but only for error codes -3 and -1.
	 */
	String failedTrackUrl;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackUrl = "";
	boolean trackInfoReady;
	
	
	
	public Audio59355()
	{
		super(Audio59355_PlaylistManager.class, R.string.audio59355_title, R.array.audio59355_files,
			R.array.audio59355_titles, R.array.audio59355_descriptions, R.array.audio59355_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59355_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59355_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59355TrackLoadCallback(this, item), new Audio59355TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment, this.trackUrl };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio59355 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio59355MetadataCallback(a, item), new Audio59355ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio59355 a)
	{
		a.trackTitle = a.trackArtist = a.trackAlbum = a.trackGenre = a.trackComment = a.trackUrl = "";
		a.trackInfoReady = false;
	}
	
	
	
	static void updateTrackInfo(final Audio59355 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio59355 a)
	{
		a.endInfoRequest();
	}
}
