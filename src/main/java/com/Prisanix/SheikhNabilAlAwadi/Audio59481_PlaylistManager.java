package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous background service for all the heavy lifting regarding playlists. This includes loading and saving
 * playlists from and to files respectively and expanding the list of streams from a base Playlist object. It's
 * implemented as an <b>IntentService</b> to handle usual background processing tasks.<br/>
 * From a client activity the service should be started by an intent to either load a playlist or to expand the
 * current one. Once done the service will send an intent with a broadcast to notify the client that the requested
 * task was successfully completed, the broadcast can be of type PLAYLIST_LOADED or PLAYLIST_EXPANDED. After loading
 * or expanding the resulting Playlist object is available through a static <b>currentPlaylist</b> variable.<br/>
 * A playlist can be saved by starting the service again with the ACTION_SAVE action and passing the filename as
 * extra.<br/>
 * To cancel a loading, expanding or saving started, send an intent with the service again sending the ACTION_CANCEL.
 */
public class Audio59481_PlaylistManager extends IntentService {

    // default expiring age for the playlist
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    // name of the preferences file holding the status
    private static final String MY_NAME = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager";

    // actions
    private static final String ACTION_LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager.action.CANCEL";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.Prisanix.SheikhNabilAlAwadi.Audio59481.PlaylistManager.broadcast.ERROR";

    // extras
    private static final String EXTRA_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";

    // last loaded or expanded playlist
    private static Playlist currentPlaylist;

    // list of tasks doing the heavy long-running work
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * These fields are written on the main thread by onStartCommand() and onDestroy() and read on
     * the worker thread by onHandleIntent(), hence volatile.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Once set, this is never cleared for this service instance. Later loads and expands still
     * queued here are reported as cancelled, but saves do not check it.
     */
    private volatile boolean cancelRequested;

    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio59481_PlaylistManager() {
        super("Audio59481_PlaylistManager");
    }

    // static accessor of the Playlist
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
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
        // A save in progress is allowed to finish. Only loading, and expanding in any case, are
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            // cancel loading if still running
            if (fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // cancel expanding if still running
        if (expandTask != null && (expandTask.isStarted() || expandTask.isExpanding())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // cancel loading, expanding or saving if still running
            if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled here because onStartCommand() runs on the main thread at once,
                // while onHandleIntent() only gets an intent after the current task on the worker
                // thread has finished.
                cancelRequested = true;

                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent() then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // load playlist file
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. A value of 0 or less
                // turns off the age check in loadPlaylist().
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                Playlist pl = null;

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // let loadPlaylist determine the status
                    pl = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over a result: a playlist that did load is discarded and
                    // currentPlaylist keeps its old value.
                    if (cancelRequested || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent resIntent = new Intent();
                            resIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so that receivers calling getCurrentPlaylist()
                            // see the new playlist.
                            currentPlaylist = pl;
                            resIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(resIntent);
                        }
                    } else {
                        Intent resIntent = new Intent();
                        resIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status left by loadPlaylist(), such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        resIntent.putExtra(EXTRA_STATUS, status.name());
                        resIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(resIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // playlist being expanded
                Playlist base = currentPlaylist;
                if (base != null) {
                    Playlist expandedPl = null;
                    // extract all the data needed for expanding the playlist
                    final String sourcePlId = base.getId();
                    // A missing resource id extra defaults to 0, which getStringArray() rejects
                    // with Resources.NotFoundException, so callers must pass all four ids.
                    final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check. savePlaylist() then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // Checked only before starting. A cancel that arrives during expand() is seen
                    // below through expandTask.isCancelled().
                    if (cancelRequested) {
                        // cancel expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.getId());
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpander(base.getId(), base.getTitle());
                            if (expandTask != null) {
                                String[] allFiles = res.getStringArray(playlistFilesResId);
                                String[] allTitles = res.getStringArray(playlistTitlesResId);
                                String[] allDescriptions = res.getStringArray(playlistDescriptionsResId);
                                String[] allTypes = res.getStringArray(playlistTypesResId);
                                // setBasePlaylist params
                                expandedPl = expandTask.setDescription(base.getDescription())
                                        .setAuthor(base.getAuthor())
                                        .setTracks(base.getTracks())
                                        .setCreated(base.getCreated())
                                        .addTracks(allFiles, allTitles, allDescriptions, allTypes)
                                        .build();
                            }
                        }
                    }

                    if (expandTask != null && expandTask.isCancelled()) {
                        // cancel expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlId);
                    } else if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPl != null) {
                            Intent resIntent = new Intent();
                            resIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist through getCurrentPlaylist().
                            currentPlaylist = expandedPl;
                            resIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.getId());
                            sendBroadcast(resIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPl, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlId);
                    }
                } else {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // request saving
                Playlist basePl = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty file name ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(basePl, fileName);
            } else // cancel -> nothing to do, it's handled in onStartCommand()
                if (ACTION_CANCEL.equals(action)) {
                } else {
                    // unexpected
                }
        }
    }

    /**
     * Loads the playlist specified into the service playlist member.
     *
     * @param fileName      File to load
     * @param maxAgeMillis  Maximum allowed age of the playlist in milliseconds. If it's older than this value, the
     *                      <b>status</b> will be set to STALE
     *
     * @return Loaded Playlist, null if it couldn't be loaded, either because of an error, staleness or cancellation
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist ret = null;

        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // load file, it may be very long!
                long now = System.currentTimeMillis();
                // The time is taken before this possibly long load, so the age is measured from
                // when loading started.
                fileTask.load(this, fileName);
                if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // now check the status of the loaded file and cancellability
                if (fileTask.isCancelled() || fileTask.hasFailed()) {
                    // cancelled in between or because of error
                } else {
                    // check if playlist is too old
                    long fileAge = now - fileTask.lastModified;
                    // The age must lie within 0 to maxAgeMillis, and a modification time later
                    // than now counts as stale. Example: with maxAgeMillis 86,400,000, a file
                    // modified 90,000,000 ms earlier gives STALE.
                    if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
                        // still good
                        ret = fileTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This must stay before the IOException catch, because FileNotFoundException
                // extends IOException and Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Saves the playlist passed to file.
     *
     * @param pl       Playlist to save
     * @param fileName Name of the file to store the playlist in
     */
    private void savePlaylist(Playlist pl, String fileName) {
        // Starts as an error, so every path that does not reach the SAVED broadcast, including a
        // null playlist or empty name, reports ERROR_SAVING.
        boolean error = true;
        if (pl != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing fileTask means a cancel during the save marks this saving loader as
                // cancelled.
                fileTask = new Playlist.PlaylistLoader(pl);
                if (fileTask != null) {
                    try {
                        fileTask.save(this, fileName);
                        // notify
                        setStatus(PlaylistStatus.SAVED);
                        Intent resIntent = new Intent();
                        resIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(resIntent);
                        error = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step. Broadcasts read status.name(), so call this
     * before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // store the status in persistent storage
        SharedPreferences prefs = getSharedPreferences(MY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus() elsewhere sees the new value as
                // soon as this returns, and the stored status outlives the service instance.
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Works without a running service and gives UNKNOWN when nothing has ever been stored.
        PlaylistStatus pls = PlaylistStatus.UNKNOWN;
        // restore status from persistent storage
        SharedPreferences prefs = cw.getSharedPreferences(MY_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException if the stored name is no longer an enum
            // constant, for example after one is renamed.
            pls = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return pls;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent resIntent = new Intent();
        resIntent.setAction(BROADCAST_ERROR);
        resIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resIntent.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when known, so receivers must handle a missing file name or
        // playlist id.
        if (fileName != null) {
            resIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            resIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(resIntent);
    }
}
