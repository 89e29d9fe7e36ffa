package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 59696.
 */
public class Audio59696 extends AudioActivity
{
	String trackInfoLoadError;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackUrl = "";
	boolean trackInfoReady;
	
	
	
	public Audio59696()
	{
		super(Audio59696_PlaylistManager.class, R.string.audio59696_title, R.array.audio59696_files,
			R.array.audio59696_titles, R.array.audio59696_descriptions, R.array.audio59696_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio59696_PlaylistManager.getLoadedPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio59696_PlaylistManager.setLoadedPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new TrackInfoLoadListener(this, item), new TrackInfoErrorRunnable(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		return new String[] { this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment, this.trackUrl };
	}
	
	
	
	void onTrackInfoLoaded(final AudioItem item, final TrackInfo info)
	{
		requestMetadata(info, new MetadataLoadListener(this, item), new ShowTrackInfoRunnable(this, item));
	}
	
	
	
	void loadCoverArt()
	{
		loadCover();
	}
	
	
	
	/** Ends the pending request for the track's tags, which hold its album art. */
	void safeDismissAlbumArtLoaderDialog()
	{
		endInfoRequest();
	}
	
	
	
	/** Closes dialog 3, shown while the track loads; nothing happens when it is not there. */
	void safeDismissTrackLoaderProgressDialog()
	{
		removeDialog(3);
	}
}
