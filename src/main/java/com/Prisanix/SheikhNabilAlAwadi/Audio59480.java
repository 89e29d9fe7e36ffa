/*
 * Ties the playlist screen to Audio59480_PlaylistManager's current playlist and keeps the selected
 * track's title, artist, album, genre, comment and url for trackInfo. openTrack starts loadTrack,
 * and on success the listener calls onTrackInfoLoaded, which requests metadata. Either the
 * metadata callback or the fallback runnable then resets the fields, fills them, calls
 * updateTrackInfo, sets trackInfoAvailable and shows dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59480.
 */
public class Audio59480 extends AudioActivity
{
	/**
	 * Holds the url of the last load that failed with error code -3 or -1. Other codes leave it
	 * unchanged.
	 */
	String failedTrackUrl;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackUrl = "";
	boolean trackInfoAvailable;
	
	
	
	public Audio59480()
	{
		super(Audio59480_PlaylistManager.class, R.string.audio59480_title, R.array.audio59480_files,
			R.array.audio59480_titles, R.array.audio59480_descriptions, R.array.audio59480_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59480_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59480_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59480TrackLoadCallback(this, item), new Audio59480TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment, this.trackUrl };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio59480 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio59480MetadataCallback(a, item), new Audio59480ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio59480 a)
	{
		a.trackTitle = a.trackArtist = a.trackAlbum = a.trackGenre = a.trackComment = a.trackUrl = "";
		a.trackInfoAvailable = false;
	}
	
	
	
	static void updateTrackInfo(final Audio59480 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio59480 a)
	{
		a.endInfoRequest();
	}
}
