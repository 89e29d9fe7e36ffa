/*
 * Playlist screen whose opened track goes through loadTrack, then onTrackInfoLoaded and
 * requestMetadata. The metadata callback and the fallback runnable both reset the six fields,
 * rewrite them, call updateTrackInfo and cancelInfoRequest, set infoAvailable and show dialog 2.
 * Here the last slot holds the item's description, not its URL.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 76416.
 */
public class Audio76416 extends AudioActivity
{
	/**
	 * The load callback stores the request string here when the error code is -3 or -1.
	 */
	String lastFailedRequest;
	String infoTitle = "";
	String infoName = "";
	String infoDetails = "";
	String infoNotes = "";
	String infoExtra = "";
	String infoDescription = "";
	boolean infoAvailable;
	
	
	
	public Audio76416()
	{
		super(Audio76416_PlaylistManager.class, R.string.audio76416_title, R.array.audio76416_files,
			R.array.audio76416_titles, R.array.audio76416_descriptions, R.array.audio76416_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio76416_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio76416_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio76416TrackLoadCallback(this, item), new Audio76416TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		// With metadata present, the array reads item title, metadata title, artist, album, an
		// empty string, then the item's description. Without metadata, slots 2 to 5 are all empty.
		return new String[] { this.infoTitle, this.infoName, this.infoDetails, this.infoNotes, this.infoExtra, this.infoDescription };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio76416 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio76416MetadataCallback(a, item), new Audio76416ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio76416 a)
	{
		a.infoTitle = a.infoName = a.infoDetails = a.infoNotes = a.infoExtra = a.infoDescription = "";
		a.infoAvailable = false;
	}
	
	
	
	static void updateTrackInfo(final Audio76416 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio76416 a)
	{
		a.endInfoRequest();
	}
}
