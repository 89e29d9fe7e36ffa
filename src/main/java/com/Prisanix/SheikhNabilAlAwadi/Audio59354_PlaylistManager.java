package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio59354_PlaylistManager extends IntentService
{
	/**
	 * Set just before each LOADED and EXPANDED broadcast so receivers can read it via
	 * getCurrentPlaylist. The broadcasts themselves carry only a filename or id.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent and read on the
	 * main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so every later LOAD or EXPAND handled by this same instance also
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	
	public Audio59354_PlaylistManager()
	{
		super("Audio59354_PlaylistManager");
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	
	@Override
	public void onCreate()
	{
		//	<editor-fold>
		super.onCreate();
		// The service is being created
		//	</editor-fold>
	}
	
	
	
	/**
	 * A loader that is saving is left running while status is SAVING, so a save in progress is not
	 * cut short.
	 */
	@Override
	public void onDestroy()
	{
		//	<editor-fold>
		// The service is no longer used and is being destroyed
		
		// only cancel the loader if not saving
		if (this.status != PlaylistStatus.SAVING
			&& this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
		{
			// Then cancel it
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// if we have attempted to expand
		if (this.expander != null && (this.expander.isStarted() || this.expander.isExpanding()))
		{
			// Then cancel it
			this.expander.cancel();
		}
		
		super.onDestroy();
		//	</editor-fold>
	}
	
	
	
	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL reach a LOAD or EXPAND
	 * that is already running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		//	<editor-fold>
		// The service is starting, due to a call to startService()
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio59354_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				
				// if we have attempted to load
				if (this.loader != null)
				{
					// Then cancel it
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// if we have attempted to expand
				if (this.expander != null)
				{
					// Then cancel it
					this.expander.cancel();
				}
				
				// onDestroy then follows and cancels the loader and expander again, except during
				// a save.
				stopSelf();
			}
		}
		
		// CANCEL is still queued here and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
		//	</editor-fold>
	}
	
	
	
	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 *               This may be null if the service is being restarted after its process has gone
	 *               away; see
	 *               {@link android.app.Service#onStartCommand}
	 *               for details.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		//	<editor-fold>
		if (intent != null)
		{
			final String action = intent.getAction();
			
			//	<editor-fold desc="ACTION_LOAD">
			if (Audio59354_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Saved before any work starts so isLoadingOrExpanding reports true during the
				// load.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio59354_PlaylistManager.EXTRA_FILENAME);
				// With no extra, a playlist older than one day counts as stale.
				final long maxAgeMillis = intent.getLongExtra(Audio59354_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						Audio59354_PlaylistManager.LIFE_DAY);
				
				// A missing or empty filename fails at once. An empty name still goes into the
				// error broadcast; null is left out.
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					final Playlist p = this.loadPlaylist(filename, maxAgeMillis);
					// if we were cancelled
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else
					{
						// p is null when the file was stale, not found, unreadable or cancelled.
						// The not-loaded broadcast carries the status so receivers can tell these
						// apart.
						if (p != null)
						{
							this.broadcastLoaded(p, filename);
						}
						else
						{
							this.broadcastNotLoaded(filename); 
						}
					}
				}
			}
			//	</editor-fold desc="ACTION_LOAD">
			//	<editor-fold desc="ACTION_EXPAND">
			else if (Audio59354_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist last loaded or expanded, not on a file.
				final Playlist p = Audio59354_PlaylistManager.currentPlaylist;
				
				if (p == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else 
				{
					final String playlistId = p.getId();
					// Callers must pass all four ids. A missing one stays 0, and getStringArray(0)
					// throws Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(Audio59354_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(Audio59354_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(Audio59354_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResID = intent.getIntExtra(Audio59354_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio59354_PlaylistManager.EXTRA_FILENAME);
					// Only an empty string turns saving off. A null filename still tries to save,
					// which ends in ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(Audio59354_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					
					final Playlist playlist;
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, p.getId());
						
						return;
					}
					else
					{
						final Resources resources = getResources();
						if (resources == null)
						{
							playlist = null;
						}
						else
						{
							this.expander = new Playlist.PlaylistExpander(p.getId(), p.getTitle());
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] types = resources.getStringArray(typesResID);
								
							// Copies the source playlist's fields and tracks, then adds the
							// tracks built from the four resource arrays.
							playlist = this.expander.setDescription(p.getDescription())
								.setAuthor(p.getAuthor())
								.setTracks(p.getTracks())
								.setCreated(p.getCreated())
								.addTracks(files, titles, descriptions, types)
								.build();
						}
					}
					
					// A cancel during build takes precedence over a non-null result.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else 
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						this.broadcastExpanded(playlist);
						
						// The save starts only after EXPANDED is broadcast. Status then moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							this.savePlaylist(playlist, filename);
						}
					}
				} 
			}
			//	</editor-fold desc="ACTION_EXPAND">
			//	<editor-fold desc="ACTION_SAVE">
			else if (Audio59354_PlaylistManager.ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				
				final Playlist p = Audio59354_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Audio59354_PlaylistManager.EXTRA_FILENAME);
				
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				this.savePlaylist(p, filename);
			}
			//	</editor-fold desc="ACTION_SAVE">
			//	<editor-fold desc="ACTION_CANCEL">
			else if (Audio59354_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
			//	</editor-fold desc="ACTION_CANCEL">
		}
		//	</editor-fold>
	}
	
	
	
	/**
	 * Returns a playlist only when the status ends as FRESH. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		//	<editor-fold>
		Playlist result = null;
		
		// instantiate the playlist loader
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			// FileNotFoundException must be caught before IOException because it is a subclass.
			try
			{
				// get the current time using System.currentTimeMillis()
				final long now = System.currentTimeMillis();
				
				// load from the file specified by filename
				this.loader.load(this, filename);
				if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// if the loader was cancelled or failed
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					// do nothing
				}
				else 
				{
					// if the difference between now and the playlist's last modified time is older than the max age allowed
					final long ageMillis = (now - this.loader.lastModified);
					// A max age of zero or less disables the check. A negative age, meaning a
					// modification time after now, counts as stale. With the default 86,400,000
					// ms, a file modified 25 hours ago (90,000,000 ms) is STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						// set a status of stale
						this.setStatus(PlaylistStatus.STALE);
					}
					else 
					{
						// otherwise, construct the playlist object from the loader
						result = this.loader.createPlaylist(this);
						
						// set a status of fresh
						this.setStatus(PlaylistStatus.FRESH);
					}  
				}
			}
			catch (final FileNotFoundException e)
			{
				//		<editor-fold>
				this.setStatus(PlaylistStatus.NOT_FOUND);
				//		</editor-fold>
			}
			catch (final IOException e)
			{
				//		<editor-fold>
				// set a status of loading error
				e.printStackTrace();
				
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			   	//		</editor-fold>
			}
		
		}
		return result;
		//	</editor-fold>
	}
	
	
	
	/**
	 * Save the playlist to the given file and broadcast the result.
	 *
	 * @param p
	 *        the playlist to save
	 */
	private void savePlaylist(final Playlist p, final String filename)
	{
		//	<editor-fold>
		if (p != null && filename != null && !"".equals(filename))
		{
			// Set again for the save-after-expand path, so onDestroy will not cancel this loader.
			this.setStatus(PlaylistStatus.SAVING);
			
			// instantiate the playlist loader initialized with the playlist
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader == null)
			{
				return;
			}
			else 
			{
				// Success returns here. Every other path falls through to the error report below.
				try
				{
					// save the playlist to the specified filename
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSuccessfullySaved(filename);
					return;
				}
				catch (final IOException e)
				{
					//		<editor-fold>
					e.printStackTrace();
					//		</editor-fold>
				}
			}
		}
		
		// Reached when p is null, filename is null or empty, or save throws.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
		//	</editor-fold>
	}
	
	
	
	/**
	 * Action and broadcast names contain "Audio59354." but the extra names do not. Receivers must
	 * use these constants, not rebuilt strings.
	 */
	public static final String ACTION_EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager.action.LOAD";
	
	public static final String EXTRA_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds PlaylistStatus.name(), not the enum itself.
	 */
	public static final String EXTRA_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager.broadcast.ERROR";
	
	
	
	/**
	 * commit writes synchronously, so getStatus in any component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus s)
	{
		//	<editor-fold>
		this.status = s;
		final SharedPreferences sp = this
			.getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
		//	</editor-fold>
	}
	
	
	
	/**
	 * Returns UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper c)
	{
		//	<editor-fold>
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = c
			.getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio59354.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if a stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
		//	</editor-fold>
	}
	
	
	
	static boolean isExpanding(final ContextWrapper c)
	{
		//	<editor-fold>
		return Audio59354_PlaylistManager.getStatus(c) == PlaylistStatus.EXPANDING;
		//	</editor-fold>
	}
	
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper c)
	{
		//	<editor-fold>
		final PlaylistStatus status = Audio59354_PlaylistManager.getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		//	</editor-fold>
	}
	
	
	
	static boolean isSavingOrExpanding(final ContextWrapper c)
	{
		//	<editor-fold>
		final PlaylistStatus status = Audio59354_PlaylistManager.getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		//	</editor-fold>
	}
	
	
	
	private void broadcastNotLoaded(final String fileName)
	{
		//	<editor-fold>
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio59354_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio59354_PlaylistManager.EXTRA_STATUS, this.status.name());
		broadcast.putExtra(Audio59354_PlaylistManager.EXTRA_FILENAME, fileName);
		
		this.sendBroadcast(broadcast);
		//	</editor-fold>
	}
	
	
	
	private void broadcastLoaded(final Playlist p, final String fileName)
	{
		//	<editor-fold>
		if (p != null)
		{
			final Intent broadcast = new Intent();
			broadcast.setAction(Audio59354_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			Audio59354_PlaylistManager.currentPlaylist = p;
			broadcast.putExtra(Audio59354_PlaylistManager.EXTRA_FILENAME, fileName);
			
			this.sendBroadcast(broadcast);
		}
		//	</editor-fold>
	}
	
	
	
	private void broadcastSuccessfullySaved(final String filename)
	{
		//	<editor-fold>
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio59354_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio59354_PlaylistManager.EXTRA_FILENAME, filename);
		
		this.sendBroadcast(broadcast);
		//	</editor-fold>
	}
	
	
	
	private void broadcastExpanded(final Playlist p)
	{
		//	<editor-fold>
		if (p != null)
		{
			final Intent broadcast = new Intent();
			broadcast.setAction(Audio59354_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			Audio59354_PlaylistManager.currentPlaylist = p;
			broadcast.putExtra(Audio59354_PlaylistManager.EXTRA_PLAYLIST_ID, p.getId());
			
			this.sendBroadcast(broadcast);
		}
		//	</editor-fold>
	}
	
	
	
	private void broadcastError(final String filename, final String playlistId)
	{
		//	<editor-fold>
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio59354_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read when the broadcast is sent, so callers set the status first.
		broadcast.putExtra(Audio59354_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcast.putExtra(Audio59354_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra(Audio59354_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.sendBroadcast(broadcast);
		//	</editor-fold>
	}
	
	
	
	/**
	 * Equals 1000 × 60 × 60 × 24 = 86,400,000 ms. The long literal keeps the product in long
	 * arithmetic.
	 */
	private static final long LIFE_DAY = 1000L * 60 * 60 * 24;
}
