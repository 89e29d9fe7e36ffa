/*
 * Playlist 59698 screen: it plugs its playlist manager and open-track callbacks into AudioActivity
 * and keeps a MediaPlayer only to measure the track's duration. resetPlayer creates or resets the
 * player and clears the duration, calculateDurationPerStartingOffsetInfo installs the prepared
 * listener, and preparePlayer starts async preparation of trackUrl. When preparation ends the
 * listener fills trackDuration and refreshes the track info, whose array has seven entries,
 * duration last.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen of playlist 59698.
 */
public class Audio59698 extends AudioActivity
{
	String failedTrackUrl;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackUrl = "";
	String trackDuration = "";
	/**
	 * Only ever cleared in this class, by resetPlayer and by the prepared listener.
	 */
	boolean preparingTrack;
	
	
	
	public Audio59698()
	{
		super(Audio59698_PlaylistManager.class, R.string.audio59698_title, R.array.audio59698_files,
			R.array.audio59698_titles, R.array.audio59698_descriptions, R.array.audio59698_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59698_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59698_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new TrackLoadAdapter(this, item), new Audio59698TrackInfoErrorRunnable(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment, this.trackUrl, this.trackDuration };
	}
	
	
	
	void useTrackInfoToPreparePlayer(final AudioItem item, final TrackInfo info)
	{
		requestMetadata(info, new MetadataReadyCallback(this, item), new TrackInfoReadyRunnable(this, item));
	}
	
	
	
	/** Stops what the player does and leaves it idle, for the tapped track. */
	void resetPlayer()
	{
		if (this.player == null)
		{
			// The player is created lazily on first use and reused afterwards.
			this.player = new MediaPlayer();
		}
		this.player.reset();
		this.preparingTrack = false;
		this.trackDuration = "";
	}
	
	
	
	/** Prepares the player on the track's url, without starting it. */
	void preparePlayer()
	{
		try
		{
			// setDataSource needs an idle player, so resetPlayer has to run before each call.
			this.player.setDataSource(this.trackUrl);
			this.player.prepareAsync();
		}
		catch (final IOException e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	/** Once the player is prepared, dialog 2 shows the track's duration from its start. */
	void calculateDurationPerStartingOffsetInfo()
	{
		this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(final MediaPlayer mp)
			{
				Audio59698.this.preparingTrack = false;
				// getDuration is in milliseconds, so 125000 ms becomes 125 s and formats as 02:05.
				Audio59698.this.trackDuration = DateUtils.formatElapsedTime(mp.getDuration() / 1000);
				refreshTrackInfo();
			}
		});
	}
}
