/*
 * An IntentService that loads, expands and saves one playlist for the app and reports each outcome
 * as a broadcast. Requests run one at a time on the service's worker thread in onHandleIntent, but
 * ACTION_CANCEL is acted on at once in onStartCommand on the main thread by flagging and
 * cancelling the current loader or expander. The static loadedPlaylist links the steps: a load
 * sets it, an expand reads and replaces it, and a save writes it, so a load or setLoadedPlaylist
 * must come first or expand and save end in errors. Every state change goes through setStatus,
 * which updates the field and SharedPreferences, and the static getStatus helpers read it back.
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
 * Loads, expands and saves the playlist in the background. <br/>
 * The results are sent as broadcasts and the current status is kept in SharedPreferences.
 */
public class Audio59876_PlaylistManager extends IntentService {

	/**
	 * Request actions dispatched by onHandleIntent; ACTION_CANCEL also reaches onHandleIntent but
	 * does nothing there.
	 */
	public static final String ACTION_LOAD = 							"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 							"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 							"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 							"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager.action.CANCEL";

	/**
	 * Keys for intent extras, used both in incoming requests and in outgoing broadcasts.
	 */
	public static final String FILENAME =								"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS =						"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING =					"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID =							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID =							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID =					"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID =						"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String STATUS =									"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID =							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions:
	public static final String BROADCAST_PLAYLIST_LOADED =				"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =			"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =				"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =			"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent for every failure and cancellation, always with STATUS and with FILENAME or PLAYLIST_ID
	 * only when known.
	 */
	public static final String BROADCAST_ERROR =						"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager.broadcast.ERROR";

	// SharedPreferences file and key for the status:
	private static final String PREFERENCES_FILE_NAME =				"com.Prisanix.SheikhNabilAlAwadi.Audio59876.PlaylistManager";
	private static final String STATUS_KEY =							"STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with callers through the
	 * getter and setter; only the worker thread writes it within this class.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Never reset, so once a cancel arrives every later load or expand handled by this same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it to report why a request
	 * ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sets the playlist kept in memory.
	 * 
	 * @param audiospls_playlist Playlist
	 */
	static void setLoadedPlaylist(Playlist audiospls_playlist) {
		loadedPlaylist = audiospls_playlist;
	}

	/**
	 * Returns the playlist kept in memory.
	 * 
	 * @see #setLoadedPlaylist(Playlist)
	 * @return Playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audio59876_PlaylistManager() {
		super("Audio59876_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving so that onDestroy does not cut a save short; an
		// active expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
			// cancel the loader task:
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isExpanding() || expandTask.isStarted())) {
			// cancel the expander task:
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handling cancel here matters because onHandleIntent handles intents in order, so a
			// cancel queued behind a long load would only arrive after it finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loadTask != null) {
					// cancel the loader task:
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					// cancel the expander task:
					expandTask.cancel();
				}
				stopSelf();
			}
		}

		// The superclass still queues every intent, including the cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param intent Intent
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);
				// If no age is given, 86400000 ms (24 hours) is the limit.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist audiospls_playlist = loadPlaylist(filename, maxAge);

					// Checked after loadPlaylist returns because a cancel can arrive on the main
					// thread while the load is running.
					if (cancelled ||
							(loadTask != null && loadTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (audiospls_playlist != null) {
						if (audiospls_playlist != null) {
							final Intent img = new Intent();
							img.setAction(BROADCAST_PLAYLIST_LOADED);
							img.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast is sent so that receivers calling
							// getLoadedPlaylist see the new playlist; the status stays FRESH.
							loadedPlaylist = audiospls_playlist;

							img.putExtra(FILENAME, filename);

							sendBroadcast(img);
						}
					} else {
						// broadcast playlist not-loaded message:
						final Intent img = new Intent();
						img.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						img.addCategory(Intent.CATEGORY_DEFAULT);

						// Status here is whatever loadPlaylist() left: STALE, NOT_FOUND,
						// ERROR_LOADING, or FRESH if createPlaylist() returned null.
						img.putExtra(STATUS, status.name());
						img.putExtra(FILENAME, filename);

						sendBroadcast(img);
					}
				} else {
					// Reached when FILENAME is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String errorPlaylistId = null;
				Playlist expandedPlaylist = null;
				String expandedPlaylistId = null;
				boolean saveExpandedPlaylist = false;
				int fileNamesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String expandPlaylistFileName = null;

				// Read once into a local so the whole expand works on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist audiospls_playlist = loadedPlaylist;
				if (audiospls_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					errorPlaylistId = audiospls_playlist.getId();

					// The four ids are passed to getStringArray without checks, so they must name
					// string-array resources.
					fileNamesResId = intent.getIntExtra(FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

					expandPlaylistFileName = intent.getStringExtra(FILENAME);

					// A null filename passes the empty-string test; with the flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					saveExpandedPlaylist =
							!"".equals(expandPlaylistFileName) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, audiospls_playlist.getId());
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder copies the metadata and existing tracks of the loaded
						// playlist, then appends the tracks read from the four arrays.
						expandTask = new Playlist.PlaylistExpander(audiospls_playlist.getId(), audiospls_playlist.getTitle());

						if (expandTask != null) {
							final String[] fileNames = resources.getStringArray(fileNamesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandedPlaylist =
								expandTask
								.setDescription(audiospls_playlist.getDescription())
								.setAuthor(audiospls_playlist.getAuthor())
								.setCreated(audiospls_playlist.getCreated())
								.setTracks(audiospls_playlist.getTracks())
								.addTracks(fileNames, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				// if cancelled, don't broadcast the expanded playlist:
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, errorPlaylistId);
					return;
				}

				// Reached without a cancel but with no result when getResources returned null or
				// build produced nothing.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null) {
						expandedPlaylistId = expandedPlaylist.getId();
						
						// broadcast playlist expanded message:
						final Intent img = new Intent();
						img.setAction(BROADCAST_PLAYLIST_EXPANDED);
						img.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the loaded one before the broadcast, so
						// later saves write the expanded version.
						loadedPlaylist = expandedPlaylist;

						img.putExtra(PLAYLIST_ID, expandedPlaylistId);

						sendBroadcast(img);
					}
					// Saving follows the EXPANDED broadcast, so the status moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, expandPlaylistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, errorPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(FILENAME);

				// Saves whatever loadedPlaylist holds now; a null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist audiospls_playlist = null;

		// A new loader per request, kept in the field so that cancel and onDestroy can reach it.
		loadTask = new Playlist.PlaylistLoader();

		try {
			// The time is taken before loading so the load's own duration is not counted in the
			// file's age.
			final long nowMillis = System.currentTimeMillis();
			loadTask.load(this, filename);
			if (loadTask.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled load leaves the status at LOADING here; onHandleIntent then sets
			// CANCELLED_LOADING.
			if (loadTask.isCancelled() ||
				loadTask.hasFailed()) {
				return audiospls_playlist;
			}

			// check if the loaded playlist isn't fresh (older than maxAge):
			final long age = nowMillis - loadTask.lastModified;
			// A negative age means the file's timestamp lies in the future, which also counts as
			// stale. Example: maxAge 86400000 and a file 25 h old give age 90000000 > maxAge, so
			// STALE, no playlist is created, and null is returned.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Reached when maxAge is 0 or less, which turns the age check off, or when the age
				// lies between 0 and maxAge.
				audiospls_playlist = loadTask.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException fnfe) {
			// Must be caught before IOException, its superclass, to tell a missing file apart from
			// other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return audiospls_playlist;
	}

	private void savePlaylist(final Playlist audiospls_playlist, final String filename) {
		if (audiospls_playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// The save replaces loadTask, so onDestroy sees this loader while the status is SAVING and
		// does not cancel it.
		loadTask = new Playlist.PlaylistLoader(audiospls_playlist);

		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// broadcast playlist saved message:
			final Intent img = new Intent();
			img.setAction(BROADCAST_PLAYLIST_SAVED);
			img.addCategory(Intent.CATEGORY_DEFAULT);

			img.putExtra(FILENAME, filename);

			sendBroadcast(img);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus pls) {
		// Each call overwrites the previous status; only the latest state is kept in memory and in
		// preferences.
		status = pls;
		// The in-memory status is set first, then persisted with commit(),
		// which writes synchronously so getStatus() in other components sees it at once.
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, pls.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status.
	 * @param context ContextWrapper
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus audiospls_playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			audiospls_playlistStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return audiospls_playlistStatus;
	}

	/**
	 * A shortcut to getting the status and checking it then.
	 * @see #getStatus(ContextWrapper)
	 * @param context ContextWrapper
	 * @return true if EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads from preferences, so other components can check progress without a reference to
		// the service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A shortcut to getting the status and checking it then.
	 * @see #getStatus(ContextWrapper)
	 * @param context ContextWrapper
	 * @return true if LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus audiospls_playlistStatus = getStatus(context);
		return
				audiospls_playlistStatus == PlaylistStatus.LOADING || 
				audiospls_playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A shortcut to getting the status and checking it then.
	 * @see #getStatus(ContextWrapper)
	 * @param context ContextWrapper
	 * @return true if SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus audiospls_playlistStatus = getStatus(context);
		return
				audiospls_playlistStatus == PlaylistStatus.SAVING || 
				audiospls_playlistStatus == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(final String filename, final String playlistId) {
		// broadcast error message:
		final Intent img = new Intent();
		img.setAction(BROADCAST_ERROR);
		img.addCategory(Intent.CATEGORY_DEFAULT);

		// The status current at the time of the error tells receivers which step failed, for
		// example ERROR_SAVING or CANCELLED_EXPANDING.
		img.putExtra(STATUS, status.name());
		if (filename != null) {
			img.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			img.putExtra(PLAYLIST_ID, playlistId);
		}

		sendBroadcast(img);
	}
}
