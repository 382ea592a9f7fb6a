package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and expanding playlists. All requests to load
 * and expand a playlist are handled on a background thread, and the results are sent to
 * interested receivers using a {@link android.support.v4.content.LocalBroadcastManager local broadcaster}.
 */
public class Audio266226_PlaylistManager extends IntentService {
	
	/*
	 * Configuration
	 */

    // Prefix of the actions handled and broadcast by this service
    private static final String ACTION_PREFIX =
            "com.evretec.ringtones.Audio266226.PlaylistManager.";

    // Actions handled by this service
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Actions of the local broadcasts sent by this service
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Name of the shared preferences holding the status of the manager
    private static final String PREFS_NAME =
            "com.evretec.ringtones.Audio266226.PlaylistManager";

    // Prefix of the Intent extras
    private static final String EXTRA_PREFIX =
            "com.evretec.ringtones.PlaylistManager.";
	
    // IDs for defining Intent extras
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The same key carries the file name in load, expand and save requests and in the loaded,
	 * saved and error broadcasts. EXTRA_PREFIX has no per-class segment, so extra keys are
	 * identical across the manager classes.
	 */
	private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or below turns the staleness check off. When the extra is absent, one day
     * applies (86400000 ms = 24 × 3600 × 1000).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

    // Task-specific Intent extras
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when the file name is not empty. A missing (null) file name still reads it, and
     * the later save then ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Default values of the Intent extras (maximum age: one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
	
	/*
	 * Variables
	 */

    // The current playlist
    private static Playlist currentPlaylist;

    // Manager for sending local broadcasts
	private LocalBroadcastManager broadcaster;

    // Keeps track of the status of async operations
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    // Keeps track of whether the operation was to be cancelled
    private volatile boolean cancelled;

    // Preference used to store the status of the manager
    private static final String PREF_KEY_STATUS = "STATUS";

    // Loads or saves a playlist
    private volatile Playlist.PlaylistLoader loader;

    // Expands a playlist
    private volatile Playlist.PlaylistExpander expander;

    /*
     * Constructor(s)
     */

	public Audio266226_PlaylistManager() {
		// The name is given to the IntentService worker thread, which handles queued requests one
		// at a time in arrival order.
		super("Audio266226_PlaylistManager");
	}

    /*
     * Utility methods
     */

	/**
	 * Create a request to load the specified playlist.
	 *
	 * @param filename  name of the file containing the playlist
	 * @return  request configured with the necessary parameters
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 accepts the file however old it is. Load intents built without this extra
		// get the one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio266226_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

    /**
     * Trigger loading of an associated playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // Stored in the field so that onStartCommand and onDestroy, on the main thread, can cancel
        // this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the playlist
                long millis = System.currentTimeMillis();
                // The time is taken before load runs, so age is measured from the start of this
                // request.
                loader.load(this, filename);
                // If the loader reports cancelled or failed without throwing, null is returned and
                // the status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: millis 90000000 and timestamp 1000000 give an age of 89000000,
                    // which is above 86400000, so the result is STALE. A timestamp after the start
                    // gives a negative age and is also STALE.
                    long age = millis - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only taken from the loader when it is fresh. A stale
                        // file yields null.
                        playlist =loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before onHandleIntent updates currentPlaylist
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one because FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the stored status of the PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value, not the instance field, so it works from any component.
        // onCreate does not reset it, so it can report the last status of an earlier instance.
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // The stored string must name a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it is shared by every instance, outlives the service, and is the input to the
        // next EXPAND or SAVE.
        currentPlaylist = playlist;
    }

    /**
     * Trigger saving the specified playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty file name, skips the write and reports ERROR_SAVING
        // with no playlist id.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a later cancel targets this save. onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);;
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after the status is SAVED, so receivers calling getStatus see the
                    // final value.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Changes the current status of the PlaylistManager.
     */
    private void setStatus(PlaylistStatus status) {
        // Update the instance variable
        this.status = status;

        // Store changes to the preferences
        storeStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Sends a local broadcast indicating that the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the status of the PlaylistManager in the manager's shared preferences.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends a local broadcast indicating that an error occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field when the broadcast is sent, so callers must set the status before
        // calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Uses the persisted status, so the answer does not depend on a running instance.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ? true : false;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize instance variables
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Cancel any async tasks
        // (unless the current operation is saving a playlist)
        if (status != PlaylistStatus.SAVING) {
            // A loader that is saving is not cancelled, so a write in progress can finish. The
            // expander below is cancelled in every case.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}

    /**
	 * This method is invoked on the worker thread with a request to process.
     * Note that an IntentService stops itself when it runs out of work.
	 *
	 * @param intent  the intent containing the parameters of the task
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and leaves the persisted status unchanged.
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set the status appropriately
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default of one day applies, unlike createLoadIntent,
                // which sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist loaded before a
                    // cancel is dropped. A cancelled expander left over from an earlier expand in
                    // this instance also makes this load report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Make the playlist available to other components
                        if (playlist != null) {
                            // Broadcast result to any interested receivers
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only when a playlist was actually loaded and
                            // not cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the file name is missing or empty. No load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

			} else if (ACTION_EXPAND.equals(action)) {

                // Set the status appropriately
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist to expand
                Playlist playlist = currentPlaylist;

                // EXPAND works on the playlist from an earlier load or setCurrentPlaylist. Without
                // one, it reports ERROR_EXPANDING with no id.
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;

                    // Retrieve the parameters from the request
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a null file name still reads the flag.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);
                    }

                    // cancelled is only ever set to true, so once a cancel arrives every later
                    // expand in this instance ends here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before the build, so a cancel from the main
                            // thread can reach it.
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filenames = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] types = null;

                                // All four resource ids must name string arrays. The default 0
                                // makes getStringArray throw Resources.NotFoundException.
                                filenames = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descrResId);
                                types = res.getStringArray(typesResId);

                                // Set properties  of the expander to match the properties
                                // of the playlist
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expander.author = playlist.author;

                                expanded = expander.addTracks(
                                        filenames, titles, descriptions,
                                            types).build();
                            }
                        }
                    }

                    // Checked before the result, so an expansion cancelled during build is
                    // reported as CANCELLED_EXPANDING even if it produced a playlist.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            // Update the status
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the expanded playlist. currentPlaylist is
                            // switched to the expanded one only below.
                            AudioService.onPlaylistExpanded(expanded);

                            // Make the expanded playlist available to other components
                            if (expanded != null) {
                                // Broadcast result to any interested receivers
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on, EXPAND and SAVE work on the expanded playlist.
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Save the playlist to a file
                            if (saveAfterExpanding) {
                                // Runs after the EXPANDED broadcast. The status then moves on to
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There was no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Set the status appropriately
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist or file name ends in ERROR_SAVING. savePlaylist sets
                // SAVING again itself.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}
	}

    /**
     * Modifies the behavior of the service to allow it to be cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker. That is why the
        // shared fields are volatile.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel any asynchronous tasks
                cancelled = true;

                // Stop the loader if it is running
                if (loader != null) {
                    // Set with no pending or running check, so even a finished loader is marked
                    // CANCELLED.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Stop the expander if it is running
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                // (causes a call to onDestroy)
                stopSelf();
            }
        }

        // The cancel intent is still queued for the worker, where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
