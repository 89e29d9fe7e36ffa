/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a broadcast with category DEFAULT. CANCEL is acted on at once in onStartCommand on the main
 * thread, by setting a flag and cancelling the loader or expander; every other intent is queued to
 * onHandleIntent and handled one at a time. LOAD stores its result in the static loadedPlaylist.
 * EXPAND reads that playlist, builds a larger one and stores it back, and SAVE writes it, so a
 * LOAD or setLoadedPlaylist must come first. Every status change is also written to shared
 * preferences, so the static query methods can read it from any component.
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
 * Asynchronous playlist loading, expanding and saving.
 * Use action Intents to call the service, and a BroadcastReceiver (category DEFAULT) to
 * receive the results.
 */
public class Audio59696_PlaylistManager extends IntentService {

    /**
     * Broadcast actions, all sent with category DEFAULT:
     * PLAYLIST_LOADED params:FILENAME<br/>
     * The loaded playlist is also available through getLoadedPlaylist().<br/>
     * PLAYLIST_NOT_LOADED params:FILENAME, STATUS<br/>
     * Status is one of the PlaylistStatus values and gives the reason for failing.<br/>
     * PLAYLIST_SAVED params:FILENAME<br/>
     * PLAYLIST_EXPANDED params:PLAYLIST_ID<br/>
     * ERROR params:STATUS, and FILENAME or PLAYLIST_ID when known<br/>
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager.broadcast.ERROR";
    
    /**
     * Actions: Use these actions to call the service for the given operation:
     * CANCEL params:<br/>
     * Cancels current operation.<br/>
     * LOAD params:FILENAME, MAX_AGE_MILLISECS
     *          (optional, defaults to one day; 0 or less ignores the age)<br/>
     * Loads the playlist and sets it as the currently loaded playlist.<br/>
     * EXPAND params:FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID,
     *          SAVE_AFTER_EXPANDING, FILENAME(required only if SAVE_AFTER_EXPANDING is true)<br/>
     * Expands the currently loaded playlist with the tracks from the given array resources.<br/>
     * SAVE params:FILENAME<br/>
     * Saves the currently loaded playlist in filename.<br/>
     */
    public static final String ACTION_CANCEL =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager.action.SAVE";
    
    /**
     * Extras to be used with Intents:
     */
    public static final String EXTRA_PLAYLIST_ID =
                    "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
                    "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
                    "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
                    "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
                    "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
                    "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
                    "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
                    "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
                    "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Name of shared prefs file used to store the current status.
     */
    public static final String SHARED_PREFS_NAME =
                    "com.Prisanix.SheikhNabilAlAwadi.Audio59696.PlaylistManager";

    /**
     * The last loaded or expanded playlist, kept for direct access.
     * Use getLoadedPlaylist() to get it.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL on the main thread and read by the worker thread; nothing in this class resets
     * it to false.
     */
    private volatile boolean cancelled;

    public Audio59696_PlaylistManager() {
        super("Audio59696_PlaylistManager");
    }

    /**
     * Sets a loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static, so the value outlives any one service instance and is shared with every caller
        // in the process.
        loadedPlaylist = playlist;
    }
    
    /**
     * Will be null until a playlist has been loaded, expanded or set.
     * @return a Playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running; otherwise a loader that is still
        // loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // Cancel current loading.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled if it has started or is expanding, whatever the status.
        if (expander != null && (expander.isExpanding() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread runs queued
            // intents one after another, so a queued CANCEL would only be seen after the running
            // LOAD or EXPAND had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Passes every intent, CANCEL included, on to the IntentService queue, where
        // onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, used when the caller gives no max
                // age.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // thrown away when a CANCEL arrived during loading.
                    if (cancelled || (loader != null && loader.isCancelled())
                                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getLoadedPlaylist gets this playlist.
                            setLoadedPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier LOAD or setLoadedPlaylist; without
                // one it reports ERROR_EXPANDING with neither filename nor id.
                final Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // All four array resources are read with these ids, and an absent extra yields
                    // 0.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescrs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING with no filename
                    // still calls savePlaylist, which then broadcasts ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename)
                            &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the old id and title and copies created,
                            // description, author and existing tracks, then appends the tracks
                            // from the four arrays in parallel.
                            expander = new Playlist.PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                final String[] files = res.getStringArray(resIdFiles);
                                final String[] titles = res.getStringArray(resIdTitles);
                                final String[] descriptions = res.getStringArray(resIdDescrs);
                                final String[] trackTypes = res.getStringArray(resIdTrackTypes);
                                expandedPlaylist = expander.setCreated(playlist.getCreated())
                                        .setDescription(playlist.getDescription())
                                        .setAuthor(playlist.getAuthor())
                                        .setTracks(playlist.getTracks())
                                        .addTracks(files, titles, descriptions,trackTypes)
                                        .build();
                            }
                        }
                    }
                    // As in loading, cancellation outranks a built playlist, which is then
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            setLoadedPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // ERROR broadcast.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is statically loaded; a null playlist or a missing
                // filename leads to ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
     * it returns null and leaves the reason in status as ERROR_LOADING, STALE or NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // A new loader for each load, held in the field so that CANCEL can mark it CANCELLED while
        // load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load sets ERROR_LOADING here, and the check below then skips reading
                // the playlist.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // The playlist is only read when the loader is neither cancelled nor failed.
                // Otherwise null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;
                    // With maxAgeMs 86400000 and a file last modified two days earlier, age is
                    // 172800000, which is over the limit, so the result is STALE and null. A
                    // modification time in the future gives a negative age and is also STALE. A
                    // maxAgeMs of 0 or less skips the check.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        // Stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path that does not reach the SAVED broadcast, whether a null playlist, a null or empty
     * filename or an IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL or onDestroy now refers to this save.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
                // Returning here skips the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
   }
    
    /**
     * Keeps the in-memory status and the shared-prefs copy in step; broadcastError and the
     * NOT_LOADED broadcast read the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus mstatus) {
        status = mstatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", mstatus.name());
                // commit writes at once, unlike apply, so getStatus called from another component
                // right afterwards sees the new value.
                prefEditor.commit();
            }
        }
    }

    /**
     * Gets the saved playlist status, as stored by the service in shared preferences.
     * @param context calling context (activity or service)
     * @return status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when the service has never written a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            final String PREF = "STATUS";
            if (prefs.contains(PREF)) {
                // The stored string must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other name.
                status = PlaylistStatus.valueOf(prefs.getString(PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Is the service currently expanding?
     * @param context calling activity
     * @return true if the saved status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so this answers correctly even from a component that has no
        // reference to the service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Is the service currently loading or expanding?
     * @param context calling activity
     * @return true if loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Only LOADING and EXPANDING count; STALE, FRESH and the error states all return false.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Is the service currently saving or expanding?
     * @param context calling activity
     * @return true if saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Only SAVING and EXPANDING count, so an EXPAND that is followed by a save is covered for
        // its whole run.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The filename and playlist id are added only when they are non-null, so a receiver should
     * check that an extra exists before using it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the current field value, so the caller must set the error or
        // cancelled status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);

    }
    
}
