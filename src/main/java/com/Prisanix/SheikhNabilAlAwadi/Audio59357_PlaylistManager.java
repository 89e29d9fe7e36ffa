/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. The playlist last loaded or expanded lives in a static
 * field shared by all instances: a load replaces it on success, an expand builds a new playlist
 * from it plus tracks named by four string-array resources, and a save writes it to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can read it through the static status helpers. A CANCEL intent is acted on in
 * onStartCommand by marking the active loader or expander cancelled, and the worker checks those
 * flags once the work returns.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This class manages everything that relates to playlists. It takes care of
 * loading, expanding and saving of playlists.
 */
public class Audio59357_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR =
            "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager.broadcast.ERROR";

    /**
     * All three request filename keys and the broadcast filename key share one string, so any of
     * them reads a filename put under another.
     */
    public static final String EXTRA_LOAD_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_EXPAND_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_BROADCAST_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_BROADCAST_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_BROADCAST_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";

    /**
     * Each of these four extras must name a string-array resource; getIntExtra falls back to 0,
     * which is not a valid resource id, so getStringArray would throw Resources.NotFoundException.
     */
    public static final String EXTRA_EXPAND_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_EXPAND_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Read with a default of one day; a value of zero or less turns off the age check in
     * loadPlaylist.
     */
    public static final String EXTRA_LOAD_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The scope of this preference is local to this component.
    private static final String SHARED_PREFS_NAME = "com.Prisanix.SheikhNabilAlAwadi.Audio59357.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /*
     * The current playlist, used as the base for expanding and saving.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Static, so the playlist is shared by every instance of this service and by callers in the
     * same process, and it outlives any one instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set it is never cleared, so later load or expand intents handled by the same instance
     * report a cancelled status.
     */
    private volatile boolean cancelRequested;

    // Status of the last load, expand or save
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio59357_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio59357_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled while the status is SAVING; an active
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isSaving() || playlistLoader.isLoading())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued through the superclass; onHandleIntent then reaches
        // the empty CANCEL branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                long maxAgeMs = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked first because a cancelled loader also makes
                    // loadPlaylist return null, and it should be reported as CANCELLED_LOADING
                    // rather than as not loaded.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_BROADCAST_STATUS, status.name());
                        broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one; status is
                            // already FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String oldPlaylistId = null;
                Playlist newPlaylist = null;
                // Read once into a local, so the rest of the branch works on one playlist even if
                // the static field changes.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.getId();
                    int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_EXPAND_FILENAME);
                    // When no filename extra is given, filename is null and save can still be
                    // true; savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false); // Save if filename is not empty
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is built with the old id and title, so the expanded
                            // playlist keeps the old id, which the EXPANDED broadcast then
                            // carries.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getTitle());
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The result keeps the old id, title, description, tracks,
                                // timestamp and author, then appends tracks built from the four
                                // resource arrays.
                                newPlaylist = playlistExpander.setDescription(oldPlaylist.getDescription())
                                        .setTracks(oldPlaylist.getTracks())
                                        .setCreated(oldPlaylist.getCreated())
                                        .setAuthor(oldPlaylist.getAuthor())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The expander may have been cancelled from the main thread while build ran,
                    // and that case is reported before any result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, newPlaylist.getId());
                        sendBroadcast(broadcast);
                        // Saving runs only after the EXPANDED broadcast, and savePlaylist sends
                        // its own SAVED or error broadcast, so a caller that asked to save gets
                        // two broadcasts.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // No current playlist exists to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                // Saves whatever the shared playlist is right now; if none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio59357_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled by onStartCommand().
            }
        }

    }

    /**
     * Returns a playlist only when the load finished without cancellation or failure and the file
     * is fresh enough; every other outcome returns null and is told apart by the status it leaves.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // Stored in the field rather than a local, so onStartCommand and onDestroy can cancel this
        // load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader is cancelled or failed, null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.lastModified;
                    // With the default one-day limit of 86,400,000 ms, a file last modified
                    // 90,000,000 ms ago is STALE; a negative age, meaning a modification time
                    // after now, is STALE as well.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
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
     * Sets SAVED and sends a SAVED broadcast on success; a null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any previous loader in the field, so a cancel from onStartCommand now
            // reaches this save loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name; commit writes synchronously on the
     * worker thread, so the static readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status from any context, giving UNKNOWN when nothing has been stored; a
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read only the persisted value, so they reflect the last status any instance
     * wrote, even after that instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status name each time, and adds the filename and playlist id only when
     * they are non-null, so receivers must tolerate either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

}
