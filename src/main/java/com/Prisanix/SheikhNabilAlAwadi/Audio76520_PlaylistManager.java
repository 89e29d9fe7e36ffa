/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * chosen by intent action, and reports each outcome as a broadcast. A successfully loaded or
 * expanded playlist goes into a static field shared across service instances. An EXPAND or SAVE
 * request therefore works on whatever the last LOAD, EXPAND or setCurrentPlaylist left there. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, and
 * static helpers read the stored copy so other components can query progress. A CANCEL action is
 * acted on in onStartCommand on the main thread, where it flags the loader and expander that the
 * worker thread checks after each step.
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

// Background service that loads, expands and saves playlists
// and broadcasts the outcome of each step
//
public class Audio76520_PlaylistManager extends IntentService
{
    /**
     * Written by the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile; broadcasts report its name as the outcome.
     */
    private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each loadPlaylist and savePlaylist call, so it always refers to the most recent
     * load or save; the main thread reaches it here to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader    playlistStorage;
    /**
     * Set by each EXPAND request that gets Resources; onDestroy and CANCEL use it to cancel a
     * build in progress.
     */
    private volatile Playlist.PlaylistExpander  playlistBuilder;
    /**
     * Set only by a CANCEL action and never cleared, so once set, later LOAD requests on this
     * instance report CANCELLED_LOADING and EXPAND requests skip building.
     */
    private volatile boolean                    cancelled;

    /**
     * Static so a playlist loaded by one request survives for later EXPAND and SAVE requests and
     * for callers of getCurrentPlaylist.
     */
    private static Playlist                     currentPlaylist;

    public Audio76520_PlaylistManager() {
        super("Audio76520_PlaylistManager");
    }
    // end c'tor

    // playlist access ("static" setter)
    //
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    // end setCurrentPlaylist

    // playlist access ("static" getter)
    //
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    // end getCurrentPlaylist

    // overrides

    @Override
    public void onCreate() {
        super.onCreate();
    }
    // end onCreate

    @Override
    public void onDestroy()
    {
        // A running load is flagged CANCELLED, but not while status is SAVING, so a save in
        // progress is not interrupted when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                playlistStorage != null &&
                (playlistStorage.isLoading() || playlistStorage.isSaving()))
        {
            // just cancel running background task
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled only while it is started or expanding; a finished or
        // never-built expander is left alone.
        if (playlistBuilder != null && (
                playlistBuilder.isExpanding() ||
                        playlistBuilder.isStarted()) )
        {
            // cancel the playlist builder
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }
    // end onDestroy

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, whereas onHandleIntent would only reach it after the running request
            // finished.
            if ("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.action.CANCEL".equals(action))
            {
                // if we get here: playlist loading or expanding or saving was cancelled

                cancelled = true;

                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistBuilder != null)
                    playlistBuilder.cancel();

                // stopSelf() without a start id asks the whole service to stop, which leads to
                // onDestroy and its own cancellation checks.
                stopSelf();
            }
        }

        // The super call still queues every intent, CANCEL included, for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    // end onStartCommand

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.action.LOAD".equals(action))
            {
                // load the playlist from the given file

                setStatus(PlaylistStatus.LOADING);

                // The maximum age read next is passed to loadPlaylist, where a value of zero or
                // less disables the age check.
                final String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");
                // maximum age defaults to one day
                long maxAgeInMSecs = intent.getLongExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // check params and filename
                if (filename == null || "".equals(filename))
                {
                    // Reached for a missing or empty filename; an empty name is still put into the
                    // error broadcast, a null one is not.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist result = loadPlaylist(filename,
                        maxAgeInMSecs);

                // Cancellation is checked before the result, so even a fully loaded playlist is
                // discarded and the FRESH status from loadPlaylist is overwritten with
                // CANCELLED_LOADING.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                                 (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if (result != null)
                {
                    if (result != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting because the broadcast carries only the
                        // filename; receivers are expected to fetch the playlist through
                        // getCurrentPlaylist. Status stays FRESH.
                        currentPlaylist = result;

                        // Broadcast the loaded playlist
                        broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
            else if ("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist sourcePlaylist;

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist result;

                // EXPAND has no playlist of its own; it builds on the shared playlist, so a LOAD
                // or setCurrentPlaylist must come first, otherwise the ERROR_EXPANDING branch at
                // the end runs.
                sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null)
                {
                    String sourcePlaylistId = sourcePlaylist.getId();

                    // Each resource id defaults to 0, which is not a valid resource id, so callers
                    // must supply all four; getStringArray throws Resources.NotFoundException for
                    // an unknown id.
                    final int filesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titlesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int descriptionsResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int trackTypesResId = intent.getIntExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");

                    // A null filename passes the empty check here, because "".equals(null) is
                    // false, and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterBuilding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    }
                    else
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            playlistBuilder = new Playlist.PlaylistExpander(
                                    sourcePlaylist.getId(),
                                    sourcePlaylist.getTitle());

                            if (playlistBuilder != null)
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);


                                // The new playlist takes the source's id, title, creation time,
                                // description, author and existing tracks, then appends tracks
                                // built from the four string arrays.
                                result = playlistBuilder
                                        .setCreated(sourcePlaylist.getCreated())
                                        .setDescription(sourcePlaylist.getDescription())
                                        .setAuthor(sourcePlaylist.getAuthor())
                                        .setTracks(sourcePlaylist.getTracks())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                            else
                                result = null;
                        }
                        else
                            result = null;
                    }

                    // Cancellation wins over a built result, so a completed build is dropped if
                    // the expander was cancelled meanwhile.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        // check for cancellation

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (result != null)
                    {
                        // When saveAfterBuilding is true, the status moves on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING within the same request.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (result != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = result;

                            // Broadcast the loaded, expanded playlist
                            broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", result.getId());
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterBuilding)
                        {
                            savePlaylist(result, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.action.SAVE".equals(action))
            {
                // save the current playlist to the given file

                setStatus(PlaylistStatus.SAVING);

                // Saves the shared playlist as it is at this moment; setting SAVING first also
                // stops onDestroy from cancelling the save.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, filename);
            }
            else if ("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand()
            }
        }
    }
    // end onHandleIntent

    // load the specified Playlist
    //
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMSecs)
    {
        Playlist            result = null;

        // Assigned to the field before loading so CANCEL and onDestroy can mark this loader while
        // load runs.
        playlistStorage = new Playlist.PlaylistLoader();

        try
        {
            // Taken before loading, so the age below is measured from when the request started,
            // not from when the file finished reading.
            long ms = System.currentTimeMillis();

            playlistStorage.load(this, filename);
            // A failed load sets ERROR_LOADING and yields no playlist; a cancelled one yields none
            // but leaves the status LOADING for the caller's cancellation check.
            if (playlistStorage.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // A cancelled or failed load gives no playlist.
            if (playlistStorage.isCancelled() || playlistStorage.hasFailed())
                result = null;
            else
            {
                // For example, ms = 1,000,000,000 and lastModified = 999,000,000 give age =
                // 1,000,000 ms, about 17 minutes, which is within the default 86,400,000 and
                // counts as FRESH. A negative age, meaning modified after ms, counts as STALE
                // unless the check is disabled.
                long age = ms - playlistStorage.lastModified;

                // If max age has been specified and we can determine it, use it
                //
                if (maxAgeInMSecs <= 0 || (age >= 0 && age <= maxAgeInMSecs))
                {
                    // The playlist object is built only once the file counts as fresh; a stale
                    // file yields null, which onHandleIntent reports as PLAYLIST_NOT_LOADED.
                    result = playlistStorage.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException fnfx)
        {   setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException iox)
        {
            // The FileNotFoundException handler above must stay first because it is a subclass of
            // IOException; other I/O failures land here.
            iox.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;

    }
    // end loadPlaylist

    // save the specified Playlist
    //
    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
        // A missing playlist or filename is reported as ERROR_SAVING without touching storage.
        if (playlistToSave == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist to write it, and replaces the field so onDestroy sees
            // this save rather than an earlier load.
            playlistStorage = new Playlist.PlaylistLoader(playlistToSave);

            try
            {
                playlistStorage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast file saved
                //
                Intent broadcast = new Intent();
                broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
            catch (IOException iox)
            {
                iox.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }
    // end savePlaylist

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so a broadcast built right after reports this status.
        this.status = status;

        // persist the status
        final SharedPreferences prefs =
                getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus call on any thread right after
                // reads the new value.
                editor.commit();
            }
        }
    }
    // end setStatus

    static PlaylistStatus getStatus(final ContextWrapper caller)
    {
        // UNKNOWN is returned when nothing was ever stored. A stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get the status
        final SharedPreferences prefs =
                caller.getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    // end getStatus

    static boolean isExpanding(final ContextWrapper caller)
    {
        // These helpers read the stored status, so the value persists across service instances
        // until the next setStatus.
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }
    // end isExpanding

    static boolean isLoadingOrExpanding(final ContextWrapper caller)
    {
        final PlaylistStatus status = getStatus(caller);

        // True while a LOAD or EXPAND request is between its first setStatus and its final
        // outcome.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    // end isLoadingOrExpanding

    static boolean isSavingOrExpanding(final ContextWrapper caller)
    {
        final PlaylistStatus status = getStatus(caller);

        // True during SAVE requests and during EXPAND before it reaches EXPANDED or an error.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    // end isSavingOrExpanding

    // Broadcasts an error occurrence to the caller
    //
    private void broadcastError(String filename, String playlistId)
    {
        // Carries the current status field as the reason, so each caller sets the error or cancel
        // status before calling this.
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio76520.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS", status.name());

        // Extras are added only when given, so receivers must allow for either or both to be
        // absent.
        if (filename != null)
            broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcast);
    }
    // end broadcastError
}
// end Audio76520_PlaylistManager
