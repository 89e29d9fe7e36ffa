/*
 * Ties the playlist screen to Audio59695_PlaylistManager's shared playlist and keeps the selected
 * track's title, artist, album, year, comment and url for trackInfo. After openTrack's load
 * succeeds, onTrackInfoLoaded requests metadata. The metadata callback or the fallback runnable
 * then closes dialog 3, resets and refills the fields, calls updateTrackInfo, sets infoDialogShown
 * and ends the request before it shows dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59695.
 */
public class Audio59695 extends AudioActivity
{
	/**
	 * The load listener sets this to the url of a failed load, but only for error codes -3 and -1.
	 */
	String failedTrack;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoComment = "";
	String infoUrl = "";
	boolean infoDialogShown;
	
	
	
	public Audio59695()
	{
		super(Audio59695_PlaylistManager.class, R.string.audio59695_title, R.array.audio59695_files,
			R.array.audio59695_titles, R.array.audio59695_descriptions, R.array.audio59695_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59695_PlaylistManager.getSharedPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59695_PlaylistManager.setSharedPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59695TrackLoadCallback(this, item), new Audio59695TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.infoTitle, this.infoArtist, this.infoAlbum, this.infoYear, this.infoComment, this.infoUrl };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio59695 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio59695MetadataCallback(a, item), new Audio59695ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio59695 a)
	{
		a.infoTitle = a.infoArtist = a.infoAlbum = a.infoYear = a.infoComment = a.infoUrl = "";
		a.infoDialogShown = false;
	}
	
	
	
	static void updateTrackInfo(final Audio59695 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio59695 a)
	{
		a.endInfoRequest();
	}
}
