/*
 * Playlist screen that passes each opened track to loadTrack with its own load callback and error
 * runnable. onTrackInfoLoaded forwards the loaded info to requestMetadata with a metadata callback
 * and a fallback runnable. trackInfo returns the six info fields in a fixed order. resetTrackInfo
 * blanks all six and clears trackInfoShown, while updateTrackInfo and cancelInfoRequest only
 * delegate to refreshTrackInfo and endInfoRequest.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 76417.
 */
public class Audio76417 extends AudioActivity
{
	String failedTrackUrl;
	String infoTitle = "";
	String infoTrackTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoComment = "";
	String infoDescription = "";
	boolean trackInfoShown;
	
	
	
	public Audio76417()
	{
		super(Audio76417_PlaylistManager.class, R.string.audio76417_title, R.array.audio76417_files,
			R.array.audio76417_titles, R.array.audio76417_descriptions, R.array.audio76417_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio76417_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio76417_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio76417TrackLoadCallback(this, item), new Audio76417TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		// Slot order: infoTitle, infoTrackTitle, infoArtist, infoAlbum, infoComment,
		// infoDescription.
		return new String[] { this.infoTitle, this.infoTrackTitle, this.infoArtist, this.infoAlbum, this.infoComment, this.infoDescription };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio76417 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio76417MetadataCallback(a, item), new Audio76417ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio76417 a)
	{
		// The chained assignment gives all six fields the same empty string in one statement.
		a.infoTitle = a.infoTrackTitle = a.infoArtist = a.infoAlbum = a.infoComment = a.infoDescription = "";
		a.trackInfoShown = false;
	}
	
	
	
	static void updateTrackInfo(final Audio76417 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio76417 a)
	{
		a.endInfoRequest();
	}
}
