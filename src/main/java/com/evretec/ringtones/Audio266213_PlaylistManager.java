/*
 * Runs playlist work on the IntentService worker thread. A load reads a playlist file through
 * PlaylistLoader and may reject it as stale. An expand builds a new playlist from the shared
 * current playlist and four string-array resources through PlaylistExpander, and a save writes a
 * playlist through PlaylistLoader. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, where the static helpers read it, and each outcome goes out as a local
 * broadcast. Cancel requests are caught in onStartCommand on the main thread, which sets volatile
 * flags that the worker checks after loading or expanding.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evretec.ringtones.Playlist.PlaylistExpander;
import com.evretec.ringtones.Playlist.PlaylistLoader;
import com.evretec.ringtones.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one at a time in arrival order, so a load queued
 * behind an expand runs only after the expand has finished.
 */
public class Audio266213_PlaylistManager extends IntentService {

	/**
	 * getActionPrefix returns this prefix so that callers can build or match these action strings.
	 */
	private static final String ACTION_PREFIX = "com.evretec.ringtones.Audio266213.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

	/**
	 * Extra keys use a prefix without the class-specific segment, so the same key names serve
	 * every action and broadcast here.
	 */
	public static final String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * updateStatus stores the status name under this key in the preferences file named by
	 * PREFS_NAME, and readStatus reads it back from there.
	 */
	public static final String PREF_KEY_STATUS = "STATUS";

    private static final String PREFS_NAME = "com.evretec.ringtones.Audio266213.PlaylistManager";
	
	private static final String BROADCAST_PREFIX = "com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so the playlist outlives a single intent and service instance and is visible to
	 * getCurrentPlaylist. Only a successful load, a successful expand or setCurrentPlaylist
	 * replaces it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Only a cancel request sets this, and nothing clears it. Once it is set, every later load or
	 * expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
    public Audio266213_PlaylistManager() {
        super("Audio266213_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Without this extra, onHandleIntent would use its default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio266213_PlaylistManager.class);
    	loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
    	loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadPlaylistIntent;
    }

	/**
	 * Returns the playlist only when loading ended without a cancel or failure and the data is not
	 * too old. Every other outcome returns null. Because the clock is read before load, time spent
	 * loading does not count toward the age. Example: with a max age of 86,400,000 and a timestamp
	 * 90,000,000 ms before now, the age is 90,000,000, so status becomes STALE and null is
	 * returned. A negative age counts as stale too, and a max age of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	
		Playlist playlist = null;

    	loader = new PlaylistLoader();
    	if (loader != null) {
    		try {
    			final long now = System.currentTimeMillis();
    			loader.load(this, filename);
				// A cancelled or failed load sets no status here, so status keeps the LOADING that
				// onHandleIntent set.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist here, before onHandleIntent checks
						// for a cancel and stores the playlist as currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// for NOT_FOUND to be recorded rather than ERROR_LOADING.
    			updateStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			updateStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}

	/**
	 * Reads the status from preferences, so any component with a context can see what the service
	 * last recorded, even after it has stopped. Returns UNKNOWN when nothing is stored. A stored
	 * value must be a PlaylistStatus constant name, since valueOf accepts no other.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Replaces the shared playlist that expand and save requests start from.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips the write and ends as ERROR_SAVING with an
	 * error broadcast, as does an IOException from save. The loader made here replaces the field,
	 * so onDestroy sees it while status is SAVING and leaves it running.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	/**
	 * Keeps the field and the stored value equal. sendErrorBroadcast reads the field, so callers
	 * update status before they broadcast.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, this.status);
	}

	private void sendSavedBroadcast(final String fileName) {
		final Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(saveIntent);
	}

	/**
	 * commit writes synchronously on the calling thread, so the new status is stored before any
	 * broadcast that follows.
	 */
	private void saveStatus(final String prefName, final PlaylistStatus status)
	{
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(prefName, status.name());					
				edit.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the cause from EXTRA_STATUS. Filename and id are added only when non-null,
	 * so expand errors carry the id while load and save errors carry the filename.
	 */
	private void sendErrorBroadcast(String fileName, String id) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());			
		if (fileName != null) { errorIntent.putExtra(EXTRA_FILENAME, fileName); }
		if (id != null) { errorIntent.putExtra(EXTRA_PLAYLIST_ID, id); }
		broadcastManager.sendBroadcast(errorIntent);
	}

	
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they answer without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast sender depends on this field, which the lifecycle sets here before any
    	// intent is handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * A running or pending loader is marked cancelled unless a save is under way, so a save is not
	 * cut short by the service stopping. A running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isRunning() || loader.isPending()) {
	    			loader.state = LoaderState.CANCELLED;
	    		}
	    	}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    /**
     * Each branch first sets a status and then reports exactly one outcome through a broadcast,
     * except that a successful expand with saving sends both the expanded broadcast and a save
     * result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // default = 24 hrs
                // A missing or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename, null);
                } else {
	                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel flag outranks a loaded playlist. The result is then discarded
					// rather than stored as currentPlaylist, although loadPlaylist has already
					// passed it to AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		updateStatus(PlaylistStatus.CANCELLED_LOADING);
	            		sendErrorBroadcast(filename, null);
	                } else if (playlist != null) {
						//..loadPlaylist() already sets status correctly when playlist != null
						if (playlist != null) {
			                final Intent loadIntent = new Intent();
			    			loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = playlist;
			    			loadIntent.putExtra(EXTRA_FILENAME, filename);
			    			loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
                	} else {
						// Reached when loadPlaylist returned null without a cancel. EXTRA_STATUS
						// holds NOT_FOUND, STALE or ERROR_LOADING, or LOADING if the loader failed
						// without throwing.
						final Intent noLoadIntent = new Intent();
			    		noLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		noLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		noLoadIntent.putExtra(EXTRA_STATUS, status.name());			
			    		noLoadIntent.putExtra(EXTRA_FILENAME, filename);			
						broadcastManager.sendBroadcast(noLoadIntent);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	// Expansion starts from the shared currentPlaylist, so a load or
            	// setCurrentPlaylist must come first. Otherwise the request ends as
            	// ERROR_EXPANDING with no id.
            	if (currentPlaylist != null) {
            		String id = currentPlaylist.id;
	                // Each of these four extras must carry a string-array resource id; a missing
	                // extra reads as 0.
	                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns saving off. A null filename does not, and
	                // savePlaylist then rejects it and reports ERROR_SAVING after the expanded
	                // broadcast.
	                final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                final Playlist expandedPlaylist;
	                // A cancel that arrived earlier ends the request before any resources are
	                // read.
	                if (cancelled) {
	                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	sendErrorBroadcast(null, currentPlaylist.id);
	                	expandedPlaylist = null;
	                	return;
            		} else if (currentPlaylist != null) { 
	                	Resources res = getResources();
	                	if (res != null) {
	                		// The expander is given the current playlist's id and name, and below
	                		// its author, category, description and version, before expand reads
	                		// the four arrays.
	                		expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	                		if (expander != null) {
	                			final String[] resFiles = res.getStringArray(filesResourceId);
	                			final String[] resTitles = res.getStringArray(titlesResourceId);
	                			final String[] resDescriptions = res.getStringArray(descriptionsResourceId);
	                			final String[] resTrackTypes = res.getStringArray(trackTypesResourceId);
	                			expander.author = currentPlaylist.author;
	                			expander.category = currentPlaylist.category;
	                			expander.description = currentPlaylist.description;
	                			expander.version = currentPlaylist.version;
	                			expandedPlaylist = expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
	                		} else {
	                			expandedPlaylist = null;
	                		}
	                	} else {
	                		expandedPlaylist = null;	                		
	                	}
	                } else {
	                	expandedPlaylist = null;	                		
	                }
	                // The cancel check comes after build, so a playlist built meanwhile is dropped
	                // and neither announced nor saved.
	                if (expander != null && expander.isCancelled()) {
	                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	sendErrorBroadcast(null, id);
	                	return;
	                }
	                if (expandedPlaylist != null) {
	                	updateStatus(PlaylistStatus.EXPANDED);
	                	// Receives the expanded playlist. currentPlaylist is
	                	// replaced by the copy only below.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                	if (expandedPlaylist != null) {
		                	final Intent expandIntent = new Intent();
		                	expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The shared playlist is swapped before the broadcast goes out, so
			    			// receivers calling getCurrentPlaylist see the expanded one.
			    			currentPlaylist = expandedPlaylist;
		                	expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                	broadcastManager.sendBroadcast(expandIntent);
	                	}
	                	// Saving runs after the expanded broadcast, so receivers hear of the
	                	// expansion before SAVED or the save error.
	                	if (saveAfterExpanding) {
	                		savePlaylist(expandedPlaylist, fileName);
	                	}
	                } else {
	                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
	                	sendErrorBroadcast(null, id);
	                }
            	} else {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	updateStatus(PlaylistStatus.SAVING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before IntentService queues the intent, so a cancel reaches a
     * load or expand already running on the worker thread instead of waiting behind it. The cancel
     * intent is still queued, and onHandleIntent ignores it.
     */
    @Override    
    public int onStartCommand(Intent intent, int flags, int startId) {     
       if (intent != null) {
    	   final String action = intent.getAction();
    	   if (ACTION_CANCEL.equals(action)) {
    		   cancelled = true;
    		   if (loader != null) {
    			   loader.state = LoaderState.CANCELLED;
    		   }
    		   if (expander != null) {
    			   expander.cancel();
    		   }
    		   // Stopping the service runs onDestroy, which quits the worker's queue, so requests
    		   // still waiting behind this one are not handled.
    		   stopSelf();
    	   }
       }      
       return super.onStartCommand(intent, flags, startId);   
    }


}
