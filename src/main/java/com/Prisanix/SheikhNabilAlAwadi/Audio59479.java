package com.Prisanix.SheikhNabilAlAwadi;

import android.widget.ListView;

/**
 * The screen of playlist 59479.
 */
public class Audio59479 extends AudioActivity
{
	String failedTrack;
	String title = "";
	String metadataTitle = "";
	String metadataArtist = "";
	String metadataAlbum = "";
	String metadataExtra = "";
	String path = "";
	boolean trackReady;
	
	
	
	public Audio59479()
	{
		super(Audio59479_PlaylistManager.class, R.string.audio59479_title, R.array.audio59479_files,
			R.array.audio59479_titles, R.array.audio59479_descriptions, R.array.audio59479_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59479_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59479_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio59479TrackLoadCallback(this, item), new Audio59479TrackInfoError(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.title, this.metadataTitle, this.metadataArtist, this.metadataAlbum, this.metadataExtra, this.path };
	}
	
	
	
	void onTrackLoadComplete(final AudioItem item, final TrackInfo info)
	{
		requestMetadata(info, new Audio59479MetadataCallback(this, item), new Audio59479ShowTrackInfo(this, item));
	}
	
	
	
	/** Dialog 2 finds its views anew for each track: the last track's is dropped, and showDialog(2) makes it again. */
	void findViews()
	{
		removeDialog(2);
	}
	
	
	
	/** Brings the list to the position of the track whose information dialog 2 shows. */
	void getTrackForPosition()
	{
		((ListView) findViewById(R.id.tracks)).setSelection(currentPlaylist().getTracks().indexOf(getSelectedTrack()));
	}
	
	
	
	void updateTrackViews()
	{
		refreshTrackInfo();
	}
}
