/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the default category. A static current playlist is
 * shared with callers: a successful load or expand replaces it, and a save writes it to a file.
 * Each step records a status both in a volatile field and in private shared preferences, so other
 * components can poll it through the static helpers. Cancel requests are handled in onStartCommand
 * on the main thread, which marks the running loader or expander so the worker sees the cancel and
 * reports it.
 */
package com.Prisanix.SheikhNabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves the current playlist on a
 * background worker thread and reports the results by broadcast.
 *
 * The status of the service is kept in shared preferences so that activities
 * may query it through the static helpers.
 */
public class Audio59875_PlaylistManager extends IntentService {
	
    /**
     * Actions handled by onHandleIntent; CANCEL is also queued there but is acted on in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts; every one is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS (STALE, NOT_FOUND, ERROR_LOADING or LOADING) and the requested
     * filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus the filename and playlist id only when they are non-null.
     */
    public static final String BROADCAST_ERROR = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Defaults to one day; zero or a negative value turns the age check off in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.STATUS";
    /**
     * Honoured only if the filename is not empty; a null filename still passes that test, and
     * savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Prisanix.SheikhNabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Name-value preference prefs file onto which to put and get values for this service.
     */
    public static final String PREFS_NAME = "com.Prisanix.SheikhNabilAlAwadi.Audio59875.PlaylistManager";

    /**
     * The name of the preference that holds the value for the status of the service.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Current playlist to manage (load, expand, save, etc).
     */
    private static Playlist currentPlaylist;
    
    /**
     * Keep a reference to a PlaylistLoader as a member so that we can cancel it (set its state to CANCELLED)
     * if we are busy and a cancel request is received in the intent.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Mirrors the preference value and is what broadcastError and the NOT_LOADED broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio59875_PlaylistManager() {
		super("Audio59875_PlaylistManager");
	}
	
	/**
	 * Sets the playlist that the next EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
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
		// Cancel a running loader unless it is saving, and any running expander.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

		// Handled here rather than on the worker because onHandleIntent runs requests in order, so
		// a cancel would otherwise wait until the work it should stop had finished.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	
        		// The cancel intent still goes to super and is queued, but onHandleIntent does
        		// nothing with it.
        		stopSelf();
            }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	// Set before the extras are read so pollers see LOADING at once.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	Playlist newPlaylist = null;
        		// A missing or empty name fails without touching the loader; broadcastError adds
        		// the filename only when it is non-null.
        		if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
            		// Checked before success, so a playlist loaded just as a cancel arrived is
            		// dropped and currentPlaylist is left unchanged.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (newPlaylist != null) {
                    	if (newPlaylist != null) {
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Replaced only on success, before the broadcast is sent; the status
            				// stays FRESH as set by loadPlaylist.
            				currentPlaylist = newPlaylist;
            				broadcastIntent.putExtra(Audio59875_PlaylistManager.EXTRA_FILENAME, filename);
            				sendBroadcast(broadcastIntent);
                    	}
            		} else {
            			// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
            			// ERROR_LOADING, or still LOADING if the loader was cancelled without
            			// throwing.
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(Audio59875_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			broadcastIntent.putExtra(Audio59875_PlaylistManager.EXTRA_STATUS, status.name());
            			broadcastIntent.putExtra(Audio59875_PlaylistManager.EXTRA_FILENAME, filename);
            			sendBroadcast(broadcastIntent);
            		}
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	final Playlist newPlaylist;
                
                // Work on a local copy of the static current playlist, so that a change made by an activity
                // does not affect the expansion in progress.
                final Playlist currentPlaylist_ = currentPlaylist;
                
            	String playlistId;
	            
                // Without a current playlist there is nothing to extend, so the result is
                // ERROR_EXPANDING with neither filename nor id.
                if (currentPlaylist_ != null) {
            		playlistId = currentPlaylist_.getId();
            		
            		final int filesResId =
            				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId =
            				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId =
            				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId =
            				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "a.pl" with the flag set gives true; "" gives false
                    // even when the flag is set.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) &&
                    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		
            		// A cancel that arrived before this point skips the resource reads and the
            		// build entirely.
            		if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentPlaylist_.getId());
	                	return;
	                } else {
	                	final Resources r = getResources();
            			if (r != null) {
		                	// Stored in the field so onStartCommand or onDestroy can cancel it
		                	// while the build is running.
		                	expander = new Playlist.PlaylistExpander(currentPlaylist_.getId(), currentPlaylist_.getTitle());
		            		
		                	if (expander != null) {
			            		String filesArray[] = r.getStringArray(filesResId);
			            		String titlesArray[] = r.getStringArray(titlesResId);
			            		String descriptionsArray[] = r.getStringArray(descriptionsResId);
			            		String trackTypesArray[] = r.getStringArray(trackTypesResId);
			
			            		// The new playlist starts from the current author, description,
			            		// creation time and tracks, and then the entries from the four
			            		// resource arrays are added.
			            		newPlaylist = expander.setAuthor(currentPlaylist_.getAuthor())
				                		.setDescription(currentPlaylist_.getDescription())
				                		.setCreated(currentPlaylist_.getCreated())
				                		.setTracks(currentPlaylist_.getTracks())
								        .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
								        .build();
		                	} else {
		                    	newPlaylist = null;
		                	}
		                } else {
		                	newPlaylist = null;
		                }
                    }
                    
            		// Checked after building, so a cancelled expander's result is discarded even
            		// when build returned a playlist.
            		if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (newPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
            			// notify calling activity of success
        	            if (newPlaylist != null) {
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(Audio59875_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	            // Set before sending, so a receiver that calls getCurrentPlaylist on
            	            // the broadcast gets the expanded playlist.
            	            currentPlaylist = newPlaylist;
							final String expandedPlaylistId = newPlaylist.getId();
							broadcastIntent.putExtra(Audio59875_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylistId);
                    		sendBroadcast(broadcastIntent);
        	            }
        	            // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
        	            // and then SAVED or ERROR_SAVING.
        	            if (saveAfterExpanding) {
    	                	savePlaylist(newPlaylist, filename);
        	            }

        	        } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                    }
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
            	
               	final String filename = intent.getStringExtra(EXTRA_FILENAME);
               		
            	// Saves the static playlist as it is when this request is handled, which may
            	// differ from when the request was sent.
            	savePlaylist(currentPlaylist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// cancelling is handled in onStartCommand
            } // end of if cancelling
        } // end of if intent non null
    }

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is fresh enough;
	 * every other outcome returns null and leaves its reason in the status. Example: with the
	 * default day (86,400,000 ms) and a file modified two days earlier, the age is 172,800,000 ms,
	 * which is over the limit, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist newPlaylist = null;
		
		// Kept in the field so a cancel from the main thread can reach this loader during load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Read before load, so the time the load itself takes is not counted in the file's
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		 		// A loader cancelled without failing skips this block, so the status stays LOADING
		 		// and null is returned.
		 		if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTimeMillis - loader.lastModified;

					// A negative age, meaning a modification time later than now, is also treated
					// as STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
		 		}
 			} catch (FileNotFoundException e) {
 				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
 				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return newPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end at the ERROR_SAVING
	 * tail; the return on success skips it.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces the field so onDestroy and onStartCommand act on the saving loader;
        	// onDestroy leaves it alone because the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
            try {
				loader.save(this, filename);
               	setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio59875_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio59875_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        } 
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
	
	private void setStatus(PlaylistStatus status) {
		// The field is set first so a broadcastError on this thread right after reports the new
		// value.
		this.status = status;
		
		// commit() writes synchronously, so getStatus in another component
		// sees the new value once this returns. Blocking here is acceptable on the worker thread.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when the service has never stored a status; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name is not a constant of the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = c.getSharedPreferences(Audio59875_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(Audio59875_PlaylistManager.PREF_STATUS)) {
				String s = settings.getString(Audio59875_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	/**
	 * True while the service is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * True while the service is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends the current status value, so callers must call setStatus before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio59875_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio59875_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio59875_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio59875_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
