/*
 * Playlist 59700 screen: openTrack hands the item to loadTrack with Audio59700TrackLoadCallback
 * and Audio59700TrackInfoError. On success onTrackInfoLoaded asks requestMetadata for tags, with a
 * metadata callback and a no-metadata fallback. Both reset and refill the six info fields, refresh
 * and open dialog 2 through the static helpers here.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59700.
 */
public class Audio59700 extends AudioActivity
{
	String failedTrack;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoPath = "";
	/**
	 * False after resetTrackInfo; the two callbacks set it true just before dialog 2 opens.
	 */
	boolean infoReady;
	
	
	
	public Audio59700()
	{
		super(Audio59700_PlaylistManager.class, R.string.audio59700_title, R.array.audio59700_files,
			R.array.audio59700_titles, R.array.audio59700_descriptions, R.array.audio59700_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59700_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59700_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59700TrackLoadCallback(this, item), new Audio59700TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoComment, this.infoPath };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio59700 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio59700MetadataCallback(a, item), new Audio59700ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio59700 a)
	{
		// Blanks every field in one step so none keeps an earlier track's value.
		a.infoTitle = a.infoArtist = a.infoAlbum = a.infoGenre = a.infoComment = a.infoPath = "";
		a.infoReady = false;
	}
	
	
	
	static void updateTrackInfo(final Audio59700 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio59700 a)
	{
		a.endInfoRequest();
	}
}
