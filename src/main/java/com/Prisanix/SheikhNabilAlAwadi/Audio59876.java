/*
 * Playlist 59876 screen, reaching its playlist manager through getLoadedPlaylist and
 * setLoadedPlaylist. showTrackInformation passes loaded info to requestMetadata. The callbacks use
 * stopTrackInfoLoading, updateTrackInfoDialog and onTrackInfoReady to end the request, refresh the
 * info and load the cover, then show dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59876.
 */
public class Audio59876 extends AudioActivity
{
	String failedTrackFilename;
	String trackTitle = "";
	String trackSong = "";
	String trackText = "";
	String trackAlbum = "";
	String trackNotes = "";
	String trackDescription = "";
	/**
	 * Set true by both callbacks before dialog 2 opens.
	 */
	boolean showingTrackInfo;
	
	
	
	public Audio59876()
	{
		super(Audio59876_PlaylistManager.class, R.string.audio59876_title, R.array.audio59876_files,
			R.array.audio59876_titles, R.array.audio59876_descriptions, R.array.audio59876_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59876_PlaylistManager.getLoadedPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59876_PlaylistManager.setLoadedPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59876TrackLoadCallback(this, item), new Audio59876TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		// From metadata, trackSong gets the title and trackText the artist; both callbacks clear
		// trackNotes.
		return new String[] { this.trackTitle, this.trackSong, this.trackText, this.trackAlbum, this.trackNotes, this.trackDescription };
	}
	
	
	
	void showTrackInformation(final AudioItem item, final TrackInfo info)
	{
		requestMetadata(info, new Audio59876MetadataCallback(this, item), new Audio59876ShowTrackInfo(this, item));
	}
	
	
	
	void stopTrackInfoLoading()
	{
		endInfoRequest();
	}
	
	
	
	void onTrackInfoReady()
	{
		loadCover();
	}
	
	
	
	void updateTrackInfoDialog()
	{
		refreshTrackInfo();
	}
}
