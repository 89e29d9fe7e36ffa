/*
 * Ties the playlist screen to Audio59697_PlaylistManager's current playlist and keeps six strings
 * on the selected track. trackInfo returns them as title, artist, album, comment, description and
 * path. openTrack calls loadTrack with a load listener and an error runnable. onTrackInfoLoaded
 * then hands a loaded TrackInfo to requestMetadata with a metadata callback and a fallback
 * runnable.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59697.
 */
public class Audio59697 extends AudioActivity
{
	/**
	 * Starts as null, while the info strings start empty.
	 */
	String failedTrackPath;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoComment = "";
	String infoDescription = "";
	String infoPath = "";
	boolean trackInfoChanged;
	
	
	
	public Audio59697()
	{
		super(Audio59697_PlaylistManager.class, R.string.audio59697_title, R.array.audio59697_files,
			R.array.audio59697_titles, R.array.audio59697_descriptions, R.array.audio59697_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59697_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59697_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59697TrackLoadCallback(this, item), new Audio59697TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.infoTitle, this.infoArtist, this.infoAlbum, this.infoComment, this.infoDescription, this.infoPath };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio59697 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio59697MetadataCallback(a, item), new Audio59697ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio59697 a)
	{
		// All six strings become empty, not null, and trackInfoChanged goes back to false.
		a.infoTitle = a.infoArtist = a.infoAlbum = a.infoComment = a.infoDescription = a.infoPath = "";
		a.trackInfoChanged = false;
	}
	
	
	
	static void updateTrackInfo(final Audio59697 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio59697 a)
	{
		a.endInfoRequest();
	}
}
