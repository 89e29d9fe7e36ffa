package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Strategy:
 * ---------
 * This IntentService runs the blocking playlist operations (load, expand, save)
 * on its own worker thread so they do not block the main thread.
 * Results are reported by broadcasts in the android.intent.category.DEFAULT category.
 * 
 * Load a playlist:
 *   - startService with action --.action.LOAD
 *                       extras --.extra.FILENAME
 *                              --.extra.MAX_AGE_MILLISECS (optional)
 *   - then either --.broadcast.PLAYLIST_LOADED with --.extra.FILENAME
 *     or          --.broadcast.PLAYLIST_NOT_LOADED with --.extra.STATUS and --.extra.FILENAME
 * 
 * Expand the loaded playlist:
 *   - startService with action --.action.EXPAND
 *                       extras --.extra.FILES_RES_ID
 *                              --.extra.TITLES_RES_ID
 *                              --.extra.DESCRIPTIONS_RES_ID
 *                              --.extra.TRACK_TYPES_RES_ID
 *                              --.extra.FILENAME and --.extra.SAVE_AFTER_EXPANDING (optional)
 *   - then --.broadcast.PLAYLIST_EXPANDED with --.extra.PLAYLIST_ID
 * 
 * Save the current playlist:
 *   - startService with action --.action.SAVE
 *                       extra  --.extra.FILENAME
 *   - then --.broadcast.PLAYLIST_SAVED with --.extra.FILENAME
 * 
 * Cancel the current action:
 *   - startService with action --.action.CANCEL
 *   - handled in onStartCommand; the service stops itself
 * 
 * Failures are reported by --.broadcast.ERROR with --.extra.STATUS
 * (one of PlaylistStatus.name()) and, where known, --.extra.FILENAME
 * and --.extra.PLAYLIST_ID.
 * 
 * The last status is also stored in shared preferences so that other
 * components can query it with isExpanding, isLoadingOrExpanding and
 * isSavingOrExpanding.
 */
public class Audio76416_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Read and written both on the main thread (onStartCommand, onDestroy) and on the worker
     * thread running onHandleIntent, hence volatile on these four fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Another component may retrieve a reference 
     * to this using getCurrentPlaylist.
     * 
     * @param playlist the playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current playlist is replaced when a load or expand
     * action finishes, so callers should not rely on it while
     * such an action is running.
     * 
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    public Audio76416_PlaylistManager() {
        super("Audio76416_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// If a current operation is in progress
    	// stop it! In particular, stop loading/expanding the playlist
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isStarted() || expander.isExpanding())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Is this intent a "cancel" action?
    	// If so, set cancelRequested to cancel the current operation
    	boolean isCancellingOperation = false;
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			isCancellingOperation = true;
    		}
    	}
    	
    	// If it is a "cancel", deal with it here. Do NOT wait for
    	// the onHandleIntent method to get to it. By then, it will be too
    	// late if the current operation is just about done
    	if (isCancellingOperation) {
    		// Set on the main thread while onHandleIntent may still be running; LOAD checks it
    		// after reading the file, EXPAND before starting.
    		cancelRequested = true;
    		
	    	// If a current operation is in progress
	    	// stop it! In particular, stop loading/expanding the playlist
	    	if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}

	    	// One last thing for a "cancel" action:
	    	// stop this service!
    		stopSelf();
    	}
    	
        // The cancel intent is still queued to onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Flag state once for all of "ACTION_LOAD" here
            	setStatus (PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit is 86400000 ms, i.e. 24 h (24 × 60 × 60 × 1000). Zero or negative
                // disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	// Load it!
                	Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

	                // Set the status to cancelled loading if
	                // a cancel was requested
	                if (cancelRequested || 
	                		(loader != null && loader.isCancelled()) ||
	                		(expander != null && expander.isCancelled())){
	                	// A cancel wins over any load result. Even a successfully loaded playlist
	                	// is dropped, and currentPlaylist stays unchanged.
	                	setStatus (PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError (filename, null);
	                }
	                else {
	                	if (loadedPlaylist == null) {
	                		// Can't load it!
	                		final Intent broadcast = new Intent();
	                		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Carries the status left by loadPlaylist: NOT_FOUND, STALE or
	                		// ERROR_LOADING.
	                		broadcast.putExtra(EXTRA_STATUS, this.status.name());
	                		broadcast.putExtra(EXTRA_FILENAME, filename);
	                		sendBroadcast(broadcast);
	                	}
	                	else {
		                	// Send a notification that the playlist WAS LOADED
		                	final Intent broadcast = new Intent();
		                	broadcast.setAction(ACTION_PLAYLIST_LOADED);
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replaced before the broadcast so receivers calling
		                	// getCurrentPlaylist see the new playlist; the stored status stays
		                	// FRESH.
		                	currentPlaylist = loadedPlaylist;
		                	broadcast.putExtra(EXTRA_FILENAME, filename);
		                	sendBroadcast(broadcast);
	                	}
	                }
                }
                else {
                	// No filename was provided!
                	// Can't load it!
                	setStatus (PlaylistStatus.ERROR_LOADING);
                	broadcastError (filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus (PlaylistStatus.EXPANDING);

                // Works on a local copy so a concurrent setCurrentPlaylist cannot swap the
                // playlist part-way through.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
	                Playlist expandedPlaylist = null;
	                boolean saveAfterExpand = false;
	                // Get the extras
	                String playlistId = playlist.getId();
	                // All four resource ids are required. The default 0 is not a valid resource
	                // id, and getStringArray throws Resources.NotFoundException for it.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	               	// A missing (null) filename passes this check; savePlaylist then reports
	               	// ERROR_SAVING for it.
	               	if (!"".equals(filename)) {
	               		saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	               	}

	            	if (cancelRequested) {
	            		setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError (null, playlist.getId());
	            		return;
	            	}
	            	else {
	                	// Expand it!
	                	final Resources resources = getResources();
	                	if (resources != null) {
	                    	// Build an expander from the loaded playlist and
	                    	// expand it with the string arrays from the resources
	                        expander = new Playlist.PlaylistExpander(playlist.getId(), playlist.getTitle());
	                        if (expander != null) {
		                		String [] files = resources.getStringArray(filesResId);
		                		String [] titles = resources.getStringArray(titlesResId);
		                		String [] descriptions = resources.getStringArray(descriptionsResId);
		                		String [] trackTypes = resources.getStringArray(trackTypesResId);
		                		// The four arrays are passed in this fixed order: files, titles,
		                		// descriptions, track types.
		                		expandedPlaylist = expander.setTracks(playlist.getTracks())
		                    			.setDescription(playlist.getDescription())
		                    			.setAuthor(playlist.getAuthor())
		                    			.setCreated(playlist.getCreated())
		                    			.addTracks(files, titles, descriptions, trackTypes)
		                    			.build();
	                        }
	                	}
	                }
	            	
	                // Set the status to cancelled expanding if
	                // the expander was cancelled
	                if (expander != null && expander.isCancelled()){
	                	// Cancellation takes precedence over both a null and a completed result.
	                	setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError (null, playlistId);
	                }
	                else {
		                if (expandedPlaylist == null) {
		                     // Can't expand it!
		  					setStatus (PlaylistStatus.ERROR_EXPANDING);
		  					broadcastError (null, playlistId);
		                }
		                else {
		                	// Send a notification that the playlist WAS EXPANDED
		  					setStatus (PlaylistStatus.EXPANDED);
		                	final Intent broadcast = new Intent();
		                	broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replaced before the broadcast, as with a load, so receivers see
		                	// the expanded playlist.
		                	currentPlaylist = expandedPlaylist;
		                	broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
		                	sendBroadcast(broadcast);
		  					
		                	// Is the playlist to be saved? proceed if set to true!
		                	if (saveAfterExpand){
		                		// Runs after the EXPANDED broadcast. The status then moves on to
		                		// SAVING and ends as SAVED or ERROR_SAVING.
		                		savePlaylist (expandedPlaylist, filename);
		                	}
		                }
	                }
                }
                else {
                	// No playlist was loaded!
                	// Can't expand it!
                	setStatus (PlaylistStatus.ERROR_EXPANDING);
                	broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus (PlaylistStatus.SAVING);

                // A null currentPlaylist or a null or empty filename ends as ERROR_SAVING inside
                // savePlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
              	// Save the playlist
                savePlaylist (currentPlaylist, filename);
           }
            else {
            	// Cancel intents reach here because onStartCommand still queues them; all their
            	// work is done there.
            	if (ACTION_CANCEL.equals(action)) {
                	// Do NOT do anything! 
            		// The work was done in the onStartCommand method
            	}
            }
        }
    }
    
    /**
     * Returns null unless the file was read, was neither cancelled nor failed, and is young
     * enough. Age is measured from just before the read. With the 24 h limit, a timestamp 25 h old
     * is STALE. A timestamp later than now (negative age) is also STALE unless the limit is
     * disabled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillSecs) {
    	Playlist loadedPlaylist = null;
    	
    	// Kept in the field so onStartCommand and onDestroy can cancel the read.
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
		        if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					if (maxAgeInMillSecs <= 0 || (age >= 0 && age <= maxAgeInMillSecs)) {
						// Age isn't an issue. You asked for no limit age
						// or playlist age just happens to be within limits
						loadedPlaylist = loader.createPlaylist(this);
						setStatus (PlaylistStatus.FRESH);
					}
					else {
						setStatus (PlaylistStatus.STALE);
					}
		        }
			} 
			catch (FileNotFoundException e) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
        }
    	
    	return loadedPlaylist;
    }

    /**
     * Every path that does not reach the SAVED broadcast (null playlist, null or empty filename,
     * IOException) ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean playlistWasSaved = false;
    	if (playlist != null) {
    		if (filename != null && !"".equals(filename)) {
    			this.setStatus(PlaylistStatus.SAVING);
	    		// Reuses the loader field for writing; onDestroy skips cancelling it while SAVING.
	    		this.loader = new Playlist.PlaylistLoader(playlist);
	    		if (loader != null) {
	    			try {
	    				loader.save(this, filename);
	    				
	    				playlistWasSaved = true;
	    				// Send a notification that the playlist WAS SAVED
	    				this.setStatus (PlaylistStatus.SAVED);
	                	final Intent broadcast = new Intent();
	                	broadcast.setAction(ACTION_PLAYLIST_SAVED);
	    	        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	broadcast.putExtra(EXTRA_FILENAME, filename);
	                	this.sendBroadcast(broadcast);
	    			}
	    			catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    		}
    		}
    	}
  	
    	if (!playlistWasSaved) {
			// Send a notification that the playlist was NOT saved
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
    	}
    }
    
    /**
     * commit writes before returning. It is called only on onHandleIntent's worker thread,
     * directly or through loadPlaylist and savePlaylist, so the main thread never waits on it.
     */
    private void setStatus (PlaylistStatus newStatus) {
        this.status = newStatus;

        // Save the status for later use
        SharedPreferences sp = getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
        	SharedPreferences.Editor spe = sp.edit();
        	if (spe != null) {
        		spe.putString("STATUS", 
        				this.status.name());
        		spe.commit();
        	}
        }
    }

    /**
     * Reflects only the last stored value, which remains after the service stops. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus (ContextWrapper callingActivity) {
        PlaylistStatus statusOnEntry = PlaylistStatus.UNKNOWN;
        
        // Retrieve the previous status, if any
        SharedPreferences sp = callingActivity.getSharedPreferences("com.Prisanix.SheikhNabilAlAwadi.Audio76416.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
        	if (sp.contains("STATUS")) {
        		statusOnEntry = PlaylistStatus.valueOf(
        				sp.getString("STATUS", 
		        				PlaylistStatus.UNKNOWN.name()
        				  ));
	        }
        }
        
        return statusOnEntry;
    }

	
    /**
     * @param callingActivity context used to read the stored status
     * @return whether the stored status is EXPANDING
     */
    static boolean isExpanding (ContextWrapper callingActivity) {
    	boolean service_is_expanding = false;
    	
        // Retrieve the previous status, if any
    	PlaylistStatus statusOnEntry = Audio76416_PlaylistManager.getStatus(callingActivity);
        if (statusOnEntry != null && statusOnEntry == PlaylistStatus.EXPANDING) {
       		service_is_expanding = true;
        }

        return service_is_expanding;
    }

	
    /**
     * @param callingActivity context used to read the stored status
     * @return whether the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding (ContextWrapper callingActivity) {
    	boolean service_is_busy = false;
    	
        // Retrieve the previous status, if any
    	PlaylistStatus statusOnEntry = Audio76416_PlaylistManager.getStatus(callingActivity);
        if (statusOnEntry != null && 
           (statusOnEntry == PlaylistStatus.LOADING || statusOnEntry == PlaylistStatus.EXPANDING)
        ) {
       		service_is_busy = true;
        }

        return service_is_busy;
    }

    /**
     * Reads the stored status, so it can report SAVING or EXPANDING even when no service instance
     * is running.
     */
    static boolean isSavingOrExpanding (ContextWrapper callingActivity) {
    	boolean service_is_busy = false;
    	
        // Retrieve the previous status, if any
    	PlaylistStatus statusOnEntry = Audio76416_PlaylistManager.getStatus(callingActivity);
        if (statusOnEntry != null && 
           (statusOnEntry == PlaylistStatus.SAVING || statusOnEntry == PlaylistStatus.EXPANDING)
        ) {
       		service_is_busy = true;
        }

        return service_is_busy;
    }

	/**
	 * EXTRA_STATUS always holds the current status; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	final Intent broadcast = new Intent();
    	broadcast.setAction(ACTION_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	sendBroadcast(broadcast);
	}

}
