/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome by broadcast using the BROADCAST_ actions and EXTRA_ keys
 * declared below. A loaded or expanded playlist is kept in the static currentPlaylist, which a
 * later expand or save reads. Expand and save therefore need a prior successful load or a
 * setCurrentPlaylist call. Every status change is also written to private SharedPreferences, and
 * the static getStatus and is… helpers read it from there for other components. Cancel requests
 * skip the queue in onStartCommand and flag the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous load, expand and
 * save requests in a service on a separate handler thread.
 */
public class Audio59867_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Shared by every instance and the package; onHandleIntent replaces it only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread changes it;
	 * the persisted copy is what other components see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel request and read by the worker; once true it stays true
	 * for this instance, so any later load or expand it handles is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio59867_PlaylistManager() {
		super("Audio59867_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish: the loader is marked cancelled only when the status is
		// not SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander, unlike the loader, is cancelled whatever the status.
		if (expander != null && (expander.isExpanding() || expander.isStarted()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Handles a cancel request at once, outside the worker queue: sets a flag
	 * that the running task checks and cancels the current loader and
	 * expander.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Stopping leads to onDestroy, which cancels the expander again and also the
				// loader unless a save is running.
				stopSelf();
			}
		}
		
		// The cancel intent still goes on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads, expands or saves a playlist and reports the result by broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = ""; //$NON-NLS-1$
			Intent broadcastIntent = null;
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// LOADING is stored before the filename check, so other components see loading
				// begin even when the request then fails at once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation from any source wins over the load result, even when a playlist
					// was built.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH, as set by loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the shared playlist; null means nothing was loaded yet
				// and ends in ERROR_EXPANDING with neither a filename nor an ID.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					// Captured before building so the error broadcasts below can still name the
					// playlist.
					final String playlistID = unexpandedPlaylist.getId();

					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameAfterExpand = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string; a missing
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filenameAfterExpand) //$NON-NLS-1$
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// Only a flag set before this point is seen here; a cancel that arrives during
					// the build reaches the expander and is caught after it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					} else {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getTitle());
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResID);
								final String[] titles = resources
										.getStringArray(titlesResID);
								final String[] descriptions = resources
										.getStringArray(descriptionsResID);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResID);

								// The new playlist copies description, creation time, author and
								// existing tracks from the old one, then adds the tracks named by
								// the four resource arrays.
								playlist = expander.setDescription(
										unexpandedPlaylist.getDescription())
										.setCreated(unexpandedPlaylist.getCreated())
										.setAuthor(unexpandedPlaylist.getAuthor())
										.setTracks(
												unexpandedPlaylist.getTracks())
										.addTracks(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}
					
					// Checked before the result, so a cancelled build is reported as cancelled
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
						sendBroadcast(broadcastIntent);

						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpand)
							savePlaylist(playlist, filenameAfterExpand);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; with no current playlist, savePlaylist broadcasts
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeds and the file is young enough; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the file's age does not include the time the load
				// itself takes.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAge = currentTime - loader.lastModified;
					// A maxAge of zero or less turns the age check off. With the default of one
					// day, a file modified two hours earlier gives a fileAge of 7200000, which is
					// within 86400000, so it is FRESH. A modification time later than currentTime
					// gives a negative age and counts as STALE.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a loader that wraps the playlist; replacing the field lets a cancel request
	 * mark this save's loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so a getStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences pref = getSharedPreferences(
				"com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager", MODE_PRIVATE); //$NON-NLS-1$
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name()); //$NON-NLS-1$
				editor.commit();
			}
		}		
	}
	
	/**
	 * Reads the stored status, so any component can call it without a service instance; gives
	 * UNKNOWN when nothing was stored, and a stored name that matches no constant makes valueOf
	 * throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(
				"com.Prisanix.SheikhNabilAlAwadi.Audio59867.PlaylistManager", MODE_PRIVATE); //$NON-NLS-1$
		if (pref != null && pref.contains("STATUS")) //$NON-NLS-1$
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
		return status;	
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each error carries the current status name so receivers can tell failure kinds apart;
	 * filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, final String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}
}
