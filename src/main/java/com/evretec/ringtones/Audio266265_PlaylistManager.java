/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and keeps it only if it is recent enough, EXPAND rebuilds the current playlist
 * from four string-array resources and may then save it, and SAVE writes the current playlist to a
 * file. Each accepted result goes into a static current playlist shared across the process, is
 * passed to AudioService after a load or expansion, and is announced through LocalBroadcastManager
 * with action names built from getActionPrefix(). Every status change goes through setStatus,
 * which also writes it to private SharedPreferences, so other components can query it through the
 * static is* helpers without a service instance. CANCEL is handled in onStartCommand on the
 * calling thread, by flagging the running loader or expander, instead of waiting behind queued
 * work.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266265_PlaylistManager extends IntentService {
	
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist; it is replaced only after a successful load or expansion, and EXPAND and
     * SAVE use it as their input.
     */
    private static Playlist currentPlaylist;
    
    // PlaylistStatus with respect to the app. as a whole.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // PlaylistManager handles only one request at a time.
    // The following fields should therefore be ok.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread; nothing here clears
     * it, so once it is set, every later LOAD or EXPAND handled by the same instance is reported
     * as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast method; the
     * broadcasts stay inside the app's own process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster; 

    public Audio266265_PlaylistManager() {
        super("Audio266265_PlaylistManager");
    }
    
    /**
     * All actions and broadcasts of this class start with this prefix, while extra keys use a
     * shared PlaylistManager prefix; for example, a load request uses this prefix followed by
     * action.LOAD.
     */
    static public String getActionPrefix() {
    	return "com.evretec.ringtones.Audio266265.PlaylistManager.";
    }
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old its timestamp is; the 24-hour default applies only to
     * LOAD intents that omit the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent load = new Intent(getActionPrefix() + "action.LOAD", null, context,
    			Audio266265_PlaylistManager.class);
    	load.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
    	load.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reads the status last persisted by saveStatus from the same preferences file and gives
     * UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if the
     * stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences savedState;
        PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
        savedState = context.getSharedPreferences("com.evretec.ringtones.Audio266265.PlaylistManager", MODE_PRIVATE);
        if (savedState != null && savedState.contains("STATUS")) {
        	String statusAsString = savedState.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	status_ = PlaylistStatus.valueOf(statusAsString);
        }
    	return status_;
    }
    
    /**
     * Each of these helpers rereads the preferences, so the answer reflects the latest committed
     * status even when called from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with earlier work; the intent is still passed to super, which
     * queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		// Setting the state directly is how the loader is told to stop; loadPlaylist
            		// and onHandleIntent both check isCancelled afterwards.
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which repeats the cancellation for
            	// anything still pending or running.
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap; each branch sets a
     * starting status first and ends by broadcasting its outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    	String filename;
    	String playlistId;
    	int tracksResId;
    	int descriptionsResId;
    	int tracksTitleResId;
    	int trackTypesResId;
    	Playlist newPlaylist;
    	
        if (intent != null) {
        	
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	// The status must be set before loadPlaylist, because loadPlaylist leaves it
            	// unchanged when the loader reports failure without throwing.
            	setStatus(PlaylistStatus.LOADING);
            	filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
            	// maxAge defaults to 24h (= 24 * 60 * 60 * 1000 ms).
            	long maxAge = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	if (filename != null && !"".equals(filename)) {
                	newPlaylist = loadPlaylist(filename, maxAge);
                	// Cancellation wins over any result: even a playlist that loaded fully is
                	// dropped, and not made current, if a CANCEL arrived in the meantime.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (newPlaylist != null) {
                		if (newPlaylist != null) {
                        	Intent loaded = new Intent();
                    		loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    		loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Assigned before sending, so a receiver that calls getCurrentPlaylist
                    		// sees the new playlist.
                    		currentPlaylist = newPlaylist;
                    		loaded.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
                    		loaded.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    		broadcaster.sendBroadcast(loaded);
                		}
                	} else {
            			Intent notLoaded = new Intent();
            			notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            			notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            			// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
            			// ERROR_LOADING, or LOADING when the loader failed without an exception.
            			notLoaded.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
            			notLoaded.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
            			broadcaster.sendBroadcast(notLoaded);
                	}
            	} else {
            		// A null or empty filename fails at once, without creating a loader.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works on whatever LOAD or an earlier EXPAND made current; if there is
            	// none, it fails with ERROR_EXPANDING and an error broadcast that carries no id.
            	newPlaylist = currentPlaylist;
            	Playlist original = newPlaylist;
            	if (newPlaylist != null) {
            		// Captured before expansion, so the error broadcasts below carry the id of the
            		// input playlist.
            		playlistId = newPlaylist.id;
                	// Each id must name a string-array resource; the four arrays are handed
                	// together to expand.
                	tracksResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                	tracksTitleResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                	descriptionsResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	trackTypesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	// Whether the expanded playlist should be saved to filename afterwards.
                	filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                	// A missing filename extra gives null, which passes this test; savePlaylist
                	// then turns that into ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(filename) &&
                			intent.getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                // A CANCEL received before this point skips the expansion entirely and leaves
	                // currentPlaylist unchanged.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, newPlaylist.id);
                		newPlaylist = null;
                		return;
	                } else if (newPlaylist != null) {
	                	Resources resources = getResources();
		            	if (resources != null) {
		            		// Stored in the field before expanding, so onStartCommand and
		            		// onDestroy can cancel it while expand runs.
		            		expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
		    				if (expander != null) {
			    				String [] files = resources.getStringArray(tracksResId);
			            		String [] titles = resources.getStringArray(tracksTitleResId);
			            		String [] descriptions = resources.getStringArray(descriptionsResId);
			            		String [] types = resources.getStringArray(trackTypesResId);
			            		// Metadata that does not come from the resource arrays is copied
			            		// from the current playlist, so the rebuilt playlist keeps it.
			            		expander.description = newPlaylist.description;
			            		expander.category = newPlaylist.category;
			            		expander.version = newPlaylist.version;
			            		expander.author = newPlaylist.author;
			            		newPlaylist = expander.expand(files, titles, descriptions, types).build();
		    				} else {
		    					newPlaylist = null;
		    				}
		            	} else {
		            		newPlaylist = null;
		            	}
	                } else {
	                	newPlaylist = null;
	                }
                	// Checked after expand returns: a cancel during expansion discards the result
                	// even if build produced one.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else if (newPlaylist != null) {
                		// The order is: status EXPANDED, AudioService told with the expanded
                		// playlist, the result made current and broadcast, then the optional save,
                		// which moves the status on to SAVED or ERROR_SAVING.
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(newPlaylist);
                		if (newPlaylist != null) {
                        	Intent expanded = new Intent();
                    		expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    		expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = newPlaylist;
                    		expanded.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    		broadcaster.sendBroadcast(expanded);
                		}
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
            	
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever playlist is current; savePlaylist reports ERROR_SAVING when
            	// none is current or the filename is null or empty.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME"));
            	
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// not handled here, need to do it synchronously, see onStartCommand, above
            }
        }
    }

	/**
	 * Only a loader or expander that is still pending or running gets cancelled; finished ones
	 * keep their state.
	 */
	@Override
    public void onDestroy() {
    	// Notify the loader (unless saving, which is *not* recoverable)
    	// and the expander to cancel.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
	
    /**
     * The single point for status changes, keeping the in-memory field used by broadcasts in step
     * with the persisted copy read by readStatus.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
	
	/**
	 * The status goes SAVING then SAVED on success; a rejected argument or an IOException ends in
	 * ERROR_SAVING with an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field, so a later CANCEL or onDestroy sees this saving loader;
	    	// onDestroy leaves it alone while the status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
    
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

    /**
     * commit writes synchronously, so the new status is stored before the caller goes on to
     * broadcast it.
     */
    private void saveStatus(String key, PlaylistStatus status_) {
        SharedPreferences savedState;
        savedState = getSharedPreferences("com.evretec.ringtones.Audio266265.PlaylistManager", MODE_PRIVATE);
        if (savedState != null) {
	        SharedPreferences.Editor ed = savedState.edit();
	        if (ed != null) {
		        ed.putString(key, status_.name());
		        ed.commit();
	        }
        }
    }

	/**
	 * Returns the playlist only when it loaded without cancel or failure and passes the age check;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist newPlaylist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
				// load from file
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Example with the 24-hour default of 86,400,000 ms: a timestamp 3 hours old gives
				// an age of 10,800,000 and is FRESH; one 25 hours old gives 90,000,000 and is
				// STALE; a timestamp later than now gives a negative age and is also STALE, while
				// a maxAge of 0 or below accepts any age.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check if loaded playlist is "current"
					long age = now - loader.timestamp;
					// only accept a "recent" playlist.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation and makes the playlist current.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file maps to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return newPlaylist;
	}
    
	/**
	 * Reads the status field for the STATUS extra, so callers set the failure status before
	 * calling; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
