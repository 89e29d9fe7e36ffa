/*
 * Runs playlist load, expand and save jobs as an IntentService, so each job runs on one worker
 * thread, one after another. The loaded or expanded playlist is kept in a static field that LOAD
 * fills, EXPAND reads and replaces, and SAVE writes out. Every status change is also written to
 * private SharedPreferences, so other components can poll it through the static helpers without
 * binding. Results go out as broadcasts: loaded, not loaded, expanded, saved, or a generic error
 * carrying the status name. A CANCEL intent is handled on the caller's thread in onStartCommand,
 * so it can stop a job already running on the worker thread.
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

public class Audio59479_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and is shared with other code in the
     * package through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader ran last: a reading loader from loadPlaylist or a writing loader from
     * savePlaylist. CANCEL marks it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class. Once it is true, any later LOAD
     * or EXPAND on this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio59479_PlaylistManager() {
        super("Audio59479_PlaylistManager");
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
        // While a save is in progress, the loader is left running so the file write is not
        // abandoned halfway. Loads and other loader work are cancelled.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Warning: Because intent.getAction() can return null, string comparisons are always placed on the right,
        //          always using the const action string, and never on the result of intent.getAction()
        if (intent != null && "com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs before the worker thread sees the intent. The flag and the cancelled
            // states are then checked by the running job after its loader or expander returns.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Warning: Because intent.getAction() can return null, string comparisons are always placed on the right,
            //          always using the const action string, and never on the result of intent.getAction()
            if ("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
                final long maxAgeMillis = intent.getLongExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // still discarded if a CANCEL arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status stays FRESH, as set in loadPlaylist.
                        currentPlaylist = playlist;
                        notificationIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notificationIntent);
                    } else {
                        // STATUS carries the reason from loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
                        notificationIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notificationIntent);
                    }
                } else {
                    // A null or empty filename is rejected without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs an earlier LOAD or setCurrentPlaylist. With nothing loaded, it goes
                // straight to ERROR_EXPANDING with no filename or id.
                final Playlist rawPlaylist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descResId = 0;
                int typesResId = 0;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                String filename = null;
                if (rawPlaylist != null) {
                    playlistId = rawPlaylist.getId();
                    filesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
                    // A null filename passes this first check. savePlaylist later rejects it and
                    // broadcasts ERROR_SAVING after the expanded broadcast has already gone out.
                    saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This only catches a CANCEL that arrived before building. A cancel during
                    // building is caught by the expander check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.getId());
                        return;
                    } else {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander starts from the raw playlist's id, title, description,
                            // tracks, creation time and author. It then appends tracks built from
                            // four parallel resource string arrays.
                            expander = new Playlist.PlaylistExpander(rawPlaylist.getId(), rawPlaylist.getTitle());
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descr = r.getStringArray(descResId);
                                final String[] trackTypes = r.getStringArray(typesResId);
                                playlist = expander
                                        .setDescription(rawPlaylist.getDescription())
                                        .setTracks(rawPlaylist.getTracks())
                                        .setCreated(rawPlaylist.getCreated())
                                        .setAuthor(rawPlaylist.getAuthor())
                                        .addTracks(files, titles, descr, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before the optional save. A save afterwards moves the
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        notificationIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        sendBroadcast(notificationIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at the time this intent is handled. A null
                // playlist ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.action.CANCEL".equals(action)) {
                // no op. Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeded and the file is fresh enough. Otherwise it
     * returns null and leaves the reason in status: ERROR_LOADING, STALE or NOT_FOUND. If the
     * loader was cancelled, it returns null and status remains LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Consider the playlist's age
                    long playlistAge = now - loader.lastModified;
                    // A maxAgeMillis of zero or less turns off the age check. Example with a
                    // one-day limit: a file modified 2 hours ago gives an age of 7200000, so it is
                    // FRESH. A file modified 2 days ago, or with a timestamp in the future
                    // (negative age), is STALE.
                    if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends PLAYLIST_SAVED only on success and returns early. A null or empty filename, a null
     * playlist or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here because the EXPAND path reaches this method without going
            // through the SAVE branch. onDestroy relies on this status to leave the write alone.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later CANCEL or onDestroy acts on this writing loader.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_SAVED");
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notificationIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notificationIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit() writes synchronously, so a status read through getStatus right after a
        // broadcast already sees the new value.
        SharedPreferences s = getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager", Context.MODE_PRIVATE);
        if (s != null) {
            SharedPreferences.Editor e = s.edit();
            if (e != null) {
                e.putString("STATUS", playlistStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored names come only from setStatus,
     * so valueOf matches an enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences s = cw.getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager", Context.MODE_PRIVATE);
        if (s != null && s.contains("STATUS")) {
            final String name = s.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING are the states in which currentPlaylist may be about to change.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING are the states in which the playlist file or the in-memory playlist is
     * being written.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * STATUS holds whatever status was set last, which gives receivers the reason for the error.
     * Filename and playlist id are added only when they are known, so receivers must allow for
     * either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59479.PlaylistManager.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            notificationIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notificationIntent.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(notificationIntent);
    }
}
