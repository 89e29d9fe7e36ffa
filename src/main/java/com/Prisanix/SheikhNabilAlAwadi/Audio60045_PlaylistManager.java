/*
 * Runs playlist work on the IntentService worker thread and reports each result by broadcast. A
 * load reads a file through Playlist.PlaylistLoader and rejects it if it is older than a maximum
 * age. A loaded playlist becomes the shared static current playlist, which expand rebuilds into a
 * fuller playlist from four string-array resources and save writes to a file. Each step records a
 * PlaylistStatus in a volatile field and in SharedPreferences, so the static helpers can query it
 * without binding. Expand and save rely on an earlier load or expand having set the current
 * playlist.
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

public class Audio60045_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance while the process lives; load and expand
	 * replace it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_LOADPLAYLIST =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPANDPLAYLIST =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVEPLAYLIST =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAXAGE =
			"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILESRESID =
			"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLESRESID =
			"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONSRESID =
			"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACKTYPESRESID =
			"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVEAFTEREXPANDING =
			"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLISTID =
			"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

	public static final String PREFS_NAME =
			"com.Prisanix.SheikhNabilAlAwadi.Audio60045.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while the
	 * main thread reads or changes them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Kept in memory so broadcasts can carry it as EXTRA_STATUS; setStatus also persists a copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio60045_PlaylistManager() {
		super("Audio60045_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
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
		// if no save is in progress and the loader is active, cancel the loader
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// An expander that has started or is mid-expansion is cancelled so the worker thread can
		// stop building.
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets the flag, so later load and expand intents handled
				// by this instance are reported as cancelled.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which repeats the cancellation checks on whatever
				// loader or expander is then active.
				stopSelf();
			}
		}
		// Handing every intent to super queues it for onHandleIntent, where ACTION_CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOADPLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24*60*60*1000 is 86,400,000 ms, one day; a value of 0 or below
				// turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAXAGE, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// report cancellation if the service has been cancelled
					// or if the loader or expander are now in the cancelled state
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers can read
							// it through getCurrentPlaylist; loadPlaylist has already set the
							// status to FRESH.
							Audio60045_PlaylistManager.setCurrentPlaylist(loaded);

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets receivers tell a stale file from a missing or
						// unreadable one.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPANDPLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist condensed = Audio60045_PlaylistManager.getCurrentPlaylist();
				// Kept so error broadcasts can still name the playlist being expanded.
				String old_playlist_id = null;

				if (condensed != null) {
					old_playlist_id = condensed.getId();

					// Callers must supply all four string-array resource ids, because 0 is not a
					// valid resource id.
					final int fileResId = intent.getIntExtra(EXTRA_FILESRESID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLESRESID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONSRESID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACKTYPESRESID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_SAVEAFTEREXPANDING, false));

					Playlist expanded = null;

					// report cancellation if the service has been cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, condensed.getId());
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while it builds.
							expander = new Playlist.PlaylistExpander(condensed.getId(), condensed.getTitle());
							if (expander != null) {
								final String[] files =
										resources.getStringArray(fileResId);
								final String[] titles =
										resources.getStringArray(titleResId);
								final String[] descriptions =
										resources.getStringArray(descResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypeResId);

								// The condensed playlist's fields are copied first, and the four
								// resource arrays then add tracks; a null result from build() is
								// reported below as ERROR_EXPANDING.
								expanded = expander
										.setDescription(condensed.getDescription())
										.setTracks(condensed.getTracks())
										.setCreated(condensed.getCreated())
										.setAuthor(condensed.getAuthor())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation wins over a built result, so a cancelled expansion is never
					// published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_playlist_id);

					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio60045_PlaylistManager.setCurrentPlaylist(expanded);

							broadcastIntent.putExtra(EXTRA_PLAYLISTID, expanded.getId());
							sendBroadcast(broadcastIntent);
						}
						// Saving comes after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, old_playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVEPLAYLIST.equals(action)) {
				// A missing current playlist or an empty filename makes savePlaylist report
				// ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio60045_PlaylistManager.getCurrentPlaylist(), filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// If this Intent is processed after a STOPSELF called in the onStartCommand() method,
				// do nothing
			}

		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Replaces any earlier loader in the field, so cancellation reaches the one now running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				final long nowMillisecs = System.currentTimeMillis();
				Context context = this;
				loader.load(context, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// The caller decides what to report.
				if (loader.isCancelled() || loader.hasFailed()) {
					// do nothing; loader is cancelled or errored
				} else {
					// For example, with maxAge 86,400,000 and a file modified 90,000,000 ms ago,
					// the age exceeds maxAge, so the status is STALE and null is returned. A
					// modification time in the future gives a negative age, which is also STALE.
					final long ageOfFile = nowMillisecs - loader.lastModified;
					if (maxAge > 0 && (ageOfFile < 0 || ageOfFile > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(context);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while the status is SAVING, which makes onDestroy leave the save
			// running.
			loader = new Playlist.PlaylistLoader(playlist);

			try {
				Context context = this;
				loader.save(context, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);

				// Returning here skips the shared error path below.
				return;

			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		// Reached when the playlist is null, the filename is null or empty, or the write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Get or set the playlist status
	 */

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it; commit() writes synchronously,
		// so getStatus sees the new value once this returns.
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some status has been stored. Stored values come only from setStatus,
	 * so valueOf receives a valid constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(
						pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 * Static methods for querying the status
	 */

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so the answer reflects the most recent setStatus call, even
		// from a destroyed instance.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reports whatever status is in the field, so callers set the status before calling; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLISTID, playlistid);
		}
		sendBroadcast(broadcastIntent);
	}

}
