/*
 * Ties the playlist screen to Audio59478_PlaylistManager's current playlist and holds six strings
 * about the selected track. trackInfo returns them in the order title, artist, album, year,
 * comment, url. openTrack hands the item to loadTrack with a load listener and an error runnable.
 * onTrackInfoLoaded then passes a loaded TrackInfo on to requestMetadata with a metadata callback
 * and a fallback runnable.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59478.
 */
public class Audio59478 extends AudioActivity
{
	String failedUrl;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackComment = "";
	String trackUrl = "";
	boolean showingTrackInfo;
	
	
	
	public Audio59478()
	{
		super(Audio59478_PlaylistManager.class, R.string.audio59478_title, R.array.audio59478_files,
			R.array.audio59478_titles, R.array.audio59478_descriptions, R.array.audio59478_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59478_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59478_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new AudioTrackLoadListener(this, item), new AudioTrackInfoErrorRunnable(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackComment, this.trackUrl };
	}
	
	
	
	static void onTrackInfoLoaded(final Audio59478 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new AudioMetadataCallback(a, item), new AudioTrackInfoRunnable(a, item));
	}
	
	
	
	/** The request's answer is in: the last track's fields are cleared before it fills them. */
	static void finishTrackInfoRequest(final Audio59478 a)
	{
		// The chained assignment sets all six strings to empty, not null, and also clears
		// showingTrackInfo.
		a.trackTitle = a.trackArtist = a.trackAlbum = a.trackYear = a.trackComment = a.trackUrl = "";
		a.showingTrackInfo = false;
	}
	
	
	
	static void updateTrackInfo(final Audio59478 a)
	{
		a.refreshTrackInfo();
	}
	
	
	
	static void cleanUpTrackInfoRequest(final Audio59478 a)
	{
		a.endInfoRequest();
	}
}
