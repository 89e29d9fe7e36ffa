package com.Prisanix.SheikhNabilAlAwadi;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a track's server for it off the main thread and tells the listener, on the main thread,
 * whether the track is there and is audio.
 */
public class TrackLoader
{
	public interface TrackLoadListener
	{
		void onTrackLoaded(TrackInfo info);

		void onError(String url, int errorCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile Load current;

	public void load(String url, TrackLoadListener listener)
	{
		Load load = new Load(url, listener);
		current = load;
		new Thread(load).start();
	}

	public void cancel()
	{
		Load load = current;
		if (load != null)
			load.cancel();
	}

	private final class Load implements Runnable
	{
		final String url;
		final TrackLoadListener listener;
		volatile boolean cancelled;

		Load(String url, TrackLoadListener listener)
		{
			this.url = url;
			this.listener = listener;
		}

		void cancel()
		{
			cancelled = true;
		}

		@Override
		public void run()
		{
			TrackInfo info = null;
			HttpURLConnection connection = null;
			// -1: the server can't be reached or refuses; -3: what it sends is not audio.
			int code = -1;
			try
			{
				connection = (HttpURLConnection) new URL(url).openConnection();
				int status = connection.getResponseCode();
				String type = connection.getContentType();
				if (status >= 200 && status < 300)
				{
					if (type != null && type.startsWith("audio/"))
						info = new TrackInfo(url, type);
					else
						code = -3;
				}
			}
			catch (IOException e)
			{
				// Not reached or refused: code stays -1.
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}
			final TrackInfo result = info;
			final int error = code;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (cancelled)
						listener.onError(url, -2);
					else if (result != null)
						listener.onTrackLoaded(result);
					else
						listener.onError(url, error);
				}
			});
		}
	}
}
