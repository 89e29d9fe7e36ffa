package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run one at a time on a single worker thread in onHandleIntent. onStartCommand runs on
 * the main thread, so a CANCEL is seen while a load or expansion is still running.
 */
public class Audio59355_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service instance. The service stops once its queue is
	 * empty, and other classes read the playlist through getCurrentPlaylist.
	 */
	private static Playlist	currentPlaylist	= null;

	private volatile Playlist.PlaylistExpander	expandTask;
	private volatile Playlist.PlaylistLoader	loadTask;

	/**
	 * Written on the main thread and read on the worker thread. Once set, it stays true for this
	 * instance, so every later LOAD or EXPAND it handles reports cancellation.
	 */
	private volatile boolean					cancelled;
	/**
	 * Mirrors the value that setStatus stores in the preferences; the static helpers read only
	 * that stored copy.
	 */
	private volatile PlaylistStatus				status					= PlaylistStatus.UNKNOWN;

	/**
	 * Creates a PlaylistManager.
	 */
	public Audio59355_PlaylistManager() {
		super("Audio59355_PlaylistManager");
	}

	/**
	 * Sets the static currentPlaylist field to the specified Playlist.
	 * 
	 * @param playlist
	 *            The new current Playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the currently loaded Playlist, or null if no Playlist has been
	 * loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The Service is being destroyed. Cancel any loading or expansion.
	 */
	@Override
	public void onDestroy() {
		//
		// First, stop any loading or expanding.
		//
		if ((status != PlaylistStatus.SAVING) && (loadTask != null)
				&& (loadTask.isLoading() || loadTask.isSaving())) {
			// loadTask is also the saver, so it is left alone while SAVING to let a save finish.
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expandTask != null) && (expandTask.isExpanding() || expandTask.isStarted())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called when a Service has been started. A cancel request stops any
	 * running load or expansion and stops the Service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancellation is handled here because queued intents wait until the current one is
			// done; onHandleIntent ignores CANCEL.
			if ("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles a request to load, expand or save a Playlist.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filenameToLoad = intent
						.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(
						"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filenameToLoad != null) && !("".equals(filenameToLoad))) {
					final Playlist loadedPlaylist = loadPlaylist(
							filenameToLoad, maxAge);

					// Cancellation is checked after the load returns, so a playlist loaded as
					// CANCEL arrived is dropped and currentPlaylist stays unchanged.
					if (cancelled
							|| (loadTask != null && loadTask
									.isCancelled())
							|| (expandTask != null && expandTask
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameToLoad, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers of PLAYLIST_LOADED get
							// the new playlist from getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(
									"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",
									filenameToLoad);
							Audio59355_PlaylistManager.this
									.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist last set: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra(
								"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS",
								this.status.name());
						broadcastIntent.putExtra(
								"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filenameToLoad);
						Audio59355_PlaylistManager.this
								.sendBroadcast(broadcastIntent);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
				}
			} else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This local copy is what gets expanded, even if currentPlaylist is replaced in
				// the meantime.
				final Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist != null) {

					final String playlist_id_tried_to_expand = rawPlaylist.getId();
					// Callers must supply all four resource ids. A missing id defaults to 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(
							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra(
							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResId = intent.getIntExtra(
							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra(
							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filenameToSaveAs = intent
							.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent
							.getBooleanExtra(
									"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false)
							&& !("".equals(filenameToSaveAs));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null, rawPlaylist.getId());
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {

							expandTask = new Playlist.PlaylistExpander(
									rawPlaylist.getId(),
									rawPlaylist.getTitle());

							if (expandTask != null) {
								final String[] fileUrls = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titleResId);
								final String[] descriptions = resources
										.getStringArray(descriptionResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypeResId);

								// The track settings are copied from the raw playlist so the
								// expanded one keeps them.
								expandedPlaylist = expandTask
										.setDescription(rawPlaylist.getDescription())
										.setAuthor(rawPlaylist.getAuthor())
										.setCreated(rawPlaylist.getCreated())
										.setTracks(rawPlaylist.getTracks())
										.addTracks(fileUrls, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// A cancel during expansion wins over a playlist that was fully built.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null, playlist_id_tried_to_expand);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, for the same reason as after a load.
							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.getId());
							Audio59355_PlaylistManager.this
									.sendBroadcast(broadcastIntent);
						}

						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameToSaveAs);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
								null, playlist_id_tried_to_expand);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null, null);
				}
			} else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filenameToSaveAs = intent
						.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
				// currentPlaylist may be null; savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
						filenameToSaveAs);

			} else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads the playlist with the specified name.
	 * 
	 * @param playlistName
	 *            The name of the playlist to load
	 * @param maxAge
	 *            The maximum age in milliseconds of the saved playlist; zero
	 *            or less accepts any age
	 * @return A loaded playlist, or null if the playlist doesn't exist, is
	 *         stale or could not be read
	 */
	private Playlist loadPlaylist(String playlistName, long maxAge) {
		Playlist loadedPlaylist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Taken before the load, so time spent reading is not counted toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loadTask.load(this, playlistName);
				if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the loader is cancelled or fails without throwing, this returns null.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long delta = now - loadTask.lastModified;
					// Example: timestamp 1000 and now 86402000 give a delta of 86401000, which is
					// above 86400000, so STALE. A timestamp in the future counts as stale unless
					// maxAge is 0 or less.
					if (maxAge <= 0 || (delta >= 0 && delta <= maxAge)) {
						loadedPlaylist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Saves the specified playlist in the application's data directory.
	 * 
	 * @param playlistToSave
	 *            The Playlist to save
	 * @param playlistName
	 *            The name of the playlist to save. Required.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistName) {
		if (playlistToSave != null && playlistName != null
				&& !"".equals(playlistName)) {
			setStatus(PlaylistStatus.SAVING);
			// loadTask is replaced by the saver; onDestroy relies on the SAVING status to leave it
			// running.
			loadTask = new Playlist.PlaylistLoader(playlistToSave);
			try {
				loadTask.save(Audio59355_PlaylistManager.this, playlistName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",
						playlistName);
				Audio59355_PlaylistManager.this
						.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException; a successful save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistName, null);
	}

	/**
	 * Sets the current status of the PlaylistManager and stores it in the
	 * preferences.
	 * 
	 * @param newStatus
	 *            The new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value at once.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last-set playlist status from the preferences
	 * 
	 * @param cx
	 *            Current context
	 * @return Last set playlist status, or UNKNOWN if it cannot be read
	 */
	static PlaylistStatus readStatus(final ContextWrapper cx) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cx.getSharedPreferences(
				"com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null)
				&& (prefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			readStatus = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	/**
	 * Static method to check if the PlaylistManager is in an expanding state.
	 * 
	 * @param cx
	 *            Current context
	 * @return True if a Playlist is in the EXPANDING state, otherwise False
	 */
	static boolean isExpanding(final ContextWrapper cx) {
		final boolean isExpanding = (readStatus(cx) == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	/**
	 * Static method to check if the PlaylistManager is in a loading or
	 * expanding state.
	 * 
	 * @param cx
	 *            Current context
	 * @return True if a Playlist is in the LOADING or EXPANDING state, otherwise
	 *         False
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cx) {
		final PlaylistStatus readStatus = readStatus(cx);
		final boolean isWorking = ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING));
		return isWorking;
	}

	/**
	 * Static method to check if the PlaylistManager is in a saving or expanding
	 * state.
	 * 
	 * @param cx
	 *            Current context
	 * @return True if a Playlist is in the SAVING or EXPANDING state, otherwise
	 *         False
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cx) {
		final PlaylistStatus readStatus = readStatus(cx);
		final boolean isWorking = ((readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING));
		return isWorking;
	}

	/**
	 * A null argument leaves out its extra; STATUS is always sent with the current status.
	 */
	private void broadcastError(final String filenameTriedToLoad,
			final String playlist_id_tried_to_expand) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59355.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
		if (filenameTriedToLoad != null) {
			broadcastIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",
					filenameTriedToLoad);
		}
		if (playlist_id_tried_to_expand != null) {
			broadcastIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID",
					playlist_id_tried_to_expand);
		}
		Audio59355_PlaylistManager.this.sendBroadcast(broadcastIntent);
	}
}
