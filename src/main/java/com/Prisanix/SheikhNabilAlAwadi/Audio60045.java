/*
 * Playlist screen whose track info goes from openTrack through loadTrack to handleTrackInfo, which
 * asks requestMetadata for metadata. The metadata callback and the fallback runnable each
 * overwrite all six track fields, call applyTrackInfo, set trackInfoLoaded and show dialog 2. The
 * fallback prepares the cover before writing the fields, and the metadata callback does so after
 * applyTrackInfo.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 60045.
 */
public class Audio60045 extends AudioActivity
{
	/**
	 * The load callback writes the failing source here when the error code is -1 or -3.
	 */
	String errorSource;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackUri = "";
	boolean trackInfoLoaded;
	
	
	
	public Audio60045()
	{
		super(Audio60045_PlaylistManager.class, R.string.audio60045_title, R.array.audio60045_files,
			R.array.audio60045_titles, R.array.audio60045_descriptions, R.array.audio60045_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio60045_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio60045_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio60045TrackLoadCallback(this, item), new Audio60045TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment, this.trackUri };
	}
	
	
	
	void handleTrackInfo(final AudioItem item, final TrackInfo info)
	{
		requestMetadata(info, new Audio60045MetadataCallback(this, item), new Audio60045ShowTrackInfo(this, item));
	}
	
	
	
	void hideTrackInfoProgress()
	{
		endInfoRequest();
	}
	
	
	
	/** Dialog 2's own part besides the fields: the track's cover as its icon. */
	void prepareTrackInfoDialog()
	{
		loadCover();
	}
	
	
	
	void applyTrackInfo()
	{
		refreshTrackInfo();
	}
}
