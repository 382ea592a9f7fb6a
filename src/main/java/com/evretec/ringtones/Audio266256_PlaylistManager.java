/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file
 * through Playlist.PlaylistLoader, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static helpers can query
 * progress without a service instance. The static currentPlaylist links the jobs, and results go
 * out as local broadcasts. CANCEL is caught in onStartCommand on the main thread, which cancels
 * the active loader or expander.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* An <code>IntentService</code> to load and save Playlists.
* 
*/

public class Audio266256_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
	 * while jobs update it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the running LOAD or SAVE job, kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader store;

	/**
	 * Set by a CANCEL intent in onStartCommand; LOAD and EXPAND check it and report cancellation
	 * instead of a result.
	 */
	private volatile boolean cancelled;

	/**
	 * Expander of the running or latest EXPAND job, kept in a field so a CANCEL or onDestroy can
	 * call cancel on it mid-build.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist; LOAD and
	 * EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate, which the framework calls before any intent is handled; every broadcast
	 * goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	
    /**
     * Builds a LOAD intent with MAX_AGE_MILLISECS set to 0, which loadPlaylist treats as no age
     * limit, so the stored playlist is accepted however old it is; without this extra
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent (Audio266256_PlaylistManager.getActionPrefix() + "action.LOAD",
        		null, context, Audio266256_PlaylistManager.class);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return (intent);
     }

	public Audio266256_PlaylistManager() {
		super("Audio266256_PlaylistManager");
		
		}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the stored
	 * timestamp is fresh enough; otherwise returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status unchanged on cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Assigned to the field before loading so a CANCEL arriving during the read reaches this
		// loader.
		store = new Playlist.PlaylistLoader();
		
		if (store != null) {

			try {
				// Taken before load, so the age is measured from when the request started rather
				// than from when reading ended.
				long currentTime = System.currentTimeMillis();

				store.load(this, filename);

				if (store.isCancelled()) {
					// cancelled: nothing is read
				} else if (store.hasFailed()) {
					// aborted: nothing is read
				} else {
					long age = currentTime - store.timestamp;
					// A maxAgeMillis of 0 or less accepts any age. Otherwise age must lie in [0,
					// maxAgeMillis]: with the one-day default of 86,400,000, a timestamp 3,600,000
					// ms old passes, while one 90,000,000 ms old, or one later than currentTime
					// (negative age), gives STALE.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) { 
						playlist = store.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before onHandleIntent sets
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} 
			} catch (FileNotFoundException fnfe) {
			    // FileNotFoundException is a subclass of IOException, so this catch must come
			    // first to report NOT_FOUND rather than ERROR_LOADING.
			    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return (playlist);
		
	}

	/**
	 * Reads the status last committed by setStatus, so any ContextWrapper can check progress even
	 * when the service is not running; returns UNKNOWN when nothing was written yet. A stored name
	 * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		String statusKey = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences("com.evretec.ringtones.Audio266256.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(statusKey)) {
				status = PlaylistStatus.valueOf(settings.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return (status);
	}
	
	/**
	 * Every action and broadcast name of this service is this prefix plus a suffix such as
	 * action.LOAD or broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return "com.evretec.ringtones.Audio266256.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio266256_PlaylistManager.currentPlaylist = playlist;
		}
	
	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null filename
	 * or an empty filename sets ERROR_SAVING and sends an ERROR broadcast without touching
	 * storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null) {		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
		else if (filename == null) {		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
		else if ("".equals(filename)) {		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, and because status is SAVING, onDestroy leaves
			// this write alone.
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store == null) return;
			try {
				this.store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, (String) null);
			}
			}
	}

	/**
	 * Keeps the field and the preference in step: the field feeds broadcastError and onDestroy,
	 * and the preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
	    writeStatus("STATUS", status);
	    }

	
	private void broadcastSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio266256_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
    	broadcaster.sendBroadcast(broadcastIntent);
    	}

	private void writeStatus(String key, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.Audio266256.PlaylistManager", Context.MODE_PRIVATE);
		if (settings == null) return;
		
    	SharedPreferences.Editor settingsEditor = settings.edit();
    	if (settingsEditor != null) {
    	    settingsEditor.putString(key, status.name());
    	    // commit writes synchronously, so a readStatus made right after this call sees the new
    	    // value.
    	    settingsEditor.commit();
    	}
    	
		}
	

	/**
	 * Sends ERROR carrying the current status field as the reason, so callers must call setStatus
	 * first; filename and playlistID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio266256_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
    	if (playlistID != null) broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    	broadcaster.sendBroadcast(broadcastIntent);
		}

	
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
		}

	static boolean isExpanding(final ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == Audio266256_PlaylistManager.readStatus(context));
    }

	/**
	 * These checks read the persisted status, so they reflect the last job recorded even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio266256_PlaylistManager.readStatus(context);
		return (PlaylistStatus.LOADING == status) ||  (PlaylistStatus.EXPANDING == status);
    }

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio266256_PlaylistManager.readStatus(context);
		return (PlaylistStatus.SAVING == status) ||  (PlaylistStatus.EXPANDING == status);
    }

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        }

    @Override
    public void onDestroy() {

		// A loader doing a save is left running so destroying the service does not cancel a write
		// in progress; only a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				}
			}
		
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
				}
			}
		
		super.onDestroy();

    }
    
	/**
	 * Runs on the worker thread, one queued intent at a time, and picks the job by the action
	 * suffix after getActionPrefix; CANCEL and unknown actions do nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ((Audio266256_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			// LOADING is committed before the filename is checked, so readStatus shows the job as
			// busy at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
			// The default, 1000*60*60*24 = 86,400,000 ms (one day), applies only when the extra is
			// absent; the cast makes the product long.
			final long maxAgeMillis = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 1000*60*60*24);
			if (filename == null) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String) null);
				return;
			} else if ("".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String) null);
				return;
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A result is reported only if no CANCEL reached the service, the loader, or an
				// expander still held from an earlier EXPAND; otherwise CANCELLED_LOADING is sent
				// as an error.
				if (!cancelled && ((store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled()))) {
					if (playlist != null) {
						if (playlist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(Audio266256_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// currentPlaylist is set before sending, so receivers that call
					    	// getCurrentPlaylist get the new playlist.
					    	currentPlaylist = playlist;
					    	broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
					    	broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    	broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The playlist was not loaded
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(Audio266256_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// STATUS carries the reason set by loadPlaylist, such as STALE or
				    	// NOT_FOUND, or LOADING when the loader reported failure.
				    	broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
				    	broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
				    	broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String) null);
				}
			}
		} else if ((Audio266256_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist;
			// if there is none, ERROR_EXPANDING is sent without a filename or ID.
			final Playlist playlist = Audio266256_PlaylistManager.getCurrentPlaylist();		
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			} else {
				final String playlistID = playlist.id;
				// Each resource ID defaults to 0 when its extra is missing, and getStringArray
				// then throws Resources.NotFoundException.
				final int fileResID = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
				// save is false for an empty filename; otherwise SAVE_AFTER_EXPANDING decides and
				// defaults to false. A null filename still passes here, and savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean save = !("".equals(filename)) && !("".equals(filename)) ? intent.getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				Playlist expandedplaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistID);
					return;
				} else if (playlist == null) {
					// unreachable: playlist was checked above
				} else {
					Resources resources = this.getResources();
					if (resources == null) {
					} else {
						// Stored in the field before building so that onStartCommand can cancel it
						// during addTracks and build.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander == null) {
						} else {
							final String[] fileNames = resources.getStringArray(fileResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							
							// The expanded playlist keeps the id, name, author, description,
							// category and version of the source playlist; only the tracks come
							// from the resource arrays.
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.version = playlist.version;
							expandedplaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander takes precedence, so a playlist built despite the cancel is
				// dropped and currentPlaylist keeps its old value.
				if (expander != null && expander.isCancelled()) {			
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistID);
				} else if (expandedplaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener receives the expanded playlist.
					// currentPlaylist switches to the expanded one below.
					AudioService.onPlaylistExpanded(expandedplaylist);
					if (expandedplaylist != null) {
						Intent broadcastIntent = new Intent();
				      	broadcastIntent.setAction(Audio266256_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				      	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				      	currentPlaylist = expandedplaylist;
				      	broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", expandedplaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						}
					// The save runs after the broadcast is sent, so PLAYLIST_EXPANDED goes out
					// before PLAYLIST_SAVED or the save error.
					if (save) {
						this.savePlaylist(expandedplaylist, filename);
						}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistID);
				}
			}
		}	else if ((Audio266256_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVE writes currentPlaylist to the FILENAME extra; savePlaylist reports ERROR_SAVING
			// when either one is missing.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
			Playlist playlist = Audio266256_PlaylistManager.getCurrentPlaylist();		
			savePlaylist(playlist, filename);
		} else if ((Audio266256_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {

			// Cancelling is handled in onStartCommand
			
		} 


		return;
    	}
    

	/**
	 * Runs on the main thread for each start request before the intent is queued, so CANCEL takes
	 * effect while the worker is still busy with an earlier job; the intent is still passed to
	 * super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio266256_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		return (super.onStartCommand(intent, flags, startId));

	}

}
