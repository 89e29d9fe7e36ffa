/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * rejects it when it is older than a maximum age. EXPAND builds a new playlist from the shared one
 * plus tracks named in string-array resources, and can then save it. SAVE writes the shared
 * playlist to a file. Results go out as broadcasts, and the static sharedPlaylist holds the latest
 * loaded or expanded playlist for other code to read. Every state change passes through setStatus,
 * which also stores it in SharedPreferences so the static getStatus helpers can report progress
 * without a service instance. A CANCEL intent is handled in onStartCommand on the main thread, so
 * it can cancel the tasks that a running intent is using.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59695_PlaylistManager extends IntentService {
    
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance's life every
     * LOAD with a filename ends as CANCELLED_LOADING and every EXPAND that finds a shared playlist
     * ends as CANCELLED_EXPANDING. It is volatile because it is written on the main thread and
     * read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance. It is written after a successful LOAD or EXPAND
     * and by setSharedPlaylist, and read as input by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    /**
     * The loader used by the current load or save. Each loadPlaylist and savePlaylist call
     * replaces it, and it is kept so that onStartCommand and onDestroy can mark it CANCELLED from
     * another thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * The expander created by the current EXPAND. CANCEL or onDestroy cancels it, and
     * onHandleIntent checks it afterwards to report CANCELLED_EXPANDING.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the last status given to setStatus. Broadcasts report its name, and
     * onDestroy reads it to leave a save in progress untouched.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
       
    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio59695_PlaylistManager() {
        super("Audio59695_PlaylistManager");        
    }
    
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }
    
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader is left alone while status is SAVING, so a save under way is not flagged CANCELLED.
	 * Otherwise, a loader that is still loading or saving and an expander that is still running
	 * are both cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.fileTask != null && (this.fileTask.isSaving() ||
			this.fileTask.isLoading())) {
			
			this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expandTask != null && (this.expandTask.isStarted() || this.expandTask.isExpanding())) {
			this.expandTask.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
	 * while onHandleIntent is busy with an earlier intent. The worker thread sees the change
	 * through the volatile fields and the tasks' own cancelled state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel whatever the service is doing
				this.cancelled = true;				
				if (this.fileTask != null) {
					this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}				
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				
				stopSelf();
			}
		}		
		
		// Every intent, CANCEL included, is passed on to IntentService, which queues it for
		// onHandleIntent. The CANCEL branch there does nothing.
		return super.onStartCommand(intent, flags, startId);		
	}

    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap
     * within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored before the extras are checked, so getStatus reports a load
            	// even for one that fails at once.
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(
            		"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME");            	
            	// The default maximum age is 86,400,000 ms, which is 24 hours. A value of zero or
            	// less turns off the age check in loadPlaylist.
            	final long maxAgeMillis = intent.getLongExtra("com.Prisanix.SheikhNabilAlAwadi." +
            		"PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
            	// A missing or empty filename ends as ERROR_LOADING without any file being read.
            	// The error broadcast then leaves out FILENAME when it is null.
            	if (filename == null || "".equals(filename)) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
            	} else {
            		// load playlist from file
            		final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            		
            		// Cancellation is checked before the result, so a playlist read before a
            		// CANCEL arrived is dropped instead of published. Any one of the three flags
            		// is enough.
            		if (this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()) ||
            			(this.expandTask != null && this.expandTask.isCancelled())) {
            			
            			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	this.broadcastError(filename, null);
            		} else if (playlist != null) {
            			// notify listeners
                		if (playlist != null) {
                			final Intent broadcast = new Intent();
                			broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager." +
                				"broadcast.PLAYLIST_LOADED");
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			
                			// The shared playlist is replaced before the broadcast is sent, so a
                			// receiver reacting to PLAYLIST_LOADED gets the new one from
                			// getSharedPlaylist.
                			sharedPlaylist = playlist;
                			
                			broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager." +
                				"extra.FILENAME", filename);

                			this.sendBroadcast(broadcast);
                		}
            		} else {
            			// notify listeners
                		final Intent broadcast = new Intent();
                		// A null playlist without cancellation carries the status left by
                		// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, in STATUS so
                		// receivers can tell the cases apart.
                		broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager." +
                			"broadcast.PLAYLIST_NOT_LOADED");
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager." +
                			"extra.STATUS", this.status.name());                			
                		broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi.PlaylistManager." +
            				"extra.FILENAME", filename);

            			this.sendBroadcast(broadcast);
            		}
            	}
            } else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager.action.EXPAND".equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	// EXPAND works only on the shared playlist. If none has been loaded yet, it ends
            	// as ERROR_EXPANDING and the error broadcast carries neither a filename nor an id.
            	final Playlist playlist = Audio59695_PlaylistManager.sharedPlaylist;
            	
            	if (playlist == null) {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, null);
            	} else {
            		// expand and optionally save the playlist
                	final String playlistId = playlist.getId();
                	final int filesResourceId = intent.getIntExtra(
                		"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager." +
                		"extra.FILES_RES_ID", 0);
                	final int titlesResourceId = intent.getIntExtra(
                		"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager." +
                		"extra.TITLES_RES_ID", 0);
                	final int descriptionsResourceId = intent.getIntExtra(
                		"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager." +
                		"extra.DESCRIPTIONS_RES_ID", 0);
                	final int trackTypesResourceId = intent.getIntExtra(
                		"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager." +
                		"extra.TRACK_TYPES_RES_ID", 0);
                	
                	final String filename = intent.getStringExtra(
                		"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager." +
                		"extra.FILENAME");
                	// Saving needs both a non-empty filename and a true flag, and the flag
                	// defaults to false. A null filename passes the empty-string test and is then
                	// rejected by savePlaylist with ERROR_SAVING.
                	final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                		"com.Prisanix.SheikhNabilAlAwadi.PlaylistManager." +
                		"extra.SAVE_AFTER_EXPANDING", false);
                	
                	final Playlist expandedPlaylist;
                	// The flag is checked only once, before building. A CANCEL that arrives during
                	// the build is caught instead through expandTask.isCancelled below.
                	if (this.cancelled) {
                		// playlist expansion has been cancelled
                		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, playlist.getId());
                		return;
                	} else {
	                    final Resources res = this.getResources();
	                    if (res != null) {
	                        // The expander starts from the current playlist's id and title and
	                        // copies its description, author, creation time and tracks. The tracks
	                        // named in the four resource arrays are added after that, so the
	                        // result keeps the shared playlist's id.
	                        this.expandTask = new Playlist.PlaylistExpander(
	                    		playlist.getId(), playlist.getTitle());
	                        if (this.expandTask != null) {
		                        final String[] files = res.getStringArray(
		                        	filesResourceId);                        	
		                        final String[] titles = res.getStringArray(
		                        	titlesResourceId);                        	
		                        final String[] descriptions = res.getStringArray(
		                        	descriptionsResourceId);                        	
		                        final String[] trackTypes = res.getStringArray(
				                	trackTypesResourceId);                    		
	
	                    		expandedPlaylist = this.expandTask
	                    			.setDescription(playlist.getDescription())
	                    			.setAuthor(playlist.getAuthor())
	                    			.setCreated(playlist.getCreated())
	                    			.setTracks(playlist.getTracks())
	                    			.addTracks(files, titles, descriptions, trackTypes).build();
	                        } else {
	                        	expandedPlaylist = null;
	                        }
                    	} else {
                    		expandedPlaylist = null;
                    	}
                	}
                	
                	// Cancellation takes priority over a built result, so an expansion cancelled
                	// midway never replaces the shared playlist.
                	if (this.expandTask != null && this.expandTask.isCancelled()) {
                		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, playlistId);
                	} else if (expandedPlaylist != null) {
                    	this.setStatus(PlaylistStatus.EXPANDED);

                        // notify listeners
                    	if (expandedPlaylist != null) {
                    		final Intent broadcast = new Intent();
                    		broadcast.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager." +
                    			"broadcast.PLAYLIST_EXPANDED");
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		
                			sharedPlaylist = expandedPlaylist;
                			
                    		broadcast.putExtra("com.Prisanix.SheikhNabilAlAwadi." +
                    			"PlaylistManager.extra.PLAYLIST_ID",
                    			expandedPlaylist.getId());
                    		
                    		this.sendBroadcast(broadcast);
                    	}
                		
                    	// save the playlist if required
                    	if (save) {
                    		// Saving happens after the EXPANDED broadcast. Status then moves on to
                    		// SAVING and ends with either a PLAYLIST_SAVED broadcast or an error
                    		// broadcast.
                    		this.savePlaylist(expandedPlaylist, filename);
                    	}
                	} else {
                		// playlist expansion failed
                    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	this.broadcastError(null, playlistId);
                	}
            	}
            } else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVE writes whichever playlist is shared at this moment. savePlaylist sets
            	// SAVING again and handles a null playlist or filename.
            	this.setStatus(PlaylistStatus.SAVING);
            	
            	this.savePlaylist(sharedPlaylist,
            		intent.getStringExtra("com.Prisanix.SheikhNabilAlAwadi." +
            		"PlaylistManager.extra.FILENAME"));
            } else if ("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager.action.CANCEL".equals(action)) {
            	// do nothing here...because setting cancelled to true further upstream
            	// should have already interrupted the playlist loader
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is fresh
     * enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, except when
     * the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
    	
		this.fileTask = new Playlist.PlaylistLoader();
    	if (this.fileTask != null) {
    		try {
    			// The time is taken before loading, so the age measures the file against the
    			// moment the request started.
    			final long now = System.currentTimeMillis();
        		this.fileTask.load(this, filename);
        		if (this.fileTask.hasFailed()) {
        			this.setStatus(PlaylistStatus.ERROR_LOADING);
        		}
            	if (this.fileTask.isCancelled() || this.fileTask.hasFailed()) {
            		// playlist loading has been cancelled or failed
            	} else {
            		// For example, with the default one-day limit, a file modified 25 hours
            		// earlier has an age of 90,000,000, which is more than 86,400,000, so it is
            		// STALE. A modification time in the future gives a negative age and is STALE
            		// too.
            		final long age = now - this.fileTask.lastModified;
            		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            			this.setStatus(PlaylistStatus.STALE);
            		} else {
            			playlist = this.fileTask.createPlaylist(this);
            			
            			this.setStatus(PlaylistStatus.FRESH);
            		}
            	}
    		} catch (FileNotFoundException e) {
            	// FileNotFoundException is caught before its parent IOException, so a missing file
            	// gets NOT_FOUND rather than ERROR_LOADING.
            	this.setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	
    	return playlist;
    }
    
    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it writes
     * through a new loader built from the playlist and broadcasts PLAYLIST_SAVED only after save
     * returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    	} else {
    		this.setStatus(PlaylistStatus.SAVING);
    		
    		this.fileTask = new Playlist.PlaylistLoader(playlist);
    		
    		try {
    			this.fileTask.save(this, filename);
    			this.setStatus(PlaylistStatus.SAVED);
    			
    			final Intent intent = new Intent();
    			intent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager." +
    				"broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra("com.Prisanix.SheikhNabilAlAwadi." +
    				"PlaylistManager.extra.FILENAME", filename);
    			this.sendBroadcast(intent);
    		} catch (IOException e) {
    			e.printStackTrace();    			
    			this.setStatus(PlaylistStatus.ERROR_SAVING);		
    			this.broadcastError(filename, null);
    		}
    	}
    }
    
    /**
     * commit writes synchronously, so once setStatus returns, getStatus can read the stored status
     * from any component of the app, even after this service has stopped.
     */
    private void setStatus(PlaylistStatus value) {
    	this.status = value;
    	
    	final SharedPreferences preferences = this.getSharedPreferences(
    		"com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager",
    		MODE_PRIVATE);
    	if (preferences != null) {
    		final SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString("STATUS", value.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Reads the status last stored by setStatus, and returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences preferences = context.getSharedPreferences(
    		"com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager",
    		MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		value = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return value;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	// return true if the playlist is currently being expanded
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	// return true if the playlist is currently being loaded or expanded
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	// return true if the playlist is currently being saved or expanded
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * STATUS always carries the current status name. FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction("com.Prisanix.SheikhNabilAlAwadi.Audio59695.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.Prisanix.SheikhNabilAlAwadi." +
    		"PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null) {
    		intent.putExtra("com.Prisanix.SheikhNabilAlAwadi." +
    			"PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.Prisanix.SheikhNabilAlAwadi." +
    			"PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	this.sendBroadcast(intent);
    }
}
