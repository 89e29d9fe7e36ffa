/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time and reporting each outcome by broadcast. The current playlist lives in a static field that
 * LOAD and EXPAND replace only on success and that SAVE writes out. Each step records a status in
 * a volatile field and in private shared preferences, so other components can poll progress
 * through the static getStatus helpers. CANCEL is acted on in onStartCommand on the main thread:
 * it flags the running loader or expander, and the worker checks those flags after each long step.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76415_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with callers through the
	 * package-level accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so the main thread can cancel whichever loader or expander is running;
	 * savePlaylist also reuses this field for the writing loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Nothing resets this, so once set, any later LOAD or EXPAND handled by the same instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelRequested;
	
	public Audio76415_PlaylistManager() {
		super("Audio76415_PlaylistManager");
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
		// While the status is SAVING the loader is not marked cancelled, so a save in progress
		// keeps running; otherwise an active load or save is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * CANCEL is caught here because this runs at once on the main thread, while onHandleIntent
	 * would only see it after the current intent finishes; every intent, CANCEL included, is still
	 * passed on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if ("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, and branches on the action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean save = false;
		Playlist newPlaylist = null;
		String action;
		int fragmentFilesResId, fragmentTitlesResId, fragmentDescriptionsResId, fragmentTrackTypesResId;
		Resources theResources;
		String filename;
		long maxAgeInMillisecs;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to 86400000 ms, which is 24 hours.
				maxAgeInMillisecs = intent.getLongExtra(
						"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// With no filename, ERROR_LOADING is broadcast; the FILENAME extra is added only
				// when the name is not null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					newPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back; the expander checked here
					// may be left over from an earlier EXPAND.
					if (cancelRequested || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist == null) {
						// Loading failed without a cancel. The status left by loadPlaylist (STALE,
						// NOT_FOUND or ERROR_LOADING) is sent as
						// PLAYLIST_NOT_LOADED rather than ERROR.
						Intent response = new Intent();
						response.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", this.status.name());
						response.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(response);
					}
					else {
						Intent response = new Intent();
						response.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.broadcast.PLAYLIST_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful load.
						currentPlaylist = newPlaylist;
						response.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(response);
					}
				}
			}
			else if ("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.getId();
					
					// Missing resource ids default to 0.
					fragmentFilesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
					fragmentTitlesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
					fragmentDescriptionsResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					fragmentTrackTypesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");

					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test and savePlaylist then reports ERROR_SAVING.
					save = !"".equals(filename)
							&& intent.getBooleanExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel that arrived before expanding starts returns without building
					// anything.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					}
					else {
						theResources = getResources();
						if (theResources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
							if (expander != null) {
								String[] fragmentFiles, fragmentTitles, fragmentDescriptions, fragmentTrackTypes;
								fragmentFiles = theResources.getStringArray(fragmentFilesResId);
								fragmentTitles = theResources.getStringArray(fragmentTitlesResId);
								fragmentDescriptions = theResources.getStringArray(fragmentDescriptionsResId);
								fragmentTrackTypes = theResources.getStringArray(fragmentTrackTypesResId);
								
								// The result keeps the current id, title, author, created time, description
								// and tracks, then appends the fragment tracks.
								newPlaylist = expander.setAuthor(currentPlaylist.getAuthor()).setCreated(currentPlaylist.getCreated())
										.setDescription(currentPlaylist.getDescription()).setTracks(currentPlaylist.getTracks())
										.addTracks(fragmentFiles, fragmentTitles, fragmentDescriptions, fragmentTrackTypes).build();
							}
						}
					}
					// A cancel during the build wins over whatever build returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent response = new Intent();
						response.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						Audio76415_PlaylistManager.currentPlaylist = newPlaylist;
						response.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
						// The EXPANDED broadcast is sent before the optional save, so receivers
						// can see it before the file is written.
						this.sendBroadcast(response);
						
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// EXPAND with no current playlist fails at once, with no filename or id in the
					// error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
				// Writes the shared playlist; if it is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when it ends FRESH; otherwise it returns null and leaves STALE,
	 * NOT_FOUND, ERROR_LOADING or the cancelled loader's state for the caller to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist loadedPlaylist = null;
		long loadTime = 0, age = 0;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so time spent reading does not count toward
				// the age.
				loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled or failed open that throws nothing returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, loadTime 1000000 and lastModified 900000 give age 100000, well
					// under the 86400000 default, so the playlist is fresh; a lastModified after
					// loadTime gives a negative age, which is stale; a max age of 0 or less turns
					// the check off.
					age = loadTime - loader.lastModified;
					// with a positive max age, playlists saved too long ago or in the future are stale
					if (maxAgeInMillisecs > 0
							&& (age < 0 || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fileMissing) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException oops) {
				oops.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails before any loader is made.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field lets CANCEL and onDestroy reach the loader that is writing.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);

					Intent response = new Intent();
					response.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.broadcast.PLAYLIST_SAVED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(response);
				}
				catch (IOException oops) {
					oops.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes the preference synchronously on the worker thread, so the stored status is
	 * updated before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences statusPrefs = getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager", MODE_PRIVATE);
		
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString("STATUS", newStatus.name());
				statusEditor.commit();
			}
		}
	}

	/**
	 * Reads through the caller's context, so any component can poll the status; it returns UNKNOWN
	 * when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper callerContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs = callerContext.getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager", MODE_PRIVATE);
		
		if (statusPrefs != null) {
			if (statusPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper callerContext) {
		return getStatus(callerContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a load or an expand is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callerContext) {
		PlaylistStatus status = getStatus(callerContext);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a save or an expand is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper callerContext) {
		PlaylistStatus status = getStatus(callerContext);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends the status current at the time of the call; FILENAME and PLAYLIST_ID are added only
	 * when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76415.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			error.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(error);
	}
}
