package com.Prisanix.SheikhNabilAlAwadi;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track that TrackLoader found on its server; its tags are read on demand.
 */
public class TrackInfo
{
	private final String url;
	private final String contentType;

	TrackInfo(String url, String contentType)
	{
		this.url = url;
		this.contentType = contentType;
	}

	public String getUrl()
	{
		return url;
	}

	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Reads the track's tags off the main thread and hands them to the callback on the main
	 * thread: null when the track has no tag or they can't be read.
	 */
	public void loadMetadata(final MetadataCallback callback)
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final TrackMetadata metadata = readMetadata();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onMetadataLoaded(metadata);
					}
				});
			}
		}).start();
	}

	private TrackMetadata readMetadata()
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(url, new HashMap<String, String>());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (title == null && artist == null && album == null && genre == null && year == null)
				return null;
			return new TrackMetadata(title, artist, album, genre, year);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing more to free.
			}
		}
	}
}
