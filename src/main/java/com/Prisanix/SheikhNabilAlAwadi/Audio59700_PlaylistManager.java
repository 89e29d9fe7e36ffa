/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both by broadcast and by a status string kept in private
 * SharedPreferences. onStartCommand handles CANCEL at once on the main thread by flagging the
 * shared loader and expander, so that work already running on the worker thread sees it;
 * onHandleIntent then dispatches LOAD, EXPAND and SAVE. Results reach clients through the static
 * currentPlaylist field, while broadcasts carry only a file name or playlist id. EXPAND and SAVE
 * act on whatever currentPlaylist holds, so they need an earlier LOAD or a setCurrentPlaylist
 * call.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads, expands and saves Playlist objects on the IntentService worker thread.
 */
public class Audio59700_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile; setStatus also mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load or save and touched from the main thread by onStartCommand and
	 * onDestroy while the worker uses it, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared in this class, so later LOAD and EXPAND requests in the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Input to EXPAND and SAVE, and the output of LOAD and EXPAND; receivers of the loaded and
	 * expanded broadcasts fetch the playlist from here.
	 */
	private static Playlist currentPlaylist;
	
	
	
	
	public Audio59700_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio59700_PlaylistManager");
	}

	
	
	
	/**
	 * Lets a client supply a playlist to expand or save without loading it from a file first.
	 */
	static void setCurrentPlaylist(Playlist myPlaylist)
	{
		currentPlaylist = myPlaylist;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so an interrupted save is not marked cancelled;
		// an active expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if ((loader.isLoading()) || (loader.isSaving()))
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if ((expander.isStarted()) || (expander.isExpanding()))
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Handles the CANCEL action right away, before queued intents reach onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int myFlags, int myStartId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// Handled here because onHandleIntent would see this intent only after the current job
			// finished, too late to stop it.
			if ("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelRequested = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// CANCEL also passes through here, so it is queued as well and later reaches
		// onHandleIntent, which ignores it.
		return(super.onStartCommand(intent, myFlags, myStartId));
	}
	
	
	
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent != null)
		{
			final String action = workIntent.getAction();

			if ("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = workIntent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeMs = workIntent.getLongExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
																	86400000L);
				Playlist myPlaylist = null;
				
				// A null or empty file name skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && (!("".equals(filename))))
				{
					myPlaylist = loadPlaylist(filename, maxAgeMs);
					
					// At this point the expander can only be one left from an earlier EXPAND, so a
					// cancelled expansion also makes this load report CANCELLED_LOADING.
					if ((cancelRequested) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (myPlaylist != null)
						{
							if (myPlaylist != null)
							{
								// The playlist itself is handed over through the static field;
								// the broadcast only carries the file name.
								Intent notifyIntent = new Intent();

								notifyIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before sendBroadcast so that a receiver calling
								// getCurrentPlaylist finds the new playlist.
								currentPlaylist = myPlaylist;
								
								notifyIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
								
								this.sendBroadcast(notifyIntent);
							}
						}
						else
						{
							Intent notifyIntent = new Intent();
							
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							notifyIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status tells the receiver why the playlist was not loaded.
							notifyIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
							notifyIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
							
							this.sendBroadcast(notifyIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist myPlaylist = currentPlaylist;
				
				if (myPlaylist != null)
				{
					Playlist newPlaylist = null;
					
					String myPlaylistId = myPlaylist.getId();
					
					final int filesResId = workIntent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = workIntent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = workIntent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = workIntent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = workIntent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;


					// A null file name passes this test, so with SAVE_AFTER_EXPANDING set,
					// savePlaylist rejects it and an ERROR_SAVING broadcast follows the EXPANDED
					// one.
					if (!("".equals(filename)))
					{
						saveAfterExpanding = workIntent.getBooleanExtra(
																	"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
																	false);
					}
					

					// Returns before the expander is built, leaving currentPlaylist unchanged.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, myPlaylist.getId());
						return;
					}
					else
					{
						if (myPlaylist != null)
						{
							Resources resources = this.getResources();

							if (resources != null)
							{
								// Kept in the field rather than a local so that CANCEL can reach
								// it while addTracks and build run.
								expander = new Playlist.PlaylistExpander(myPlaylist.getId(), myPlaylist.getTitle());

								if (expander != null)
								{
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);

									String[] typesArray = resources.getStringArray( typesResId);

									// The new playlist keeps the current one's id, title,
									// description, author, creation time and tracks, and adds
									// tracks taken from the four parallel resource arrays.
									newPlaylist = expander.setDescription(myPlaylist.getDescription()).
													setAuthor(myPlaylist.getAuthor()).
													setCreated(myPlaylist.getCreated()).
													setTracks(myPlaylist.getTracks()).
													addTracks(filesArray, titlesArray, descriptionsArray,
																				typesArray).
													build();
								}
							}
						}
					}
					
					// A cancelled expander takes precedence even if build returned a playlist,
					// which is then discarded.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, myPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null)
						{
							Intent notifyIntent = new Intent();

							notifyIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = newPlaylist;
							
							// This time only the playlist ID is sent; the client can fetch the
							// playlist itself from getCurrentPlaylist().
							notifyIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID",
																					newPlaylist.getId());
							
							this.sendBroadcast(notifyIntent);
						}
						
						// If the caller asked to save the playlist after expanding it,
						// then we write out the file.
						if (saveAfterExpanding)
						{
							 // Runs after the EXPANDED broadcast, so the status moves EXPANDED,
							 // SAVING, then SAVED or ERROR_SAVING.
							 savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, myPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				 // A null currentPlaylist or a missing file name ends in ERROR_SAVING.
				 savePlaylist(currentPlaylist,
						workIntent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here; onStartCommand() handles CANCEL.
			}
		}
	}
	

	/**
	 * Reads the playlist file; returns null if it was cancelled, failed, is missing or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist myPlaylist = null;
		
		// Stored in the field so CANCEL can set its state while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when this request started.
				final long timestamp = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// Returning null here leaves the status for the caller to broadcast.
				if ((loader.isCancelled()) || (loader.hasFailed()))
				{
					return(null);
				}
				
				// If maxAgeMs is <= 0, we do not check whether the playlist on disk is stale,
				// and process it simply because it exists.
				//
				final long ageMillis = timestamp - loader.lastModified;

				if ((maxAgeMs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMs)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// The playlist is built only from a fresh file; a stale one returns null with
					// STALE as the status.
					myPlaylist = loader.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException fne)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(myPlaylist);
	}
	
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && (!("".equals(filename))))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saving also goes through the loader field, and onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				{
					Intent notifyIntent = new Intent();

					notifyIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);

					this.sendBroadcast(notifyIntent);
				}
				
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty file name, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	/**
	 * Sets the field and persists the name with commit(), which writes synchronously, so getStatus
	 * from any context sees the new value before the broadcast that follows goes out.
	 */
	private void setStatus(PlaylistStatus myStatus)
	{
		status = myStatus;
		
		SharedPreferences settings = this.getSharedPreferences(
															"com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager", MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor preferencesEditor = settings.edit();

			if (preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", myStatus.name());
				preferencesEditor.commit();
			}
		}
	}
	
	
	/**
	 * Within this class only setStatus writes STATUS, using name(), so valueOf maps it back; with
	 * no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		
		status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = contextWrapper.getSharedPreferences(
																"com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager", MODE_PRIVATE);
		
		if (settings != null)
		{
			final boolean contains = settings.contains("STATUS");
			
			if (contains)
			{
				status = PlaylistStatus.valueOf(
												settings.getString("STATUS",
														PlaylistStatus.UNKNOWN.name()));

			}
		}
		
		return(status);
	}
	
	
	/**
	 * Like the two helpers below, this reads the persisted status rather than the field, so it
	 * reports the last state written, which stays as it was after the service stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus myStatus = getStatus(contextWrapper);
		
		if (myStatus == PlaylistStatus.EXPANDING)
		{
			return(true);
		}
		
		return(false);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus myStatus = getStatus(contextWrapper);
		
		if ((myStatus == PlaylistStatus.LOADING) || (myStatus == PlaylistStatus.EXPANDING))
		{
			return(true);
		}
		
		return(false);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus myStatus = getStatus(contextWrapper);
		
		if ((myStatus == PlaylistStatus.SAVING) || (myStatus == PlaylistStatus.EXPANDING))
		{
			return(true);
		}
	
		return(false);
	}
	
	
	/**
	 * Carries the current status; the file name and playlist id extras are added only when
	 * non-null, so receivers must expect either to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent notifyIntent = new Intent();

		notifyIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59700.PlaylistManager.broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		notifyIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			notifyIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			notifyIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.sendBroadcast(notifyIntent);
	}
	
}
