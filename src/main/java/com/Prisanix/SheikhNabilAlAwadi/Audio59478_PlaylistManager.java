/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. A status value is kept in a field and also
 * written to SharedPreferences under PREF_KEY, so other components can read it through the static
 * getStatus helpers. The last loaded or expanded playlist is held in a static field, and later
 * requests read it from there. An expand or save request therefore needs a playlist that was
 * loaded or set first. Cancel requests are caught in onStartCommand on the main thread and set
 * flags on the loader and expander that the worker thread checks.
 */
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
 * An {@link IntentService} subclass for loading Playlists from storage, expanding Playlists
 * and saving them. The service reports on its progress via broadcast messages 
 * {@link com.Prisanix.SheikhNabilAlAwadi.Audio59478_PlaylistManager#ACTION_BROADCAST_PLAYLIST_LOADED}, 
 * {@link com.Prisanix.SheikhNabilAlAwadi.Audio59478_PlaylistManager#ACTION_BROADCAST_PLAYLIST_EXPANDED}, and
 * {@link com.Prisanix.SheikhNabilAlAwadi.Audio59478_PlaylistManager#ACTION_BROADCAST_PLAYLIST_SAVED}.
 *
 * <p>
 * Status of the service is maintained by a {@link android.content.SharedPreferences} entry.
 * </p>
 * 
 */
public class Audio59478_PlaylistManager extends IntentService {
	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the playlist outlives any one service instance; successful load and expand
	 * requests replace it.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Keeps the in-memory status, which broadcastError sends, in step with the stored copy that
	 * the static helpers read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences  prefs = getSharedPreferences(PREF_KEY
				, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e !=null) {
				e.putString("STATUS", newStatus.name());
				// use commit() rather than apply so that the value is written 
				// to persistent storage before continuing
				e.commit();

				}

			}
	
		}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet; otherwise parses the enum name that
	 * setStatus wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_KEY
				,MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return status;
		}
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
		}
	/**
	 * EXPANDING counts as busy here and in isSavingOrExpanding, because an expand request can end
	 * by saving.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
			);
		}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING)
			);
		}



	// Actions and broadcasts from this service 
		private static final String ACTION_BASE = "com.Prisanix.SheikhNabilAlAwadi.Audio59478.PlaylistManager.action";
			// Load a playlist from storage.
			private static final String ACTION_LOAD = ACTION_BASE + ".LOAD";
			// Expand the current playlist into fully formed tracks
			private static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";
			// Save the current playlist to storage.  
			private static final String ACTION_SAVE = ACTION_BASE + ".SAVE";
			/**
			 * Handled in onStartCommand, so it takes effect at once rather than waiting behind
			 * queued work.
			 */
			private static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";
	/**
	 * Name of the SharedPreferences file that holds the "STATUS" entry.
	 */
	public static final String PREF_KEY = "com.Prisanix.SheikhNabilAlAwadi.Audio59478.PlaylistManager";

	public static final String EXTRA_BASE = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra";
		// The filename of the playlist.
		private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
			// How old can the file be before it is considered to be stale, in milliseconds.
			private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
		// Resource ids of the string arrays used to expand the playlist
		private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
		/**
		 * Boolean extra; it is honoured only when the expand request also gives a filename that is
		 * not empty.
		 */
		private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
		// The identifier of the playlist
		public static final String EXTRA_BROADCAST_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
		/**
		 * Carries the status enum name in the error and not-loaded broadcasts.
		 */
		public static final String EXTRA_BROADCAST_STATUS = EXTRA_BASE + ".STATUS";
	public static final String BROADCAST_BASE = "com.Prisanix.SheikhNabilAlAwadi.Audio59478.PlaylistManager.broadcast";
		public static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
		public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
		public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
		public static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
		public static final String ACTION_BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
		
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; nothing in this class clears it, so it affects every later request
	 * that this instance handles.
	 */
	private volatile boolean cancelled;
	
	
	
	public Audio59478_PlaylistManager() {
		super("Audio59478_PlaylistManager");
		}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    @Override
    public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled; otherwise a loader that is loading or saving is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
			}
        super.onDestroy();
    }
    
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		// Runs before the intent is queued, so a cancel reaches the loader and expander while an
		// earlier request is still working; the cancel intent is still passed to super, and
		// onHandleIntent ignores it.
		if (intent != null && ((action = intent.getAction()) != null)) {
			if  (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				if (expander != null) {
					expander.cancel();
					}
				this.stopSelf();
				}
			}
		return super.onStartCommand(intent,flags,startId);
		}
    
	/**
	 * Handles the load, expand and save actions. Results are reported by broadcasts,
	 * and errors by {@link com.Prisanix.SheikhNabilAlAwadi.Audio59478_PlaylistManager#ACTION_BROADCAST_ERROR}.
	 * 
	 * @param intent An Intent specifying the action and the parameters for this particular service call.
	 */
    
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			boolean save;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to 24 hours
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any cancellation flag seen after loading turns the result into
					// CANCELLED_LOADING plus an error broadcast, even if a playlist was read.
					if (!(this.cancelled) && !(loader != null && loader.isCancelled())
							&& !(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent outIntent = new Intent();
								outIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);

								Audio59478_PlaylistManager.setCurrentPlaylist(playlist);
								outIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(outIntent);
								}
						} else {
							// A null result still means the load ran; the status sent (STALE,
							// NOT_FOUND, ERROR_LOADING or LOADING) tells why.
							Intent outIntent = new Intent();
							outIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outIntent.putExtra(EXTRA_BROADCAST_STATUS, this.status.name());
							outIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(outIntent);
							}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						}
				} else {
					// Reached when the filename extra is missing or empty; nothing is read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId;
				int filesResID;
				int titlesResID;
				int descsResID;
				int typesResID;
				// Always expand a playlist that has already loaded
				playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.getId();
					// All four array ids must be supplied, because a missing extra gives id 0,
					// which Resources.getStringArray rejects by throwing.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still gives save true; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else {
						Resources res = this.getResources();
						if (res != null) {
							// The expander starts from the loaded playlist's id and title, copies
							// its author, creation time, description and tracks, then appends one
							// track per entry of the four arrays.
							expander = new Playlist.PlaylistExpander(playlist.getId(), playlist.getTitle());
							if (expander != null) {
								String[] audios = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descs = res.getStringArray(descsResID);
								String[] types = res.getStringArray(typesResID);
								playlist = expander
										.setAuthor(playlist.getAuthor())
										.setCreated(playlist.getCreated())
										.setDescription(playlist.getDescription())
										.setTracks(playlist.getTracks())
										.addTracks(audios, titles, descs, types)
										.build();
							} else {
								playlist = null;
								}
						} else {
							playlist = null;
							}
						}
					// Cancellation is checked before the result, using the id taken from the
					// loaded playlist, so a cancelled expansion never replaces currentPlaylist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later save
							// request writes the expanded tracks.
							Audio59478_PlaylistManager.setCurrentPlaylist(playlist);
							outIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist.getId());
							sendBroadcast(outIntent);
							}
						if (save) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
							}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						}
					} 
				else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(Audio59478_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
				}
			}
		}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when loading was cancelled or
	 * failed. If cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Make note of the current time so that we can tell if the data is stale 
				long timeNow = System.currentTimeMillis();
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				loader.load(this, filename);
				// A failure is recorded here, and the check below then skips the staleness test
				// and leaves the result null.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (// loader state is OK?
					!(loader.isCancelled() || loader.hasFailed())) {
					// With maxAge 86,400,000 and a file modified 90,000,000 ms before timeNow,
					// delta exceeds the limit, so the result is STALE and null. A negative delta,
					// meaning a timestamp in the future, also counts as stale, and a maxAge of
					// zero or less turns the check off.
					long delta = timeNow - loader.lastModified;
					// Only return the playlist if it is not stale.
					if (maxAgeMilliSecs > 0 && (delta < 0 || delta > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						}
					}
				} catch (FileNotFoundException fnfe) {
					// Caught before IOException, its superclass, so a missing file gives NOT_FOUND
					// rather than ERROR_LOADING.
					setStatus(PlaylistStatus.NOT_FOUND);
					result = null;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
					result = null;
					}
			}
		return result;
		}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field lets a cancel request reach it, while onDestroy
			// leaves it alone because the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent outIntent = new Intent();
					outIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(outIntent);
					// Returning here skips the shared error path below.
					return;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						}
					}
				}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction(ACTION_BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the in-memory status, which each caller sets just before calling, so receivers
		// learn which step failed.
		outIntent.putExtra(EXTRA_BROADCAST_STATUS, this.status.name());
		// Include the filename or the playlist ID when known
		if (filename != null) outIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) outIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);

		sendBroadcast(outIntent);
		}

	}
