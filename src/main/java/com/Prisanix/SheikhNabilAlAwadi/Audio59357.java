/*
 * Ties the playlist screen to Audio59357_PlaylistManager's current playlist and holds the selected
 * track's details for trackInfo. A track load goes through onTrackInfoLoaded to a metadata
 * request. The metadata callback or the fallback runnable then clears the fields with
 * resetTrackInfo, refills them, calls updateTrackInfo, sets trackInfoReady and shows dialog 2.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59357.
 */
public class Audio59357 extends AudioActivity
{
	String failedTrack;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackName = "";
	String trackComment = "";
	String trackPath = "";
	boolean trackInfoReady;
	
	
	
	public Audio59357()
	{
		super(Audio59357_PlaylistManager.class, R.string.audio59357_title, R.array.audio59357_files,
			R.array.audio59357_titles, R.array.audio59357_descriptions, R.array.audio59357_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59357_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59357_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59357TrackLoadCallback(this, item), new Audio59357TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		// trackName comes first and holds the item's own title. trackTitle comes second and holds
		// the title read from metadata, which is empty when no metadata was read.
		return new String[] { this.trackName, this.trackTitle, this.trackArtist, this.trackAlbum, this.trackComment, this.trackPath };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio59357 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio59357MetadataCallback(a, item), new Audio59357ShowTrackInfo(a, item));
	}
	
	
	
	static void resetTrackInfo(final Audio59357 a)
	{
		a.trackTitle = a.trackArtist = a.trackAlbum = a.trackName = a.trackComment = a.trackPath = "";
		a.trackInfoReady = false;
	}
	
	
	
	static void updateTrackInfo(final Audio59357 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio59357 a)
	{
		a.endInfoRequest();
	}
}
