/*
 * Playlist screen where startAudioPlayer hands loaded track info to requestMetadata with a
 * metadata callback and a ready runnable. The metadata callback calls cancelTimer, writes the six
 * fields directly, since this class has no reset helper, then calls setMediaIcon, sets
 * trackInfoReady, calls updateTrackState and shows dialog 2. The three helpers only delegate to
 * endInfoRequest, loadCover and refreshTrackInfo.
 */
package com.Prisanix.SheikhNabilAlAwadi;

/**
 * The screen of playlist 76512.
 */
public class Audio76512 extends AudioActivity
{
	String failedTrackId;
	String trackTitle = "";
	String metadataTitle = "";
	String metadataArtist = "";
	String metadataAlbum = "";
	String metadataComment = "";
	String trackPath = "";
	boolean trackInfoReady;
	
	
	
	public Audio76512()
	{
		super(Audio76512_PlaylistManager.class, R.string.audio76512_title, R.array.audio76512_files,
			R.array.audio76512_titles, R.array.audio76512_descriptions, R.array.audio76512_types);
	}
	
	
	
	@Override
	Playlist currentPlaylist()
	{
		return Audio76512_PlaylistManager.getCurrentPlaylist();
	}
	
	
	
	@Override
	void makeCurrent(final Playlist playlist)
	{
		Audio76512_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	
	
	@Override
	void openTrack(final AudioItem item)
	{
		loadTrack(item, new Audio76512AudioTrackLoadListener(this, item), new AudioTrackFailedRunnable(this));
	}
	
	
	
	@Override
	String[] trackInfo()
	{
		// Slot 1 is the item's title and slot 2 the metadata title, so a track with metadata
		// carries both.
		return new String[] { this.trackTitle, this.metadataTitle, this.metadataArtist, this.metadataAlbum, this.metadataComment, this.trackPath };
	}
	
	
	
	static void startAudioPlayer(final Audio76512 a, final AudioItem item, final TrackInfo info)
	{
		a.requestMetadata(info, new Audio76512AudioMetadataCallback(a, item), new AudioTrackReadyRunnable(a, item));
	}
	
	
	
	static void cancelTimer(final Audio76512 a)
	{
		a.endInfoRequest();
	}
	
	
	
	static void setMediaIcon(final Audio76512 a)
	{
		a.loadCover();
	}
	
	
	
	static void updateTrackState(final Audio76512 a)
	{
		a.refreshTrackInfo();
	}
}
