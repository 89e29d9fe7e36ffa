/*
 * Playlist screen whose opened track goes through loadTrack, then onTrackInfoLoaded and
 * requestMetadata. Both the metadata callback and the fallback runnable reset the six fields,
 * rewrite them, call updateTrackInfo, set showTrackInfo and show dialog 2. They differ only in
 * when cancelInfoRequest runs: after the fields are written or before.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 76415.
 */
public class Audio76415 extends AudioActivity
{
	/**
	 * The load callback sets this to the failing filename for codes -3 and -1 only.
	 */
	String failedTrackFile;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackComment = "";
	String trackUrl = "";
	boolean showTrackInfo;
	
	
	
	public Audio76415()
	{
		super(Audio76415_PlaylistManager.class, R.string.audio76415_title, R.array.audio76415_files,
			R.array.audio76415_titles, R.array.audio76415_descriptions, R.array.audio76415_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio76415_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio76415_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio76415TrackLoadCallback(this, item), new Audio76415TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackComment, this.trackUrl };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio76415 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio76415MetadataCallback(a, item), new Audio76415ShowTrackInfo(a, item));
	}
	
	
	
	/**
	 * Both callbacks call this right after closing dialog 3. They set the flag back to true only
	 * once all six fields are rewritten and updateTrackInfo has run.
	 */
	static void resetTrackInfo(final Audio76415 a)
	{
		a.trackTitle = a.trackArtist = a.trackAlbum = a.trackYear = a.trackComment = a.trackUrl = "";
		a.showTrackInfo = false;
	}
	
	
	
	static void updateTrackInfo(final Audio76415 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cancelInfoRequest(final Audio76415 a)
	{
		a.endInfoRequest();
	}
}
