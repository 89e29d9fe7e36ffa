/*
 * Playlist screen whose track info goes from openTrack through loadTrack. On success
 * onTrackInfoLoaded calls requestMetadata with a metadata callback and a fallback runnable. Each
 * one calls resetTrackInfo, writes the six fields, calls updateTrackInfo and cancelInfoRequest,
 * sets infoDialogShown and shows dialog 2. The playlist is read and stored through getPlaylist and
 * setPlaylist.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 60047.
 */
public class Audio60047 extends AudioActivity
{
	/**
	 * The load callback stores the failing uri here for codes -3 and -1 only.
	 */
	String lastFailedUri;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoComment = "";
	String infoUrl = "";
	boolean infoDialogShown;
	
	
	
	public Audio60047()
	{
		super(Audio60047_PlaylistManager.class, R.string.audio60047_title, R.array.audio60047_files,
			R.array.audio60047_titles, R.array.audio60047_descriptions, R.array.audio60047_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio60047_PlaylistManager.getPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio60047_PlaylistManager.setPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio60047TrackLoadCallback(this, item), new Audio60047TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		// Slot 3 holds the year taken from the metadata, or an empty string when none arrived.
		return new String[] { this.infoTitle, this.infoArtist, this.infoAlbum, this.infoYear, this.infoComment, this.infoUrl };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio60047 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio60047MetadataCallback(a, item), new Audio60047ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio60047 a)
	{
		a.infoTitle = a.infoArtist = a.infoAlbum = a.infoYear = a.infoComment = a.infoUrl = "";
		a.infoDialogShown = false;
	}
	
	
	
	static void updateTrackInfo(final Audio60047 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio60047 a)
	{
		a.endInfoRequest();
	}
}
