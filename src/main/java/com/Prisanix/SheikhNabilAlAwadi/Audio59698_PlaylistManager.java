package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to handle loading, expanding and saving of playlists. The current
 * status is kept in the shared preferences so that other components can check it.
 */
public class Audio59698_PlaylistManager extends IntentService {
	/**
	 * The current playlist. There only ever will be one playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist the playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives any one service instance. Within this class it is
		// replaced only after a load or expand succeeds.
		currentPlaylist = playlist;
	}

	/**
	 * Get the current playlist.
	 * 
	 * @return the current Playlist, or null if none has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loads and saves playlists. Needed to allow cancellation of loading.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Handles the expansion process. Needed to allow cancellation of the
	 * expansion operation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * If the current discrete operation gets flagged for cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Create a new PlaylistManager.
	 */
	public Audio59698_PlaylistManager() {
		// The name labels the single worker thread; intents reach onHandleIntent one at a time, in
		// arrival order.
		super("Audio59698_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so destroying the service never
		// cancels a save.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// cancel a loader that is still running or pending
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isExpanding() || expander.isStarted()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread as each intent arrives, before it waits in the queue. That lets
	 * CANCEL act while an earlier LOAD or EXPAND is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancelling = false;

		if (intent != null) {
			final String action = intent.getAction();
			cancelling = "com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager.action.CANCEL".equals(action);

			// cancel immediately instead of waiting for onHandleIntent()
			if (cancelling) {
				// The flag is never reset in this class, so once set, every later LOAD or EXPAND
				// on this instance is reported as cancelled.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Requests a stop; onDestroy then cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}

		// Passing CANCEL to super still queues it, so it also reaches onHandleIntent, where it
		// matches no branch.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread. Each branch writes a status before broadcasting, so the STATUS
	 * extra and the stored preference agree.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// --- implementation of LOAD ---
			boolean loading = "com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager.action.LOAD".equals(action);
			if (loading) {
				writeStatus(PlaylistStatus.LOADING);

				// the filename of the locally cached playlist
				String fileName = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
				// the maximum age is optional and defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName != null && !("".equals(fileName))) {
					// The default max age is 86400000 ms = 24 h × 3600 s × 1000 ms. A value of 0
					// or less turns the age check off.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// check if the loader or expander have been cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation wins over a result: even a playlist that did load is
						// dropped and not made current.
						writeStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fileName, null);
					} else {
						// not cancelled
						if (playlist != null) {
							// broadcast that the playlist was loaded
							if (playlist != null) {
								// Status stays FRESH from loadPlaylist. The current playlist is
								// replaced before the broadcast, so receivers calling
								// getCurrentPlaylist() get the new one.
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// set the new loaded playlist as the current playlist
								setCurrentPlaylist(playlist);

								loadedIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(loadedIntent);
							}
						} else {
							// broadcast that the playlist could not be loaded
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS holds the reason left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);

					// broadcast that we failed, since there is no filename to load
					broadcastError(fileName, null);
				}
			} else {
				// --- implementation of EXPAND ---
				boolean expanding = "com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager.action.EXPAND".equals(action);
				if (expanding) {
					writeStatus(PlaylistStatus.EXPANDING);

					// get the playlist we will expand, set by the last successful load
					Playlist playlist = getCurrentPlaylist();

					// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist. Without
					// one it ends in ERROR_EXPANDING with no filename or ID.
					if (playlist != null) {
						// The ID is kept here because playlist may be set to null below, and the
						// error broadcasts still need it.
						String playlistID = playlist.getId();

						// If an extra is missing, its 0 default makes getStringArray throw
						// Resources.NotFoundException.
						int filesResID = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResID = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResID = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResID = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

						String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");

						// the filename will be "" if we should not save the playlist file after expanding
						boolean saveAfterExpanding = false;
						// A null filename also passes this test; savePlaylist then rejects it and
						// reports ERROR_SAVING.
						if (!("".equals(filename))) {
							saveAfterExpanding = intent.getBooleanExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}

						// begin expanding
						if (cancelled) {
							writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.getId());
							return;
						} else {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before it runs, so onStartCommand or
								// onDestroy can cancel it from the main thread.
								expander = new Playlist.PlaylistExpander(playlist.getId(), playlist.getTitle());
								if (expander != null) {
									String[] list_files = res.getStringArray(filesResID);
									String[] list_titles = res.getStringArray(titlesResID);
									String[] list_description = res.getStringArray(descriptionsResID);
									String[] list_track_type = res.getStringArray(trackTypesResID);

									// Entries, properties, attributes and extras carry over, and
									// the four resource arrays are added as tracks.
									playlist = expander.setTracks(playlist.getTracks())
											.setDescription(playlist.getDescription())
											.setAuthor(playlist.getAuthor())
											.setCreated(playlist.getCreated())
											.addTracks(list_files, list_titles, list_description, list_track_type)
											.build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
						// end expanding

						// check if cancelled, and broadcast result and write output if relevant
						if (expander != null && expander.isCancelled()) {
							writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistID);
						} else {// not cancelled
							if (playlist != null) {
								writeStatus(PlaylistStatus.EXPANDED);

								// send a broadcast that the playlist has been expanded
								if (playlist != null) {
									final Intent expandedIntent = new Intent();
									expandedIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// keep current playlist a reference to the one we just expanded
									setCurrentPlaylist(playlist);

									expandedIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
									sendBroadcast(expandedIntent);
								}

								// The save comes after the EXPANDED broadcast and moves the status
								// on to SAVING, then SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(playlist, filename);
								}
							} else {
								writeStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistID);
							}
						}
					} else {
						// there is no playlist to expand
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					// --- implementation of SAVE ---
					boolean saving = "com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager.action.SAVE".equals(action);
					if (saving) {
						writeStatus(PlaylistStatus.SAVING);

						// A null current playlist or a missing or empty filename ends in
						// ERROR_SAVING and an error broadcast.
						savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME"));
					} else {
						// --- implementation of CANCEL ---
						// NOTE CANCEL is handled in onStartCommand
					}
				}
			}
		}
	}

	/**
	 * Loads a playlist from local storage, as long as the stored copy is
	 * not older than the given maximum age.
	 *
	 * @param  filename   the file to load
	 * @param  maxAge     maximum age of the file in milliseconds; 0 or less
	 *                    means any age is accepted
	 * @return the parsed playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so CANCEL or onDestroy can cancel it while load() runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before load(), so time spent loading does not count toward the
				// file's age.
				final long time_now = System.currentTimeMillis();

				// NOTE the following line of code may throw an IOException if it fails; see below
				loader.load(this, filename);
				if (loader.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}

				// A cancelled or invalid load returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// validated, calculate age
					final long age_millisecs = time_now - loader.lastModified;

					// A negative age (a timestamp in the future) or one past maxAge is stale. For
					// example, maxAge 86400000 with a file 90000000 ms old gives STALE.
					if (maxAge > 0 && (age_millisecs < 0 || age_millisecs > maxAge)) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						// cached file still fresh. Parse it and return the playlist
						playlist = loader.createPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException must be caught before IOException, its superclass. A
				// missing file is reported as NOT_FOUND rather than as an error.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();

				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves a playlist to local storage
	 *
	 * @param playlist the playlist to save
	 * @param nameToSave the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String nameToSave) {
		// A null playlist, or a null or empty name, skips straight to ERROR_SAVING below.
		if (playlist != null && nameToSave != null && !"".equals(nameToSave)) {
			writeStatus(PlaylistStatus.SAVING);
			// Replaces the loader used for loading, so a later CANCEL or onDestroy targets this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);

			try {
				loader.save(this, nameToSave);
				writeStatus(PlaylistStatus.SAVED);

				// send a broadcast that we saved successfully
				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", nameToSave);
				sendBroadcast(savedIntent);
				// Returning skips the error status and broadcast below; only an IOException or bad
				// arguments reach them.
				return;
			} catch (IOException ioe) {
				// error saving
				ioe.printStackTrace();
			}
		}

		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(nameToSave, null);
	}

	/**
	 * Writes the given PlaylistStatus to the shared preferences, and applies
	 * that preference commit immediately (using the direct synchronous
	 * approach to applying the commit).
	 *
	 * @param status the new PlaylistStatus
	 */
	private void writeStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. It then reports this status even
		// if the preference write fails.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Read the status of the PlaylistManager from preferences.
	 *
	 * @param contextWrapper context for the preferences
	 * @return the last-known PlaylistManager status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN until some status has been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Reports if expanding is currently in progress, according to the
	 * last-known status.
	 *
	 * @param ctx     the context to use for obtaining shared preferences
	 * @return true if expanding is currently in progress, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Reflects the last stored status, not whether work is running. A process killed
		// mid-expand leaves EXPANDING stored.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the status of the playlist manager to determine whether loading or
	 * expanding is occurring.
	 *
	 * @param ctx the context to use for obtaining shared preferences
	 * @return true if loading or expanding is occuring, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus readStatus = readStatus(ctx);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the status to determine whether saving or expanding is occurring.
	 *
	 * @param ctx the context to use for obtaining shared preferences
	 * @return true if saving or expanding is occurring, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus readStatus = readStatus(ctx);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to broadcast an error with the current status of
	 * the operation.
	 *
	 * @param filename the filename to include, or null
	 * @param playlistID the playlist ID to include, or null
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent errIntent = new Intent();
		errIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59698.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is whatever was last written, so callers write the failure status before calling
		// this.
		errIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) errIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) errIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistID);

		sendBroadcast(errIntent);
	}
}
