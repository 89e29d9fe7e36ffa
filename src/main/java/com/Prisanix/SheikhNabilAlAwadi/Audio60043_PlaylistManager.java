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
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Audio60043_PlaylistManager extends IntentService {

    /** Used to manage this class's preferences. */
    static final String PREFERENCES_NAME = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager";

    /** Used to save the current manager status to shared preferences. */
    static final String PREFERENCES_STATUS_KEY = "STATUS";

    /** A broadcast action to tell the service to load a playlist. */
    private static final String BROADCAST_ACTION_LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager.action.LOAD";

    /** A broadcast action to tell the service to expand the current playlist. */
    private static final String BROADCAST_ACTION_EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager.action.EXPAND";

    /** A broadcast action to tell the service to save the current playlist. */
    private static final String BROADCAST_ACTION_SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager.action.SAVE";

    /** A broadcast action to cancel any operation. */
    static final String BROADCAST_ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager.action.CANCEL";

    /** A broadcast detail used by the LOAD action to know which filename to load. */
    static final String BROADCAST_DETAIL_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";

    /** A broadcast detail used by the LOAD action to know the max age a loaded playlist may be. */
    static final String BROADCAST_DETAIL_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Broadcast details used by the EXPAND action to generate a playlist from the already loaded playlist. */
    static final String BROADCAST_DETAIL_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    /**
     * EXPAND needs all four ids, each naming a string-array resource, because each is read with
     * getStringArray. A missing extra reads as 0.
     */
    static final String BROADCAST_DETAIL_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    static final String BROADCAST_DETAIL_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String BROADCAST_DETAIL_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is also given and not empty. An empty FILENAME turns saving off
     * whatever this flag says.
     */
    static final String BROADCAST_DETAIL_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** A broadcast detail used to identify which playlist is referred to. */
    static final String BROADCAST_DETAIL_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

    /** A broadcast detail used to return status code (success or error). */
    static final String BROADCAST_DETAIL_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";

    /**
     * The ERROR broadcast always carries the STATUS name, and adds FILENAME and PLAYLIST_ID only
     * when they are known.
     */
    static final String BROADCAST_ACTION_ERROR = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager.broadcast.ERROR";

    /** A broadcast action to tell that the playlist has been loaded. */
    static final String BROADCAST_ACTION_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries FILENAME and the STATUS name that the load left behind, such as NOT_FOUND
     * or STALE.
     */
    static final String BROADCAST_ACTION_NOT_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** A broadcast action to tell that the playlist has been expanded. */
    static final String BROADCAST_ACTION_EXPANDED = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** A broadcast action to tell that the playlist has been saved. */
    static final String BROADCAST_ACTION_SAVED = "com.Prisanix.SheikhNabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** The playlist that is being used at the moment. */
    private static Playlist currentPlaylist = null;

    /** The current status of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist loader used by this service. */
    private volatile Playlist.PlaylistLoader loader;

    /** The playlist expander used by this service. */
    private volatile Playlist.PlaylistExpander expander;

    /** Identifies when this service has been cancelled. */
    private volatile boolean cancelled;

    /**
     * Creates an instance of this class.
     */
    public Audio60043_PlaylistManager() {
        // IntentService handles queued intents one at a time on a single worker thread, so LOAD,
        // EXPAND and SAVE never overlap.
        super("Audio60043_PlaylistManager");
    }

    /**
     * Sets the current playlist to use with the service.
     *
     * @param playlist the playlist to use with the service
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist is static so it outlives the service instance. IntentService stops itself
        // once its queue is empty, yet a later EXPAND or SAVE still needs the playlist.
        currentPlaylist = playlist;
    }

    /**
     * Returns a reference to the current playlist used with the service.
     *
     * @return a reference to the current playlist used with the service
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Activates once when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Activates when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading or expanding that may be occurring; a save in progress is left alone
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Only an expander that has started or is running gets cancelled.
        if (expander != null && (expander.isStarted() || expander.isExpanding()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Activates when startService is called on the manager.
     *
     * @param intent the intent that caused the service to start
     * @param flags additional data about the start request
     * @param startId a unique integer representing the start request
     *
     * @return an integer representing how the system should handle the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the service was cancelled then stop the service
        if(intent != null && BROADCAST_ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // so a CANCEL takes effect mid-operation instead of waiting in the queue. The flag is
            // never cleared on this instance, so a LOAD or EXPAND handled later by it ends as
            // cancelled.
            cancelled = true;
            // Cancel any loading or expanding that may be occurring
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called during the onStartCommand process by the start service queue.
     *
     * @param intent the intent that was generated for the call
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handle a load action request
            if (BROADCAST_ACTION_LOAD.equals(action)) {
                // Used to hold the loaded playlist
                Playlist loadedPlaylist = null;

                // Set the status and load the playlist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(BROADCAST_DETAIL_FILENAME);
                // With no extra, the max age is 86400000 ms, which is 24 hours. A value of zero or
                // less turns the freshness check off.
                long maxAgeMillis = intent.getLongExtra(BROADCAST_DETAIL_MAX_AGE_MILLISECS,
                        86400000L);

                // Check if the filename is valid
                if(filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Do not broadcast success if the service was cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Success needs the flag, the loader and any expander from an earlier
                        // EXPAND all to be uncancelled. A failed or cancelled load leaves the
                        // previous currentPlaylist in place.
                        if (loadedPlaylist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_ACTION_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Use the loaded playlist
                            currentPlaylist = loadedPlaylist;
                            outIntent.putExtra(BROADCAST_DETAIL_FILENAME, filename);
                            sendBroadcast(outIntent);
                        }
                        else {
                            // Notify the listeners that we were unable to load the playlist
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist left behind.
                            outIntent.putExtra(BROADCAST_DETAIL_STATUS, status.name());
                            outIntent.putExtra(BROADCAST_DETAIL_FILENAME, filename);
                            sendBroadcast(outIntent);

                        }
                    }
                    else {
                        // A cancelled load is reported as ERROR with CANCELLED_LOADING, never as
                        // NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once, and no loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } // Handle an expand action request
            else if (BROADCAST_ACTION_EXPAND.equals(action)) {
                // Used to hold the expanded playlist
                Playlist expandedPlaylist = null;

                // The status is set before checking for a playlist, so getStatus reports EXPANDING
                // during the whole attempt.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the currently loaded playlist
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // The id is captured here so that the error broadcasts below can name the
                    // playlist.
                    final String playlistToExpandId = playlistToExpand.getId();

                    // Get the resources used by the playlist
                    final int filesResId = intent.getIntExtra(BROADCAST_DETAIL_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(BROADCAST_DETAIL_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(BROADCAST_DETAIL_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(BROADCAST_DETAIL_TRACK_TYPES_RES_ID, 0);

                    // Get the save filename and determine if the playlist should be saved after expanding
                    String saveFilename = intent.getStringExtra(BROADCAST_DETAIL_FILENAME);
                    // Only an empty string turns saving off here. A null filename still gets
                    // through, and savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(saveFilename) ? false : intent.getBooleanExtra(BROADCAST_DETAIL_SAVE_AFTER_EXPANDING, false));

                    // Cancel building the playlist if required
                    if(cancelled) {
                        // When already cancelled, no resources are read and no expander is built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        return;
                    }
                    else {
                        // Get the application's resources
                        Resources resources = getResources();
                        if (resources != null) {

                            // Create a new playlist based on the current one then expand it
                            expander = new Playlist.PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getTitle());
                            if (expander != null) {
                                // Every resource id given must name a string-array resource.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the id, title, description, author,
                                // created time and tracks of the current one. The resource tracks
                                // are added after the existing tracks.
                                expandedPlaylist = expander
                                        .setDescription(playlistToExpand.getDescription())
                                        .setTracks(playlistToExpand.getTracks())
                                        .setAuthor(playlistToExpand.getAuthor())
                                        .setCreated(playlistToExpand.getCreated())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // If expanding wasn't successful then don't save the playlist
                    // Do not broadcast success if the service was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is checked first, so a playlist built while the expander
                        // was being cancelled is thrown away.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                    else if(expandedPlaylist != null) {
                        // currentPlaylist is replaced and EXPANDED is broadcast before any save
                        // starts. Listeners hear of the expansion even if the save then fails, and
                        // the save reports its own result with SAVED or ERROR.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast that the playlist was expanded
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_ACTION_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Use the expanded playlist
                        currentPlaylist = expandedPlaylist;
                        outIntent.putExtra(BROADCAST_DETAIL_PLAYLIST_ID, expandedPlaylist.getId());
                        sendBroadcast(outIntent);

                        // Save the playlist if required
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveFilename);
                    }
                    else {
                        // This covers a null result from build and a null Resources object.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                }
                else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist loaded, the error carries neither a filename nor an id.
                    broadcastError(null, null);
                }
            } // Handle a save action request
            else if (BROADCAST_ACTION_SAVE.equals(action)) {
                // This saves whatever currentPlaylist is when the intent is handled, not what it
                // was when the intent was queued.
                setStatus(PlaylistStatus.SAVING);
                // Save the specified playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(BROADCAST_DETAIL_FILENAME));
            }
            // Cancellation is handled in onStartCommand
            else if (BROADCAST_ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Loads a playlist using the specified filename.
     *
     * @param filename the filename used to get the playlist detail
     * @param maxAgeMillis the maximum age the playlist can be
     *
     * @return the playlist loaded from the filename
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Open the file and get the playlist
        loader = new Playlist.PlaylistLoader();
        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
        // the main thread.
        if (loader != null) {
            // Load the playlist
            try {
                // The time is taken before loading, so the time spent loading does not count
                // towards the file's age.
                final long loadingStarted = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // Get everything from the loader object if it wasn't cancelled
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if the playlist is fresh: the difference between now and the last modified time cannot exceed the max age (if specified)
                    final long age = loadingStarted - loader.lastModified;
                    // Example: with maxAge 86400000, lastModified 900000000 and a start time of
                    // 1000000000, the age is 100000000, which is more than the max age, so the
                    // playlist is STALE. A lastModified later than the start time gives a negative
                    // age and is also STALE.
                    final boolean fresh = !(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis));
                    if (!fresh) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A playlist is built only when it is fresh. A stale one returns null,
                        // which leads to NOT_LOADED.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * Saves a playlist with the specified filename.
     *
     * @param playlistToSave the playlist to save
     * @param filename the filename to save the playlist under
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Abort save if the playlist or filename isn't set
        if(playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. onDestroy skips cancelling it while the status is
            // SAVING, so a save in progress runs to the end.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            // Save the playlist
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling getStatus already
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                Intent outIntent = new Intent();
                outIntent.setAction(BROADCAST_ACTION_SAVED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra(BROADCAST_DETAIL_FILENAME, filename);
                sendBroadcast(outIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status of the service.
     *
     * @param status the new status of the service
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept both in the field and in shared preferences. Other components read it
        // through getStatus without holding this service.
        this.status = status;

        // Save the status to preferences
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                // commit writes at once and blocks, which is acceptable on the worker thread. A
                // getStatus call made right after this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gets the current status of the service as saved in preferences.
     *
     * @return the current status of the service
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The stored string must match a PlaylistStatus constant, because valueOf throws
        // otherwise. setStatus only ever writes name().
        if(settings != null && settings.contains(PREFERENCES_STATUS_KEY))
            status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns true if the playlist manager is expanding.
     *
     * @return true if the playlist manager is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is loading or expanding.
     *
     * @return true if the playlist manager is loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is saving or expanding.
     *
     * @return true if the playlist manager is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcasts an error.
     *
     * @param filename the filename that was in error
     * @param playlistId the id of the playlist that was in error
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ACTION_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status as it stands now, so callers set the error status before calling.
        outIntent.putExtra(BROADCAST_DETAIL_STATUS, status.name());
        if(filename != null)
            outIntent.putExtra(BROADCAST_DETAIL_FILENAME, filename);
        if(playlistId != null)
            outIntent.putExtra(BROADCAST_DETAIL_PLAYLIST_ID, playlistId);
        sendBroadcast(outIntent);
    }
}
