package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists with PlaylistLoader and PlaylistExpander.
 * Manages playlist loading, expanding and saving.
 * Uses:
 * 1) Playlist.PlaylistLoader for loading and saving of a stored Playlist.
 * the assigned Filename is used to identify the loaded Playlist.
 * 2) Playlist.PlaylistExpander for expanding a Playlist with files, titles, descriptions
 * and track types read from string array resources.
 * The status of each operation is stored in shared preferences, and results are reported
 * through local broadcasts.
 * @see AudioService
 */
public class Audio266259_PlaylistManager extends IntentService {
    /** Name of default instance of this background service for loading and saving playlists */
    private static final String PREFIX = "Audio266259";
    private static final String APP_ID = "com.evretec.ringtones";
    /**
     * TAG is both the preferences file name and the action prefix, which keeps this class's stored
     * status and actions apart from any other manager class.
     */
    private static final String TAG = APP_ID + "." + PREFIX + ".PlaylistManager";
    public static String getActionPrefix() {
        return TAG + ".";
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys carry no PREFIX, so receivers read them identically whichever manager class sent
     * the broadcast.
     */
    public static final String BROADCAST_STATUS = APP_ID + ".PlaylistManager.extra.STATUS";
    public static final String BROADCAST_FILENAME =  APP_ID + ".PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_PLAYLIST_ID = APP_ID + ".PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PREFIX = TAG + ".broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Held statically, so the playlist survives each service instance and is shared process-wide.
     * The loaded and expanded broadcasts and setCurrentPlaylist replace it.
     */
    private static  Playlist currentPlaylist = null;

    /** Loader used by Playlist Manager, which uses the same loader to load and save.
     * If either loader state is loading or saving,
     * then should cancel loading or saving before destroying PlaylistManager. */
    private volatile Playlist.PlaylistLoader playlistStore;

    /** Expander tracks expansion of a Playlist, and assembles a Playlist from added titles,
     * descriptions, tracks.
     * If state is expanding, then should cancel expanding before destroying PlaylistManager. */
    private volatile Playlist.PlaylistExpander expander;

    /** PlaylistStatus reflects success or failure of services. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** cancelled set to true upon receipt of ACTION_CANCEL intent; can cancel any of the actions */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * This name labels the worker thread on which onHandleIntent runs.
     */
    public Audio266259_PlaylistManager() {
        super(Audio266259_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that starts the service to load the playlist from the given file
     * and broadcast a message to indicate whether the playlist has been loaded.
     * @param context Context of calling activity or service
     * @return Intent to start this Service as an Action Load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this class receives the intent. The action chooses the
        // branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266259_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // By setting this value to zero, instructs PlaylistManager to load
        // regardless of how old the stored playlist is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a Playlist from persistent storage.
     * If maxAgeMs is positive and the stored playlist is older than that, the status
     * is set to STALE and no playlist is returned.
     * @param maxAgeMs maximum age in milliseconds of a stored playlist; zero or less for no limit
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader(); if (playlistStore == null) return playlist;
        try {
            // The time is read before loading, so load time is not added to the age.
            long loadingStartTimeMs = System.currentTimeMillis();

            playlistStore.load(this, filename);
            // Status stays at LOADING as set by the caller. onHandleIntent reports a cancelled
            // loader as CANCELLED_LOADING and any other failure as not loaded.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                return playlist;
            }
            // For example, a start of 1,000,000 with a stored time of 900,000 gives 100,000 ms.
            // That is far below the one-day default of 86,400,000 ms.
            long loadedAgeMs = loadingStartTimeMs - playlistStore.timestamp;

            // With a limit in force, a stored time after the start gives a negative age, which is
            // treated as stale as well.
            if ((maxAgeMs > 0) && ((loadedAgeMs < 0) || (loadedAgeMs > maxAgeMs)) ) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistStore.getPlaylist(this);

            // Successfully loaded, and playlist ready for playing now
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before the caller's broadcast sets the current playlist.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException and is caught first, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static final String EXTRA_FILES_RES_ID = APP_ID + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = APP_ID + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = APP_ID + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =  APP_ID + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = APP_ID + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = APP_ID + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_ID + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = TAG;
    private static final String PREFS_STATUS = "STATUS";


    /***
     * Returns the status of the playlist loading, expanding and saving,
     * as last stored in shared preferences.
     * @return status of the playlist
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // An absent key gives UNKNOWN. A stored name that is no longer an enum constant makes
        // valueOf throw IllegalArgumentException, so enum constants must keep their names.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFS_STATUS) ) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /***
     * Sets the status : copies the PlaylistStatus enum value to string in Shared Preferences
     * @param status status of the playlist
     */
    private void setStatus(PlaylistStatus status) {
        // The broadcast methods read this.status, so the field is set first and setStatus must
        // precede the matching broadcast.
        this.status = status;
        saveStatus(PREFS_STATUS, status);
      }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        // This equals BROADCAST_PLAYLIST_LOADED, and the two must change together.
        intent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
        // A filter matches only when it contains every category of the intent, so receivers need
        // CATEGORY_DEFAULT in their IntentFilter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(BROADCAST_FILENAME, filename);
        intent.putExtra(BROADCAST_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        // This equals BROADCAST_PLAYLIST_NOT_LOADED.
        intent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Gives receivers the reason, such as STALE, NOT_FOUND or ERROR_LOADING, as the enum name.
        intent.putExtra(BROADCAST_STATUS, this.status.name());
        intent.putExtra(BROADCAST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(BROADCAST_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A null filename or id is omitted instead of being put as an extra.
        intent.putExtra(BROADCAST_STATUS, status.name());
        if (filename != null)
            intent.putExtra(BROADCAST_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(BROADCAST_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Works from the persisted value, so callers need only a context. It reflects the last write,
     * even once the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager. onCreate runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void savePlaylist(Playlist playlist, String filename) {
            // With no playlist or a null or empty filename, the status becomes ERROR_SAVING and
            // nothing is written.
            if ((playlist == null) || (filename == null) || ("".equals(filename)) ) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } else {
                setStatus(PlaylistStatus.SAVING);
                // Takes the place of any loader from a previous load, so a cancel now reaches this
                // save.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore == null) return;
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

    }

    /**
     * Writes status to the Shared Preferences file under the specified label, for retrieval by
     * initiator of action to load the playlist, or by recipient after
     * receiving a broadcast from the Playlist Manager.
     * @param label for example PREFS_STATUS = "STATUS"
     * @param status status to store
     */
    private void saveStatus(String label, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(label, status.name());
                // commit is synchronous, so once setStatus returns, readStatus in another
                // component sees the new value.
                preferenceEditor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy while the status is SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null)
                if (playlistStore.isLoading() || playlistStore.isSaving()) // loading or saving
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancelled.
        }
        if (expander != null)
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        super.onDestroy();
    }

    /**
     * Handles actions load, expand and save.
        * LOAD loads a Playlist from persistent storage and makes it
        * the current Playlist.
        * Load can be accompanied by specifying a max age in milliseconds.
        * If the stored Playlist is older than the max age,
        * then it is not loaded.
        * EXPAND expands the current Playlist from string array resources,
        * and optionally saves it afterwards.
        * SAVE back to persistent storage
            * Intent includes filename
     * @param intent supplied by calling activity or service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling intents one at a time in order. Cancels come through
        // onStartCommand on the main thread, which is why the fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                 // Written before the filename is checked, so isLoadingOrExpanding is true as soon
                 // as the intent is taken up.
                 setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, as in intents not built by createLoadIntent, the limit is
                // one day.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // cancelled is never reset here, so after one cancel every later intent in
                    // this instance is treated as cancelled.
                    if ((cancelled) ||
                            ((playlistStore != null) && (playlistStore.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()) ) ) { // only if canceled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                                        } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } // Issue broadcast
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                 setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // This local hides the static field. The static field changes only in
                // broadcastPlaylistExpanded.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                // No resource has id 0, and getStringArray throws Resources.NotFoundException for
                // it, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean defaultSaveAfterExpanding = false;
                // A null filename passes this test, and savePlaylist then fails it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, defaultSaveAfterExpanding));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                 } else if (currentPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        final Playlist existingPlaylist = currentPlaylist;
                        expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes =  resources.getStringArray(trackTypesResId);
                            // The expander constructor takes only id and name, so the other
                            // fields are copied here.
                            expander.version = existingPlaylist.version;
                            expander.description = existingPlaylist.description;
                            expander.author = existingPlaylist.author;
                            expander.category = existingPlaylist.category;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checks whether the expansion was cancelled before reporting its result.
                if ((expander != null) && (expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                        broadcastPlaylistExpanded(playlist);
                    // Saves the expanded playlist. The status then goes from EXPANDED to SAVING,
                    // and on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Uses the static current playlist. When it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Extends IntentService Extends basic implementation
     * to handle cancel command.
     * @param intent Will be one of the action intents (ACTION_CANCEL only)
     * @param flags passed to the superclass
     * @param startId passed to the superclass
     * @return result of the superclass, which handles intents via onHandleIntent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while a load, save or expand may be under way, so it
                // flags the live loader and expander at once rather than queueing behind them.
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf without a start id ends the service even with intents still queued.
                // onDestroy then performs its own cancellation.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, which the CANCEL branch of onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
