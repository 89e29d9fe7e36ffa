/*
 * Runs playlist work on a background thread as an IntentService. LOAD reads a file into a
 * playlist, EXPAND appends resource-array tracks to the current playlist, and SAVE writes the
 * current playlist to a file. EXPAND and SAVE work on the static currentPlaylist, so a successful
 * LOAD or an earlier setCurrentPlaylist call must come first. Each step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so other components can poll it through the
 * static getters. Every outcome is also announced by broadcast. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76417_PlaylistManager extends IntentService {
    /**
     * Preferences file and key that setStatus writes the status name to and getStatus reads back.
     */
    public static final String SHARED_PREFS_NAME = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager.broadcast.ERROR";

    // Broadcast data
    public static final String EXTRA_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";

    private static final String ACTION_LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio76417.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every caller through setCurrentPlaylist and getCurrentPlaylist. It is replaced
     * only by a successful LOAD or EXPAND, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the loader from the latest loadPlaylist or savePlaylist call. Fields are volatile
     * because the worker thread writes them while onStartCommand and onDestroy read them on the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL. LOAD checks it after loading, and EXPAND checks it before it starts.
     */
    private volatile boolean cancelled;

    public Audio76417_PlaylistManager() {
        super("Audio76417_PlaylistManager");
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
        // A loader is left alone while SAVING, so destroying the service does not cancel a save in
        // progress; a running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isExpanding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // takes queued intents one by one. Handling CANCEL here lets it reach the operation
            // already running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The intent is still queued, CANCEL included, and onHandleIntent then ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86,400,000 ms, or 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is thrown away and currentPlaylist keeps its old value. The
                    // expander checked here may be left over from an earlier EXPAND.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is FRESH, set by loadPlaylist. The broadcast carries
                        // only the filename, so receivers read the playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed even if the static field is reassigned
                // during expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.getId();
                    // Missing ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test ("".equals(null) is false); savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle());
                            if (expander != null) {
                                String[] resourceFilenames = resources.getStringArray(filesResId);
                                String[] resourceTitles = resources.getStringArray(titlesResId);
                                String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
                                String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);
                                // The source's tracks, description, author and created time are copied
                                // first, and the resource tracks are appended after them.
                                expandedPlaylist = expander.setTracks(sourcePlaylist.getTracks())
                                        .setDescription(sourcePlaylist.getDescription())
                                        .setAuthor(sourcePlaylist.getAuthor())
                                        .setCreated(sourcePlaylist.getCreated())
                                        .addTracks(resourceFilenames,
                                                resourceTitles,
                                                resourceDescriptions,
                                                resourceTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation outranks a built playlist, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXPANDED is broadcast before saving, so receivers get it even if the
                        // save then fails and a separate ERROR broadcast follows.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                        sendBroadcast(broadcastIntent);
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this moment; if it is null, the result
                // is ERROR_SAVING plus an ERROR broadcast.
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh, leaving FRESH as the status.
     * Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING still set
     * if the loader was cancelled, which the caller reports as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();

        try {
            // The time is taken before the load, so time spent reading the file does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return null;
            }
            long ageMillisecs = now - playlistFile.lastModified;
            // A maximum of 0 or less turns the age check off. A future timestamp (negative age)
            // counts as stale. Example: max 86,400,000 and a timestamp 90,000,000 ms ago gives
            // STALE, and no playlist is created.
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Every path that does not return after a successful save ends in ERROR_SAVING and an ERROR
     * broadcast: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces playlistFile, so a CANCEL during the
            // save targets this loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is what broadcasts report through status.name(); the stored copy is what the
        // static getters read.
        status = newStatus;
        // commit writes synchronously, so the new value is stored by the
        // time setStatus returns.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Stored values come only from setStatus via
     * name(), so valueOf finds a matching constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus gotStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            gotStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return gotStatus;
    }

    /**
     * These helpers read the last stored status, so they work from any component with a
     * ContextWrapper, even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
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
     * EXTRA_STATUS is taken from the current status field, so callers set the status before
     * calling. The filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
