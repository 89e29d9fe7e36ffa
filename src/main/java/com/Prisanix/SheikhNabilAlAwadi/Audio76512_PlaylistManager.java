/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through broadcasts. onHandleIntent handles one request at a time on the IntentService
 * worker thread. A load reads a file through a Playlist.PlaylistLoader and rejects it when it is
 * too old. An expand appends tracks from string-array resources to the playlist held in memory,
 * and a save writes that playlist through a new loader. The playlist lives in a static field
 * shared by every instance, and each status change is kept both in a field and in private
 * SharedPreferences so that other components can read it with readStatus.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76512_PlaylistManager extends IntentService
{
    /**
     * Name of the private SharedPreferences file; STATUS is the only key written to it.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Public broadcast actions, each sent with CATEGORY_DEFAULT; only NOT_LOADED and ERROR carry
     * the status extra.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_POSSIBLE_ERROR =
            "com.Prisanix.SheikhNabilAlAwadi.Audio76512.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; a load or expand replaces it only on success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel request; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled = false;

    public Audio76512_PlaylistManager()
    {
        super( "Audio76512_PlaylistManager" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone, so an ongoing save carries on;
        // otherwise an active loader is marked cancelled directly through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && ( loader.isLoading() || loader.isSaving() ))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whether or not a save is in progress.
        if (expander != null && ( expander.isExpanding() || expander.isStarted() ))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // onStartCommand runs on the main thread before IntentService queues the intent, so a
        // cancel reaches the running work at once instead of waiting behind it in the queue.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals( action ))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Requests the stop that leads to onDestroy; the intent is still passed to super
                // below, and onHandleIntent has an empty branch for it.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals( action ))
            {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day; a value of 0
                // or less turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 );
                Playlist playlist = null;
                // A missing or empty filename fails before any loader is created, so loadPlaylist
                // and the cancel checks are skipped.
                if (filename == null || filename.equals( "" ))
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else
                {
                    playlist = loadPlaylist( filename, maxAge );
                    // Cancellation is checked before the null result, so a load cut short is
                    // reported as CANCELLED_LOADING rather than NOT_LOADED; an expander left
                    // cancelled by an earlier expand also lands here.
                    if (cancelled || ( loader != null && loader.isCancelled() )
                        || ( expander != null && expander.isCancelled() ))
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if (playlist == null)
                    {
                        // The status set in loadPlaylist, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, goes out with the broadcast so receivers can tell why
                        // nothing loaded.
                        final Intent i = new Intent();
                        i.setAction( ACTION_PLAYLIST_NOT_LOADED );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        i.putExtra( EXTRA_STATUS, status.name() );
                        i.putExtra( EXTRA_FILENAME, filename );
                        sendBroadcast( i );
                    }
                    else
                    {
                        // Status is already FRESH, set inside loadPlaylist.
                        currentPlaylist = playlist;

                        final Intent i = new Intent();
                        i.setAction( ACTION_PLAYLIST_LOADED );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        i.putExtra( EXTRA_FILENAME, filename );
                        sendBroadcast( i );
                    }
                }
            }
            else if (ACTION_EXPAND.equals( action ))
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Read once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the field meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null)
                {
                    // Captured here so both error broadcasts below can name the base playlist.
                    final String basePlaylistId = basePlaylist.getId();

                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String savefilename = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving needs the flag and a filename other than ""; an absent filename extra
                    // is null, passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals( savefilename )
                                                       && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point ends the request before any expander
                    // is made.
                    if (cancelled)
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, basePlaylist.getId() );
                        return;
                    }

                    else
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while it builds.
                            expander = new Playlist.PlaylistExpander( basePlaylist.getId(), basePlaylist.getTitle() );
                            if (expander != null)
                            {

                                // get arrays from res.values.arrays containing info about the tracks to add to the playlist.
                                final String[] files = res.getStringArray( filesResId );
                                final String[] titles = res.getStringArray( titlesResId );
                                final String[] descriptions = res.getStringArray( descriptionsResId );
                                final String[] trackTypesAsStrings = res.getStringArray( trackTypesResId );

                                // build the expanded playlist
                                expandedPlaylist = expander.setDescription( basePlaylist.getDescription() )
                                        .setTracks( basePlaylist.getTracks() )
                                        .setAuthor( basePlaylist.getAuthor() )
                                        .setCreated( basePlaylist.getCreated() )
                                        .addTracks( files, titles, descriptions, trackTypesAsStrings ).build();
                            }
                        }
                    }

                    // Cancellation wins over a null result, so a cancelled build is reported as
                    // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (( expander != null && expander.isCancelled() ))
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, basePlaylistId );
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, basePlaylistId );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        currentPlaylist = expandedPlaylist;

                        // The expanded broadcast goes out before any save, so receivers learn of
                        // the expansion even if the save fails; the save sends its own SAVED or
                        // error broadcast.
                        final Intent i = new Intent();
                        i.setAction( ACTION_PLAYLIST_EXPANDED );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        i.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.getId() );
                        sendBroadcast( i );

                        if (saveAfterExpanding)
                            savePlaylist( expandedPlaylist, savefilename );
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand and the
                    // error carries neither filename nor id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if (ACTION_SAVE.equals( action ))
            {
                setStatus( PlaylistStatus.SAVING );
                // Saves whatever playlist is current; a null one ends in ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }
            else if (ACTION_CANCEL.equals( action ))
            {

            }
        }
    }

    /**
     * Returns a playlist only when the file opens without cancellation or error and is not older
     * than maxAge. If open flags cancellation, the status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist( String filename, long maxAge )
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                // The time is taken before loading, so a slow read does not add to the file's age.
                long current_time = System.currentTimeMillis();
                loader.load( this, filename );
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A failed load already has ERROR_LOADING; the age check runs only for a load that
                // completed.
                if (! loader.isCancelled() && ! loader.hasFailed())
                {
                    long file_time = loader.lastModified;
                    long time_since_update = current_time - file_time;
                    // With maxAge 86,400,000, a file modified 90,000,000 ms ago gives an age above
                    // maxAge, so STALE and null; a lastModified later than now gives a negative
                    // age and also counts as stale.
                    boolean fileNeedsUpdating = (maxAge > 0 && (time_since_update < 0l || time_since_update > maxAge));
                    if (fileNeedsUpdating) {
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        playlist = loader.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status so receivers of NOT_LOADED can tell it apart
                // from a read error.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist, a null or empty filename and an IOException all fall through to the
        // ERROR_SAVING path at the end.
        if (playlist != null && filename != null && ! filename.equals( "" ))
        {
            setStatus( PlaylistStatus.SAVING );
            // Stored in the field, where onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );
            if (loader != null)
            {
                try
                {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );

                    final Intent i = new Intent();
                    i.setAction( ACTION_PLAYLIST_SAVED );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    i.putExtra( EXTRA_FILENAME, filename );
                    sendBroadcast( i );

                    // Returns so that success skips the error status and broadcast below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus( PlaylistStatus status )
    {
        // The field is set first because broadcastError reads this.status, so callers set the
        // status before broadcasting.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences( PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE );
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString( STATUS, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Lets package code install a playlist that a later expand or save request will work on.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Works from any ContextWrapper, so activities or other services can read the last status
     * without binding; UNKNOWN when nothing is stored yet.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences( PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE );
        if (prefs != null && prefs.contains( STATUS ))
            status = PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
        return status;
    }

    static boolean isExpanding( ContextWrapper contextWrapper )
    {
        // Each helper reads the stored status afresh instead of the instance field.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status comes from the field, so setStatus must come first; filename and id are added
     * only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError( String filename, String playlist_id )
    {
        final Intent i = new Intent();
        i.setAction( ACTION_POSSIBLE_ERROR );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( EXTRA_STATUS, status.name() );
        if (filename != null)
            i.putExtra( EXTRA_FILENAME, filename );
        if (playlist_id != null)
            i.putExtra( EXTRA_PLAYLIST_ID, playlist_id );
        sendBroadcast( i );
    }
}
