/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast. Loading reads a file through a
 * PlaylistLoader and keeps the result in a static field only when the file is not older than a
 * maximum age. Expanding copies that kept playlist into a PlaylistExpander, appends tracks from
 * four string-array resources and replaces the kept playlist, optionally saving it afterwards.
 * Saving writes the kept playlist through a new loader. Each step records a PlaylistStatus in a
 * field and also commits it to private shared preferences, so other components can poll progress
 * through the static status helpers. A cancel intent takes effect in onStartCommand, ahead of the
 * queue, by flagging the service and cancelling the current loader or expander.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76582_PlaylistManager extends IntentService {
/**
 * A helper that handles loading, expanding, and saving
 * playlists using:
 * <pre>
 *     startService (new Intent (context, Audio76582_PlaylistManager.class)
 *         .setAction (action) ...
 * </pre>
 * <p>Upon completion, the service broadcasts either:
 * <pre>
 *     BROADCAST_PLAYLIST_LOADED
 *         with extra EXTRA_FILENAME.
 *     BROADCAST_PLAYLIST_NOT_LOADED
 *         with extras EXTRA_STATUS and EXTRA_FILENAME.
 *     BROADCAST_PLAYLIST_EXPANDED
 *         with extra EXTRA_PLAYLIST_ID.
 *     BROADCAST_PLAYLIST_SAVED
 *         with extra EXTRA_FILENAME.
 * </pre>
 * or, if loading, saving or expanding fails:
 * <pre>
 *     BROADCAST_ERROR
 *         with extra EXTRA_STATUS
 *         and extra EXTRA_PLAYLIST_ID
 *             or EXTRA_FILENAME.
 * </pre>
 */

    static final String ACTION_LOAD
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager.action.LOAD";
    /**
     * Expands the playlist already kept by setPlaylist, so a load or an earlier expand must have
     * stored one first.
     */
    static final String ACTION_EXPAND
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand rather than onHandleIntent, because queued work would only reach
     * it after the running request had finished.
     */
    static final String ACTION_CANCEL
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager.action.CANCEL";

    /**
     * The four resource-id extras must each name a string-array resource; their default of 0 names
     * none, and Resources.getStringArray throws for an id it cannot find.
     */
    static final String EXTRA_FILES_RES_ID
        = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
        = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the expand intent also carries a non-empty EXTRA_FILENAME to save to.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILENAME
        = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS
        = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID
        = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS
        = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";

    static final String BROADCAST_PLAYLIST_LOADED
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_ERROR
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the persisted status, read back by
     * getStatus.
     */
    private static final String PREF_FILENAME
        = "com.Prisanix.SheikhNabilAlAwadi.Audio76582.PlaylistManager";
    private static final String PREF_STATUS
        = "STATUS";

    // Last playlist that was loaded or expanded.
    //
    private static Playlist playlist;
    /**
     * The playlist is static, so it outlives this service instance and can be read by any
     * component once a LOADED or EXPANDED broadcast arrives.
     */
    static void setPlaylist (Playlist p) { playlist = p; }
    static Playlist getPlaylist ()       { return playlist; }

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields, not locals, so that a cancel request or onDestroy can reach the loader or
     * expander that the worker thread is using at that moment.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio76582_PlaylistManager () { super ("Audio76582_PlaylistManager"); }

    ///////////
    //  Life
    ///////////

    @Override public void onCreate ()
        { super.onCreate (); }

    /**
     * Reads the in-memory status rather than the persisted one; while a save is under way the
     * loader is left running so the file is written to the end.
     */
    @Override public void onDestroy ()
    {
        // Cancel a running loader (unless saving) and a running expander.
        //
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isLoading () || loader.isSaving ())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
            if (expander.isExpanding () || expander.isStarted ())
                expander.cancel ();

        super.onDestroy ();
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, so a cancel
     * here can interrupt the request that onHandleIntent is running now.
     */
    @Override public int onStartCommand
        (Intent intent, int flags, int startid)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();
            if (ACTION_CANCEL.equals (action))
            {
                // Mark the service as cancelled so that
                // onHandleIntent() stops its work.
                //
                cancelled = true;

                // Cancel any loader or expander already created.
                //
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null) expander.cancel ();

                // The cancel intent is still passed to super afterwards and reaches
                // onHandleIntent, where it does nothing.
                stopSelf ();
            }
        }

        return super.onStartCommand (intent, flags, startid);
    }

    /**
     * Called on the worker thread once per queued intent; an unknown or missing action falls
     * through with no broadcast.
     */
    @Override protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();

            if (ACTION_LOAD.equals (action))
            {
                setStatus (PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Playlist lasts a day by default (1000ms * 60s * 60m * 24h).
                //
                if (filename != null && ! "".equals (filename))
                {
                    final Playlist p = loadPlaylist (filename, maxAge);
                    // Cancellation can come from three places: the service flag, the loader, or
                    // the expander, the last only when an expander is left over from an earlier
                    // expand on this instance.
                    if (! cancelled
                        && (loader         == null || ! loader.isCancelled ())
                        && (expander == null || ! expander.isCancelled ()))
                    {
                        // A null result is not an error broadcast but a NOT_LOADED one, because
                        // loadPlaylist also returns null when the file is simply stale or absent.
                        if (p != null)
                        {
                            if (p != null)
                            {
                                Intent out_intent = new Intent ();

                                // Broadcast that a new playlist is loaded
                                // and pass its filename as extra.
                                //
                                out_intent.setAction (BROADCAST_PLAYLIST_LOADED);
                                out_intent.addCategory (Intent.CATEGORY_DEFAULT);

                                // Keep the loaded playlist.
                                //
                                Audio76582_PlaylistManager.setPlaylist (p);
                                out_intent.putExtra (EXTRA_FILENAME, filename);

                                sendBroadcast (out_intent);
                            }
                        }
                        else
                        {
                            Intent out_intent = new Intent ();
                            out_intent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                            out_intent.addCategory (Intent.CATEGORY_DEFAULT);

                            // Carries the reason set by loadPlaylist(): STALE, NOT_FOUND,
                            // ERROR_LOADING.
                            out_intent.putExtra (EXTRA_STATUS, status.name ());
                            out_intent.putExtra (EXTRA_FILENAME, filename);

                            sendBroadcast (out_intent);
                        }
                    }
                    else
                    {
                        // If the loader was cancelled, loadPlaylist left the status at LOADING,
                        // and this line replaces it with the cancellation status before the error
                        // is sent.
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                }
                else
                {
                    // A null or empty filename ends here without touching any file; with a null
                    // filename the error broadcast carries no EXTRA_FILENAME.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            }
            else if (ACTION_EXPAND.equals (action))
            {
                setStatus (PlaylistStatus.EXPANDING);

                // The playlist to expand comes from the static field, not from the intent; when
                // none has been kept, the else branch reports ERROR_EXPANDING with only
                // EXTRA_STATUS.
                final Playlist p = Audio76582_PlaylistManager.getPlaylist ();
                String pid = null;

                if (p != null)
                {
                    pid = p.getId ();

                    final int files_id
                        = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    final int titles_id
                        = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    final int descs_id
                        = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_id
                        = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename
                        = intent.getStringExtra (EXTRA_FILENAME);

                    // For example, filename "list" with the extra true gives save true, while
                    // filename "" gives false whatever the extra says; a missing filename also
                    // gives true here, and savePlaylist then reports ERROR_SAVING.
                    final boolean save =
                        ! "".equals (filename)
                            && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // Skip the expansion if this service was cancelled.
                    //
                    if (cancelled)
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, p.getId ());
                        return;
                    }
                    else
                    {
                        final Resources res = getResources ();
                        if (res != null)
                        {
                            // The expander starts from the kept playlist's id, title, tracks,
                            // description, author and creation time, so the expanded playlist
                            // keeps the same id.
                            expander = new Playlist.PlaylistExpander (p.getId (), p.getTitle ());

                            if (expander != null)
                            {
                                // All four arrays are read before building, so a wrong resource id
                                // throws here before any track is added.
                                String [] files  = res.getStringArray (files_id),
                                          titles = res.getStringArray (titles_id),
                                          descs  = res.getStringArray (descs_id),
                                          types  = res.getStringArray (types_id);

                                expanded = expander
                                    .setTracks (p.getTracks ()).setDescription (p.getDescription ())
                                    .setAuthor (p.getAuthor ()).setCreated (p.getCreated ())
                                    .addTracks (files, titles, descs, types).build ();
                            }
                        }
                    }

                    // Checked before the result, so a cancel that arrives during build reports
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if (expander != null && expander.isCancelled ())
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, pid);
                    }
                    else if (expanded != null)
                    {
                        setStatus (PlaylistStatus.EXPANDED);

                        if (expanded != null)
                        {
                            Intent out_intent = new Intent ();

                            // Broadcast that the playlist is expanded
                            // and pass the playlist's id as extra.
                            //
                            out_intent.setAction (BROADCAST_PLAYLIST_EXPANDED);
                            out_intent.addCategory (Intent.CATEGORY_DEFAULT);

                            // Keep the expanded playlist.
                            //
                            Audio76582_PlaylistManager.setPlaylist (expanded);
                            out_intent.putExtra (EXTRA_PLAYLIST_ID, expanded.getId ());
                            sendBroadcast (out_intent);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers see that first;
                        // the status then moves on to SAVING and SAVED or ERROR_SAVING.
                        if (save) savePlaylist (expanded, filename);
                    }
                    else
                    {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, pid);
                    }
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action))
            {
                setStatus (PlaylistStatus.SAVING);
                // Saves whatever playlist is kept at the time this intent is handled; a null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist (Audio76582_PlaylistManager.getPlaylist (),
                              intent.getStringExtra (EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals (action)){}
        }
    }

    /**
     * Returns the playlist only when it loads without failure or cancellation and passes the age
     * check; every null return leaves a status for the caller to report, except a cancel, which
     * leaves LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAge)
    {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader ();
        if (loader != null)
        {
            try
            {
                // Taken before loading starts, so the age is measured from the time of the request
                // rather than from the end of a slow read.
                long now = System.currentTimeMillis ();
                loader.load (this, filename);
                // A failed load is flagged without an exception, so it is caught here and then
                // returned as null below.
                if (loader.hasFailed ())
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }

                // Stop if loading was cancelled or failed.
                //
                if (loader.isCancelled () || loader.hasFailed ())
                    return null;

                long age = now - loader.lastModified;
                // A max age of zero or less turns the freshness check off. A negative age
                // means the stored timestamp is later than now and counts as stale. For example,
                // with the default max age of 86400000 and a file saved 25 hours ago, age is
                // 90000000, so the playlist is STALE and null is returned.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    // Discard invalid or stale playlist.
                    //
                    setStatus (PlaylistStatus.STALE);
                }
                else
                {
                    // The playlist is built only after the file passes the age check, so stale
                    // data is never turned into a Playlist.
                    p = loader.createPlaylist (this);
                    setStatus (PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is its subclass; the
                // order gives a missing file its own NOT_FOUND status.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Broadcasts SAVED on success; a null playlist, a null or empty filename, or an IOException
     * from save all reach the ERROR_SAVING path below.
     */
    private void savePlaylist (Playlist p, String filename)
    {
        if (p != null && filename != null && ! "".equals (filename))
        {
            setStatus (PlaylistStatus.SAVING);

            // Stored in the loader field while the status is SAVING, which is what makes onDestroy
            // leave this save alone.
            loader = new Playlist.PlaylistLoader (p);
            try
            {
                loader.save (this, filename);

                setStatus (PlaylistStatus.SAVED);
                Intent out_intent = new Intent ();
                out_intent.setAction (BROADCAST_PLAYLIST_SAVED);
                out_intent.addCategory (Intent.CATEGORY_DEFAULT);
                out_intent.putExtra (EXTRA_FILENAME, filename);
                sendBroadcast (out_intent);

                // Returns early so that success skips the error status and broadcast after the if
                // block.
                return;
            }
            catch (IOException e) { e.printStackTrace (); }
        }

        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the next step and before
     * any broadcast that follows it, and a polling component reads the same value the field holds.
     */
    private void setStatus (PlaylistStatus ps)
    {
        status = ps;
        SharedPreferences prefs = getSharedPreferences (PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                editor.putString (PREF_STATUS, ps.name ());
                editor.commit ();
            }
        }
    }
    /**
     * Falls back to UNKNOWN when no status was ever stored; a stored name must match a
     * PlaylistStatus constant, as valueOf throws for any other.
     */
    static PlaylistStatus getStatus (ContextWrapper context)
    {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences (PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains (PREF_STATUS))
        {
            ps = PlaylistStatus.valueOf (prefs.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name ()));
        }
        return ps;
    }

    /**
     * These helpers read only the persisted value, which stays as the last setStatus left it until
     * the next one, whether or not the service is still running.
     */
    static boolean isExpanding (ContextWrapper context)
    {
        return getStatus (context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus ps = getStatus (context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus ps = getStatus (context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Takes its reason from the current status, so callers set the status first; each extra is
     * added only when its argument is non-null.
     */
    private void broadcastError (String filename, String playlist_id)
    {
        Intent out_intent = new Intent ();

        out_intent.setAction (BROADCAST_ERROR);
        out_intent.addCategory (Intent.CATEGORY_DEFAULT);
        out_intent.putExtra (EXTRA_STATUS, status.name ());

        if (filename != null)
        out_intent.putExtra (EXTRA_FILENAME, filename);
        if (playlist_id != null)
        out_intent.putExtra (EXTRA_PLAYLIST_ID, playlist_id);

        sendBroadcast (out_intent);
    }
}
