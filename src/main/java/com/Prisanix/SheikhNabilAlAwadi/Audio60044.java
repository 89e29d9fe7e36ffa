/*
 * Playlist screen whose track info moves in two stages. openTrack gives loadTrack a load callback
 * and an error runnable. On success onTrackInfoLoaded passes the info to requestMetadata with a
 * metadata callback and a fallback runnable. Both of these call resetTrackInfo, write the six
 * fields that trackInfo returns, call updateTrackInfo and cancelInfoRequest, set infoReady and
 * show dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 60044.
 */
public class Audio60044 extends AudioActivity
{
	/**
	 * The load callback stores the failing URL here for error codes -3 and -1 only.
	 */
	String failedUrl;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoPath = "";
	boolean infoReady;
	
	
	
	public Audio60044()
	{
		super(Audio60044_PlaylistManager.class, R.string.audio60044_title, R.array.audio60044_files,
			R.array.audio60044_titles, R.array.audio60044_descriptions, R.array.audio60044_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio60044_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio60044_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio60044TrackLoadCallback(this, item), new Audio60044TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		// Fixed slot order: title, artist, album, genre, comment, path.
		return new String[] { this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoComment, this.infoPath };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio60044 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio60044MetadataCallback(a, item), new Audio60044ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio60044 a)
	{
		a.infoTitle = a.infoArtist = a.infoAlbum = a.infoGenre = a.infoComment = a.infoPath = "";
		a.infoReady = false;
	}
	
	
	
	static void updateTrackInfo(final Audio60044 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio60044 a)
	{
		a.endInfoRequest();
	}
}
