/*
 * Plugs playlist 76520's manager, title and string-arrays into AudioActivity, and routes a tapped
 * track through loading, then a metadata request whose callback or timeout fallback fills the six
 * track fields. Those fields stay set until the next track replaces them, and trackInfo hands them
 * to dialog 2 in a fixed order.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.media.AudioManager;

/**
 * The screen of playlist 76520.
 */
public class Audio76520 extends AudioActivity
{
	String errorSource;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackComment = "";
	String trackUrl = "";
	boolean trackInfoReady;
	
	
	
	public Audio76520()
	{
		super(Audio76520_PlaylistManager.class, R.string.audio76520_title, R.array.audio76520_files,
			R.array.audio76520_titles, R.array.audio76520_descriptions, R.array.audio76520_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio76520_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio76520_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio76520TrackLoadCallback(this, item), new Audio76520TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		// Index 0 becomes dialog 2's title. The other five become message lines joined by
		// newlines, and only the non-empty ones appear, so a cleared artist or year leaves no
		// blank line.
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackComment, this.trackUrl };
	}
	
	
	
	void onTrackInfoLoaded(final AudioItem item, final TrackInfo info)
	{
		requestMetadata(info, new Audio76520MetadataCallback(this, item), new Audio76520ShowTrackInfo(this, item));
	}
	
	
	
	void cancelTrackInfoRequest()
	{
		endInfoRequest();
	}
	
	
	
	void updateTrackInfoText()
	{
		refreshTrackInfo();
	}
	
	
	
	/** While a track is shown, the volume keys control the music stream the player plays on. */
	void updatePlayerControls()
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
}
