package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service to load a playlist into memory, expand a playlist from resources,
 * and save a (new or updated) playlist to persistent storage.
 * <p>
 * Results are communicated back via Intent Broadcasts.
 */
public class Audio59697_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty. The broadcasts carry only a filename or playlist id, so receivers read the
     * playlist from here.
     */
    private static Playlist currentPlaylist;

    /** Any of the operations carried out by this service may be cancelled
     * at any time. Loading / saving / expanding are the potentially long
     * running methods of this class.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Once set, it stays
     * true for the rest of this instance, so every later load or expand queued on it reports
     * cancellation.
     */
    private volatile boolean cancelRequested;

    /**
     * setStatus mirrors this into shared preferences, so other components read it through
     * getStatus rather than from this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio59697_PlaylistManager() {
        // basename used in worker thread names
        super("Audio59697_PlaylistManager");
    } ///:~

    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    } ///:~

    /** @return 	the copy of {@link Playlist} currently loaded and available
     * 				for use. May be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } ///:~

    @Override public void onCreate() {
        super.onCreate();
    } ///:~

    /** Cancels any pending or running load (unless saving) and expansion
     * before the service goes away.
     */
    @Override public void onDestroy() {

        // While saving, the loader field holds the writer created by save(), so it is left alone
        // and the write can finish.
        if ( status != PlaylistStatus.SAVING ) {
            if ( (loader != null) && (loader.isSaving() || loader.isLoading()) )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (expander != null) && (expander.isStarted() || expander.isExpanding()) )
            expander.cancel();

        super.onDestroy();
    } ///:~

    /**
     * @param      intent
     *      The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // The system may pass a null intent when it restarts the service.
        if ( intent != null ) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread. onHandleIntent runs queued intents one at
            // a time, so a cancel queued behind a long load would only be seen after that load had
            // finished.
            if ( "com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.action.CANCEL".equals(action) ) {
                cancelRequested = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super below and is queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }

        // The super call queues the intent for the worker thread; without it onHandleIntent never
        // runs.
        return super.onStartCommand(intent,flags,startId);
    } ///:~

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     * <p>
     * @param 	intent        	the value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override protected void onHandleIntent(final Intent intent) {

        if ( intent != null ) {
            final String action = intent.getAction();
            if ( "com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.action.LOAD".equals(action) ) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product fits in an int before
                // it is widened to long.
                final long defaultMaxAge = 24 * 60 * 60 * 1000;
                final long maxAge = intent.getLongExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",defaultMaxAge);
                // A null filename gives an error broadcast with no FILENAME extra.
                if ( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    final Playlist playlist = load(filename,maxAge);
                    // Cancellation is checked after the load returns, so a playlist that was read
                    // is dropped if any cancel arrived. The expander checked here may be one left
                    // over from an earlier EXPAND.
                    if ( cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if ( playlist != null ){
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // the playlist itself is not sent in the broadcast; it becomes the current one
                        Audio59697_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",filename);
                        sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS",status.name());
                        broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ( "com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.action.EXPAND".equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a concurrent setCurrentPlaylist cannot change the source partway
                // through the expansion.
                final Playlist srcPlaylist = currentPlaylist;
                if ( srcPlaylist == null ) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null,null);
                } else {
                    final String originalPlaylistId = srcPlaylist.getId();
                    // All four ids are required. A missing extra yields 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID",0);
                    final int titlesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descriptionsResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    final String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename passes this check, and
                    // save() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(filename)) &&
                            intent.getBooleanExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    Playlist playlist = null;
                    if ( cancelRequested ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,srcPlaylist.getId());
                        return;
                    } else {
                        final Resources resources = getResources();
                        if ( resources != null ) {
                            expander = new Playlist.PlaylistExpander(srcPlaylist.getId(),srcPlaylist.getTitle());
                            if ( expander != null ) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the source's fields and then appends
                                // tracks from the four resource arrays.
                                playlist = expander.
                                        setDescription(srcPlaylist.getDescription()).
                                        setTracks(srcPlaylist.getTracks()).
                                        setCreated(srcPlaylist.getCreated()).
                                        setAuthor(srcPlaylist.getAuthor()).
                                        addTracks(filenames, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces the current playlist.
                    if( (expander != null) && expander.isCancelled() )  {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,originalPlaylistId);
                    } else if ( playlist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // the playlist itself is not sent in the broadcast; it becomes the current one
                        Audio59697_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID",playlist.getId());
                        sendBroadcast(broadcast);
                        // Saving runs after the EXPANDED broadcast, so receivers get that first
                        // and the save's own SAVED or error broadcast later.
                        if ( saveAfterExpanding ) {
                            save(playlist,filename);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null,originalPlaylistId);
                    }
                }
            } else if ( "com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.action.SAVE".equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment; if it is null, save() reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
                save(playlist,filename);
            } else if ( "com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.action.CANCEL".equals(action) ) {
                // handled in onStartCommand
            }
        }
    } ///:~

    /**
     * @param   filename        the String playlist filename to load.
     * @param   maxAgeMillis    the long age of playlist in milliseconds after which
     *                          a playlist is considered stale.
     * @return 	the Playlist instance, or null if not loaded
     */
    private Playlist load(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;
        // A new loader for each load, so onStartCommand and onDestroy cancel the one in progress.
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The time is taken before opening, so slow opening does not add to the measured
                // age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this,filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if ( ! (loader.isCancelled() || loader.hasFailed()) ) {
                    final long age = timeNow - loader.lastModified;
                    // A maxAge of zero or less turns the check off. A negative age, a save time
                    // after now, counts as stale. Example: saved 25 h ago with the default gives
                    // 90,000,000 > 86,400,000, so the status is STALE and null is returned without
                    // reading.
                    if ( (maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    } ///:~

    /**
     * @param   playlist        the playlist to save
     * @param   filename        the file name to save it under
     */
    private void save(final Playlist playlist, final String filename) {

        if ( (playlist == null) || (filename == null) || "".equals(filename) ) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. onDestroy does not cancel it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this,filename);
                // SAVED is set only after write returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",filename);
                sendBroadcast(broadcast);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
    } ///:~

    /**
     * @param   newStatus       the {@link PlaylistStatus} this PlaylistManager
     *                          will self-report.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // commit() writes synchronously, so the stored status is on disk before any broadcast that
        // follows this call.
        status = newStatus;
        SharedPreferences shPrefs = getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager",MODE_PRIVATE);
        if ( shPrefs != null ) {
            SharedPreferences.Editor editor = shPrefs.edit();
            if ( editor != null ) {
                editor.putString("STATUS",newStatus.name());
                editor.commit();
            }
        }
    } ///:~

    /**
     * @param   privatePrefsRetriever   context used to read the stored status
     * @return  the {@link PlaylistStatus}
     */
    static PlaylistStatus getStatus(final ContextWrapper privatePrefsRetriever) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences shPrefs = privatePrefsRetriever.getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager",MODE_PRIVATE);
        // A missing key leaves the status as UNKNOWN.
        if ( (shPrefs != null) && shPrefs.contains("STATUS") ) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, so
            // renaming a PlaylistStatus constant breaks values already stored.
            retVal = PlaylistStatus.valueOf(shPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    } ///:~

    /**
     * @param   privatePrefsRetriever   context used to read the stored status
     * @return  true if and only if PlaylistManager is currently expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper privatePrefsRetriever) {
        boolean retVal = (getStatus(privatePrefsRetriever) == PlaylistStatus.EXPANDING);
        return retVal;
    } ///:~

    /**
     * @param   privatePrefsRetriever   context used to read the stored status
     * @return  true if and only if PlaylistManager is currently involved in loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper privatePrefsRetriever) {
        PlaylistStatus status = getStatus(privatePrefsRetriever);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    } ///:~

    /**
     * @param   privatePrefsRetriever   context used to read the stored status
     * @return  true if and only if PlaylistManager is currently involved in saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(final ContextWrapper privatePrefsRetriever) {
        PlaylistStatus status = getStatus(privatePrefsRetriever);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    } ///:~

    /**
     * Broadcasts the current status as an error.
     *
     * @param   filename        the file name involved, may be null
     * @param   playlistId      the playlist id involved, may be null
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59697.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is sent as it stands, so callers must call setStatus before
        // broadcastError.
        broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS",status.name());
        if  ( filename != null ) {
        	broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME",filename);
        }
        if ( playlistId != null ) {
        	broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        }
        sendBroadcast(broadcast);
    }

}
