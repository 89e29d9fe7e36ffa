/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from the current one plus
 * string-array resources and can then save it, and SAVE writes the current playlist to a file.
 * CANCEL is handled in onStartCommand on the main thread, before it is queued: it sets a flag and
 * cancels the loader or expander held in the shared volatile fields. The static currentPlaylist is
 * written by LOAD and EXPAND and read by EXPAND and SAVE. Each status change is stored in
 * SharedPreferences for the static helpers, and results go out as broadcasts.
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
 * Background service that loads, expands and saves the current Playlist
 * and reports the results through broadcasts.
 */
public class Audio60044_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy and broadcastError; its name is what
	 * EXTRA_STATUS carries in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save and touched from the main thread by CANCEL and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelRequested;

    // global reference to the current Playlist
    private static Playlist currentPlaylist;
    /**
     * Static, so it is held in memory for the process and shared by all service instances; it is
     * not persisted.
     */
    static void setCurrentPlaylist(Playlist pl) { Audio60044_PlaylistManager.currentPlaylist = pl; }
    static Playlist getCurrentPlaylist() { return Audio60044_PlaylistManager.currentPlaylist; }

    private static final String EXTRA_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    /**
     * Carries a PlaylistStatus constant name, taken from the status field when the broadcast is
     * built.
     */
    private static final String EXTRA_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    class Settings
    {
    	/**
    	 * SharedPreferences file that holds the last status under the Status key, so getStatus can
    	 * read it through any ContextWrapper.
    	 */
    	static final String NAME = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager";

    	static final String Status = "STATUS";
    }

    class Broadcasts
    {
        /**
         * Every broadcast below is sent with CATEGORY_DEFAULT added.
         */
        static final String Error = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager.broadcast.ERROR";
        static final String PlaylistExpanded = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String PlaylistSaved = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String PlaylistLoaded = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PlaylistNotLoaded = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    }

    class Actions
    {
    	static final String LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager.action.LOAD";
        static final String EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager.action.EXPAND";
        static final String SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager.action.SAVE";
        static final String CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio60044.PlaylistManager.action.CANCEL";
    }

    public Audio60044_PlaylistManager()
    {
        super("Audio60044_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
    	// During SAVING the loader is left alone, so a save under way is not marked CANCELLED; an
    	// expander is cancelled whatever the status.
    	if(status != PlaylistStatus.SAVING)
    	{
	        // if load was taking place, mark loading as cancelled
	        if(loader != null)
	            if(loader.isLoading() || loader.isSaving())
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

        // if expanding was taking place, mark expanding as cancelled
        if(expander != null)
            if(expander.isExpanding() || expander.isStarted())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would wait behind the current work, so cancellation has to happen
            // here to reach a running load or expand.
            if (Actions.CANCEL.equals(action))
            {
                cancelRequested = true;

                // mark any load as cancelled
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // cancel any expanding
                if (expander != null)
                    expander.cancel();

                // stopSelf() leads to onDestroy, which repeats the cancel checks on the loader and
                // expander.
                stopSelf();
            }
        }

        // Even a CANCEL intent is handed to super, which queues it; it then reaches the empty
        // CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * intent passed is one of the following:
     *      new Intent(Actions.LOAD)
     *          .putExtra(EXTRA_FILENAME, <filename>)
     *          .putExtra(EXTRA_MAX_AGE_MILLISECS, <milliseconds>)
     *
     *      new Intent(Actions.EXPAND)
     *          .putExtra(EXTRA_FILES_RES_ID, <resource array>)
     *          .putExtra(EXTRA_TITLES_RES_ID, <resource array>)
     *          .putExtra(EXTRA_DESCRIPTIONS_RES_ID, <resource array>)
     *          .putExtra(EXTRA_TRACK_TYPES_RES_ID, <resource array>)
     *          .putExtra(EXTRA_SAVE_AFTER_EXPANDING, <true or false>)
     *          .putExtra(EXTRA_FILENAME, <string>)
     *
     *
     *      new Intent(Actions.SAVE)
     *          .putExtra(EXTRA_FILENAME, <filename>)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	String filename = "";
        Playlist result = null;

        if (intent != null)
        {
            String action = intent.getAction();
            
            if (Actions.LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // get filename and load from file
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null; an empty one is put as "".
                if(filename == null || filename.equals(""))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    result = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked only after loadPlaylist returns, so even a loaded
                    // result is dropped here and currentPlaylist stays unchanged.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader reported cancel without throwing.
                        if (result == null)
                        {
                            // failed to load Playlist from file
                            // broadcast that the Playlist was not loaded
                            Intent failed = new Intent();
                            failed.setAction(Broadcasts.PlaylistNotLoaded);
                            failed.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whichever one loadPlaylist left behind.
                            failed.putExtra(EXTRA_STATUS, Audio60044_PlaylistManager.this.status.name());
                            failed.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(failed);
                        }
                        else
                        {
                            if(result != null)
                            {
                                // Playlist was loaded successfully
                                // broadcast for Playlist loaded
                                Intent loaded = new Intent();
                                loaded.setAction(Broadcasts.PlaylistLoaded);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // update global reference to the current Playlist
                                currentPlaylist = result;

                                // The playlist is not put in the intent; receivers find it through
                                // the static currentPlaylist set just above.
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loaded);
                            }
                        }
                    }
                }
            }
            else if (Actions.EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The field is read into a local once, so a later setCurrentPlaylist cannot change
                // the playlist in the middle of this expansion.
                Playlist pl = currentPlaylist;
                String id = null;

                // Each id defaults to 0 when its extra is absent and is passed to getStringArray
                // as it is.
                int files_res = 0;
                int titles_res = 0;
                int descriptions_res = 0;
                int track_types_res = 0;

                if(pl != null)
                {
                    // preserve identifier
                    id = pl.getId();

                    // get resource ids for each track attribute
                    files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // get filename, might be blank, setting to blank will skip saving to the
                    // filename
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // get flag that tells whether to save to filename after expanding
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only an empty filename turns saving off; a null filename keeps the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if("".equals(filename))
                        saveAfterExpanding = false;

                    // check if cancel requested prior to expanding
                    if (cancelRequested)
                    {
                        // This return skips the checks after the build, so the broadcast carries
                        // only the original id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.getId());
                        return;
                    }
                    else
                    {
                        if(pl != null)
                        {
                            Resources res = getResources();
                            if(res != null)
                            {
                                // Stored in the field before building so that CANCEL or onDestroy
                                // on the main thread can cancel it while build() runs.
                                expander = new Playlist.PlaylistExpander(pl.getId(), pl.getTitle());
                                if(expander != null)
                                {
                                    // The four arrays are passed to addTracks in this order:
                                    // files, titles, descriptions, track types.
                                    String[] files = res.getStringArray(files_res);
                                    String[] titles = res.getStringArray(titles_res);
                                    String[] descriptions = res.getStringArray(descriptions_res);
                                    String[] track_types = res.getStringArray(track_types_res);

                                    // Created time, author, description and tracks are copied from
                                    // the current playlist; more tracks come from the resource
                                    // arrays.
                                    result = expander
                                            .setCreated(pl.getCreated())
                                            .setAuthor(pl.getAuthor())
                                            .setDescription(pl.getDescription())
                                            .setTracks(pl.getTracks())
                                            .addTracks(files, titles, descriptions, track_types)
                                            .build();
                                }
                            }
                        }
                    }

                    // check if expander cancelled expansion
                    if (expander != null && expander.isCancelled())
                    {
                        // A cancel reported by the expander wins over any built result; the result
                        // is dropped and currentPlaylist keeps the old playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else
                    {
                        if(result != null)
                        {
                            // When a save follows, this status is replaced by SAVING and then by
                            // SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            if(result != null)
                            {
                                // broadcast for Playlist expanded
                                Intent expanded = new Intent();
                                expanded.setAction(Broadcasts.PlaylistExpanded);
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);

                                // update global reference to the current Playlist to the new expanded Playslist
                                currentPlaylist = result;

                                // The id comes from the built playlist, which the expander was
                                // given as the original playlist's id.
                                expanded.putExtra(EXTRA_PLAYLIST_ID, result.getId());
                                sendBroadcast(expanded);
                            }

                            if(saveAfterExpanding)
                                savePlaylist(result, filename);
                        }
                        else
                        {
                            // handle any expansion errors
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // A null result from build() is reported as ERROR_EXPANDING, with the
                            // id kept from the original playlist.
                            broadcastError(null, id);
                        }
                    }
                }
                else
                {
                    // handle any expansion errors
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist the error broadcast has neither a filename nor a
                    // playlist id extra.
                    broadcastError(null, null);
                }
            }
            else if (Actions.SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; with a null current playlist or an empty
                // filename the save ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // save current Playlist to file
                Playlist pl = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
            else if (Actions.CANCEL.equals(action))
            {
                // cancellation handled in onStartCommand() override
            }
        }
    }

    /**
     * Leaves result null unless the load succeeds, is not cancelled and passes the age check. The
     * status it sets tells why: NOT_FOUND, ERROR_LOADING, STALE, or FRESH on success. A load that
     * is cancelled without failing leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Taken before load() so that the time the load takes does not add to the
                // playlist's age.
                long current_timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // handle cancellation and load failures
                if(!(loader.isCancelled() || loader.hasFailed()))
                {
                    // validate timestamp of the Playlist against the maximum age allowed
                    long age = current_timestamp - loader.lastModified;
                    // Example: a limit of 86400000 and a lastModified 90,000,000 ms ago gives age
                    // 90,000,000 > 86,400,000, so STALE and no result. A negative age, meaning
                    // lastModified is after now, is also STALE, and a limit of 0 or below turns
                    // the check off.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // create Playlist model if load successful
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }

        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException from
     * save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if(pl != null && filename != null && !"".equals(filename))
        {
        	Audio60044_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to save it and replaces any loader left from an
            // earlier load.
            loader = new Playlist.PlaylistLoader(pl);
            if(loader != null)
            {
                try
                {
                    // save Playlist to file
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent saved = new Intent();
                    saved.setAction(Broadcasts.PlaylistSaved);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(saved);
                    return; // to avoid setStatus error at bottom
                }
                catch (IOException e) { e.printStackTrace(); }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /* helper method for setting status in one place,
     * the status is also kept in shared preferences
     * so it can be read by the static helpers below
    */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set before the preference write, so broadcasts built on this thread see the
        // new status at once.
        this.status = status;

        // persist the status in shared preferences
        SharedPreferences settings = getSharedPreferences(Settings.NAME, MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                // save setting & commit changes
                editor.putString(Settings.Status, status.name());
                // commit() writes synchronously, so the stored status is written before the worker
                // goes on.
                editor.commit();
            }
        }
    }

    // helper static methods for checking playlist status
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(Settings.NAME, ContextWrapper.MODE_PRIVATE);
        if(settings != null)
        {
            if(settings.contains(Settings.Status))
                status = PlaylistStatus.valueOf(settings.getString(Settings.Status, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored status, so it works from components that hold no reference to the
        // service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // True only for the two in-progress states LOADING and EXPANDING; results such as FRESH or
        // EXPANDED count as idle.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // SAVING here includes a save started by EXPAND with saveAfterExpanding, once it has set
        // SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // helper method for broadcasting error message
    private void broadcastError(String filename, String playlist_id)
    {
        Intent error = new Intent();
        error.setAction(Broadcasts.Error);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status, so each caller sets the status first to give the reason.
        error.putExtra(EXTRA_STATUS, status.name());
        // Null arguments leave their extras out.
        if(filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if(playlist_id != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        sendBroadcast(error);
    }
}
