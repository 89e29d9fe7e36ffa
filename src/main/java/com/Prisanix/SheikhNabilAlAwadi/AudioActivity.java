package com.Prisanix.SheikhNabilAlAwadi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What every audio screen does: it lists its playlist's tracks, shows a tapped track's information
 * (dialog 3 while it is fetched, dialog 2 once it is there) and plays, deletes or cancels the
 * download of that track through AudioCacheService. Each screen hands on its playlist manager, its
 * four string-arrays, its title and the helpers that fill its own track fields.
 */
abstract class AudioActivity extends Activity
{
	/** How long a screen waits for a track's tags before it shows the track without them. */
	static final long METADATA_TIMEOUT_MILLIS = 5000;
	
	final Handler handler = new Handler();
	
	private final Class<?> manager;
	private final String actionLoad;
	private final String actionExpand;
	private final String broadcastLoaded;
	private final String broadcastNotLoaded;
	private final String broadcastExpanded;
	private final int titleResId;
	private final int filesResId;
	private final int titlesResId;
	private final int descriptionsResId;
	private final int typesResId;
	
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ArrayAdapter<String> adapter;
	private AudioItem selectedTrack;
	private AlertDialog trackDialog;
	private Drawable trackCover;
	private TrackLoader trackLoader;
	private Runnable infoRequest;
	private AudioCacheService cache;
	MediaPlayer player;
	
	
	
	AudioActivity(final Class<?> manager, final int titleResId, final int filesResId, final int titlesResId,
		final int descriptionsResId, final int typesResId)
	{
		this.manager = manager;
		// Every manager names its actions and broadcasts after its screen.
		final String prefix = "com.Prisanix.SheikhNabilAlAwadi." + getClass().getSimpleName() + ".PlaylistManager.";
		this.actionLoad = prefix + "action.LOAD";
		this.actionExpand = prefix + "action.EXPAND";
		this.broadcastLoaded = prefix + "broadcast.PLAYLIST_LOADED";
		this.broadcastNotLoaded = prefix + "broadcast.PLAYLIST_NOT_LOADED";
		this.broadcastExpanded = prefix + "broadcast.PLAYLIST_EXPANDED";
		this.titleResId = titleResId;
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.typesResId = typesResId;
	}
	
	
	
	/** The manager's current playlist. */
	abstract Playlist currentPlaylist();
	
	/** Makes a playlist the manager's current one. */
	abstract void makeCurrent(Playlist playlist);
	
	/** What dialog 2 shows: the track's title, then the lines of its information. */
	abstract String[] trackInfo();
	
	/**
	 * Tapping a track. A screen with helpers loads it with {@link #loadTrack}; without, dialog 2
	 * shows the track as the playlist gives it.
	 */
	void openTrack(final AudioItem item)
	{
		showDialog(2);
	}
	
	
	
	final AudioItem getSelectedTrack()
	{
		return this.selectedTrack;
	}
	
	
	
	private String playlistFile()
	{
		return getClass().getSimpleName() + ".playlist";
	}
	
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);
		setTitle(this.titleResId);
		
		this.adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final ListView list = (ListView) findViewById(R.id.tracks);
		list.setAdapter(this.adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				AudioActivity.this.selectedTrack = AudioActivity.this.tracks.get(position);
				AudioActivity.this.trackCover = null;
				openTrack(AudioActivity.this.selectedTrack);
			}
		});
		
		startService(new Intent("com.Prisanix.SheikhNabilAlAwadi.AudioCache.action.LOAD_CACHE", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), this.connection, Context.BIND_AUTO_CREATE);
		
		final IntentFilter filter = new IntentFilter(this.broadcastLoaded);
		filter.addAction(this.broadcastNotLoaded);
		filter.addAction(this.broadcastExpanded);
		filter.addAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(this.receiver, filter);
		}
		
		// Every manager reads the same extras; Audio59354_PlaylistManager names them.
		startService(new Intent(this.actionLoad, null, this, this.manager)
			.putExtra(Audio59354_PlaylistManager.EXTRA_FILENAME, playlistFile()));
	}
	
	
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(this.receiver);
		unbindService(this.connection);
		endInfoRequest();
		if (this.trackLoader != null)
		{
			this.trackLoader.cancel();
			this.trackLoader = null;
		}
		if (this.player != null)
		{
			this.player.release();
			this.player = null;
		}
		super.onDestroy();
	}
	
	
	
	private void showPlaylist()
	{
		final Playlist playlist = currentPlaylist();
		this.tracks.clear();
		this.adapter.clear();
		if (playlist != null)
		{
			setTitle(playlist.getTitle());
			for (final AudioItem item : playlist.getTracks())
			{
				this.tracks.add(item);
				this.adapter.add(item.getTitle());
			}
		}
	}
	
	
	
	/** The first run, or a playlist file that is too old: the playlist is made anew and saved. */
	private void expandPlaylist()
	{
		makeCurrent(new Playlist.PlaylistExpander(getClass().getSimpleName(), getString(this.titleResId)).build());
		startService(new Intent(this.actionExpand, null, this, this.manager)
			.putExtra(Audio59354_PlaylistManager.EXTRA_FILES_RES_ID, this.filesResId)
			.putExtra(Audio59354_PlaylistManager.EXTRA_TITLES_RES_ID, this.titlesResId)
			.putExtra(Audio59354_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, this.descriptionsResId)
			.putExtra(Audio59354_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, this.typesResId)
			.putExtra(Audio59354_PlaylistManager.EXTRA_FILENAME, playlistFile())
			.putExtra(Audio59354_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}
	
	
	
	/**
	 * Loads a tapped track with the screen's listener while dialog 3 shows. A track that can't be
	 * loaded ends in the screen's error Runnable, unless its load was replaced by another or the
	 * screen went away.
	 */
	final void loadTrack(final AudioItem item, final TrackLoader.TrackLoadListener listener, final Runnable error)
	{
		showDialog(3);
		if (this.trackLoader != null)
		{
			this.trackLoader.cancel();
		}
		final TrackLoader loader = new TrackLoader();
		this.trackLoader = loader;
		loader.load(item.getUrl(), new TrackLoader.TrackLoadListener()
		{
			@Override
			public void onTrackLoaded(final TrackInfo info)
			{
				listener.onTrackLoaded(info);
			}
			
			@Override
			public void onError(final String url, final int errorCode)
			{
				listener.onError(url, errorCode);
				if (AudioActivity.this.trackLoader == loader)
				{
					error.run();
				}
			}
		});
	}
	
	
	
	/**
	 * Asks for a loaded track's tags with the screen's callback. If none come within
	 * METADATA_TIMEOUT_MILLIS, the fallback shows the track without them; only one of the two runs.
	 */
	final void requestMetadata(final TrackInfo info, final MetadataCallback callback, final Runnable fallback)
	{
		endInfoRequest();
		final Runnable request = new Runnable()
		{
			@Override
			public void run()
			{
				if (AudioActivity.this.infoRequest == this)
				{
					AudioActivity.this.infoRequest = null;
					fallback.run();
				}
			}
		};
		this.infoRequest = request;
		this.handler.postDelayed(request, METADATA_TIMEOUT_MILLIS);
		info.loadMetadata(new MetadataCallback()
		{
			@Override
			public void onMetadataLoaded(final TrackMetadata metadata)
			{
				if (AudioActivity.this.infoRequest == request)
				{
					endInfoRequest();
					callback.onMetadataLoaded(metadata);
				}
			}
		});
	}
	
	
	
	/** Ends the pending info request: neither its tags nor its fallback are shown any more. */
	final void endInfoRequest()
	{
		if (this.infoRequest != null)
		{
			this.handler.removeCallbacks(this.infoRequest);
			this.infoRequest = null;
		}
	}
	
	
	
	/** Refreshes what dialog 2 shows from the screen's track fields. */
	final void refreshTrackInfo()
	{
		if (this.trackDialog != null)
		{
			onPrepareDialog(2, this.trackDialog);
		}
	}
	
	
	
	/** Shows the selected track's embedded picture, when it has one, as dialog 2's icon. */
	final void loadCover()
	{
		final String url = this.selectedTrack.getUrl();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					retriever.setDataSource(url, new HashMap<String, String>());
					final byte[] picture = retriever.getEmbeddedPicture();
					if (picture != null)
					{
						final Drawable cover = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(picture, 0, picture.length));
						AudioActivity.this.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								AudioActivity.this.trackCover = cover;
								refreshTrackInfo();
							}
						});
					}
				}
				catch (final RuntimeException e)
				{
					// No picture to show.
				}
				finally
				{
					try
					{
						retriever.release();
					}
					catch (final IOException e)
					{
						// Nothing more to free.
					}
				}
			}
		}).start();
	}
	
	
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		if (id == 3)
		{
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == 2)
		{
			this.trackDialog = new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage("")
				.setPositiveButton(R.string.play, this.trackActions)
				.setNegativeButton(R.string.delete, this.trackActions)
				.setNeutralButton(R.string.cancel_download, this.trackActions)
				.create();
			return this.trackDialog;
		}
		return super.onCreateDialog(id);
	}
	
	
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		if (id == 2)
		{
			final String[] info = trackInfo();
			final StringBuilder text = new StringBuilder();
			for (int i = 1; i < info.length; i++)
			{
				if (info[i] != null && info[i].length() > 0)
				{
					text.append(text.length() > 0 ? "\n" : "").append(info[i]);
				}
			}
			dialog.setTitle(info[0]);
			((AlertDialog) dialog).setIcon(this.trackCover);
			((AlertDialog) dialog).setMessage(text);
		}
	}
	
	
	
	private final DialogInterface.OnClickListener trackActions = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(final DialogInterface dialog, final int which)
		{
			final AudioCacheService service = AudioActivity.this.cache;
			final AudioItem item = AudioActivity.this.selectedTrack;
			if (service != null && item != null)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					service.download(item.getUrl(), false, true);
				}
				else if (which == DialogInterface.BUTTON_NEGATIVE)
				{
					service.deleteCache(item.getUrl());
				}
				else
				{
					service.cancelDownload(item.getUrl());
				}
			}
		}
	};
	
	
	
	/** Plays a downloaded track's local file. */
	void play(final String path)
	{
		if (this.player != null)
		{
			this.player.release();
		}
		this.player = new MediaPlayer();
		try
		{
			this.player.setDataSource(path);
			this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(final MediaPlayer mp)
				{
					mp.start();
				}
			});
			this.player.prepareAsync();
		}
		catch (final IOException e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			AudioActivity.this.cache = ((ServiceBinder<AudioCacheService>) binder).getService();
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			AudioActivity.this.cache = null;
		}
	};
	
	
	
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (AudioActivity.this.broadcastLoaded.equals(action) || AudioActivity.this.broadcastExpanded.equals(action))
			{
				showPlaylist();
			}
			else if (AudioActivity.this.broadcastNotLoaded.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.Prisanix.SheikhNabilAlAwadi.AudioCache.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(AudioActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}
			else if (intent.getBooleanExtra("com.Prisanix.SheikhNabilAlAwadi.extra.AUTOPLAY", false))
			{
				// DOWNLOADED or ALREADY_IN_CACHE of a track that was asked to play.
				play(intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.extra.TO_PATH"));
			}
		}
	};
}
