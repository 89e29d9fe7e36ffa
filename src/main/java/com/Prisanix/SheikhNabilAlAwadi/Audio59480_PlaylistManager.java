/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and rejects it if it is too old, EXPAND builds a new playlist from the
 * current one plus tracks taken from four string-array resources, and SAVE writes the current
 * playlist to a file. Each outcome is announced by a broadcast, and a loaded or expanded playlist
 * becomes the static current playlist that other classes read through getCurrentPlaylist. Every
 * status change is also stored in private SharedPreferences, so the static getStatus helpers can
 * read it from any context. CANCEL is acted on at once in onStartCommand, which flags the active
 * loader and expander so that onHandleIntent's later checks see the cancellation.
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

public class Audio59480_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives any one service instance. LOAD and EXPAND replace it, and SAVE writes
	 * whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so that CANCEL and onDestroy can flag it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset in this class; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;

	public Audio59480_PlaylistManager() {
		super(Audio59480_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(final Playlist playlist) {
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
		// While SAVING, the loader is left alone so that a save in progress is not marked
		// cancelled when the service stops.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isExpanding() || expander.isStarted())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Checked here on the main thread rather than waiting behind queued intents, so a LOAD
			// or EXPAND already running on the worker can see the flags.
			if ("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.action.CANCEL"
					.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// CANCEL is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms, one day; zero or less turns the age check in
				// loadPlaylist off.
				final long maxAge = intent.getLongExtra(
						"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null filename is left out of the error broadcast, while an empty one is sent
				// as is.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins over a loaded playlist, so a
					// cancelled load never replaces currentPlaylist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Publish the loaded playlist:
							final Intent broadcast = new Intent();
							broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist see the
							// new playlist; the status stays FRESH from loadPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",
									filename);
							this.sendBroadcast(broadcast);
						}
					} else {
						// No cancellation and no playlist: the STATUS extra carries the reason
						// loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra(
								"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",
								filename);
						this.sendBroadcast(broadcast);
					}
				}
			} else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so that the rest of the expansion works on a single
				// playlist.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.getId();
					final int filesResId = intent.getIntExtra(
							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra(
									"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					Playlist expandedPlaylist = null;
					final String filename = intent
							.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else {
						final Resources res = this.getResources();
						if (res != null) {
							// Stored in the field before building, so CANCEL or onDestroy can
							// cancel it while addTracks and build run.
							expander = new Playlist.PlaylistExpander(
									playlist.getId(), playlist.getTitle());
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// Copies description, creation time, author and existing tracks
								// from the current playlist, then appends the resource tracks.
								expandedPlaylist = expander
										.setDescription(playlist.getDescription())
										.setCreated(playlist.getCreated())
										.setAuthor(playlist.getAuthor())
										.setTracks(playlist.getTracks())
										.addTracks(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancelled expander wins over a built result, so a cancelled expansion is
					// never published; if getResources returned null, expandedPlaylist stays null
					// and ERROR_EXPANDING follows.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Publish the expanded playlist:
							final Intent broadcast = new Intent();
							broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(
									"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.getId());
							this.sendBroadcast(broadcast);

						}
						// Runs after the EXPANDED broadcast, so receivers see that first and then
						// savePlaylist's own saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error carries neither filename nor playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.action.SAVE"
					.equals(action)) {
				// NOTE: has to be the current playlist:
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// NOTE: this is done in onStartCommand and onDestroy.
			}
		}
	}

	/**
	 * Returns a playlist only if loading did not fail, was not cancelled and the file is young
	 * enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check age:
					final long age = now - loader.lastModified;
					// Example: with maxAge 86,400,000 and a file modified 25 hours ago, age is
					// 90,000,000, so the result is STALE and null. A modification time in the
					// future gives a negative age, which is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Age is OK
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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

	// NOTE: this is called when SAVING or SAVE_AFTER_EXPANDING:
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Announce that the playlist was saved:
				final Intent broadcast = new Intent();
				broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
						"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",
						filename);
				this.sendBroadcast(broadcast);
				// Skips the error path below, which is reached on rejected arguments or an
				// IOException.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in another context sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(
				"com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper
				.getSharedPreferences(
						"com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager",
						Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				final String defaultValue = PlaylistStatus.UNKNOWN.name();
				final String statusName = settings.getString("STATUS",
						defaultValue);
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a LOAD or EXPAND is under way, judged only by the stored status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a SAVE or EXPAND is under way, judged only by the stored status.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The STATUS extra is always taken from the field, so callers set the status first; filename
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59480.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra(
						"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null) {
			broadcast
					.putExtra(
							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			broadcast
					.putExtra(
							"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		this.sendBroadcast(broadcast);
	}

}
