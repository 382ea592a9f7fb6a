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

/**
 * An {@link IntentService} subclass for managing {@link Playlist} State objects.
 * <p>
 * To use, simply call startService using an {@link Intent} that specifies the
 * {@link #ACTION_LOAD_PLAYLIST} action, and a {@link #EXTRA_FILENAME} String extra.
 * Results are published as local broadcasts.
 * </p>
 */
public class Audio266287_PlaylistManager extends IntentService {

    /**
     * The class-specific name keeps this manager's stored status and its action strings apart from
     * other managers. The extra keys below use one shared prefix instead.
     */
    private static final String PREFS_NAME = "com.evretec.ringtones.Audio266287.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Has the same value as CATEGORY_PREFIX, so every action and broadcast constant here starts
     * with what getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = PREFS_NAME + ".";

    private static final String CATEGORY_PREFIX = PREFS_NAME + ".";

    // Intent extra keys share one prefix across all playlist managers.
    private static final String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.";

    /**
     * Broadcast action published when a Fresh Playlist has been loaded successfully.
     */
    public static final String ACTION_PLAYLIST_LOADED = CATEGORY_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action published when no Playlist could be loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            CATEGORY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action published once the Playlist has been successfully expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = CATEGORY_PREFIX + "broadcast" +
            ".PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = CATEGORY_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_MANAGER_ERROR =
            CATEGORY_PREFIX + "broadcast.ERROR";


    /**
     * Use this to load a Playlist from the file named by the {@link #EXTRA_FILENAME} extra.
     */
    public static final String ACTION_LOAD_PLAYLIST = CATEGORY_PREFIX + "action.LOAD";

    /**
     * Use this to cancel any in-progress loading, expanding, or saving, operations.
     * All activities wishing to remain updated on the current status or playlist should
     * register receivers for the {@link #ACTION_PLAYLIST_LOADED},
     * {@link #ACTION_PLAYLIST_NOT_LOADED}, {@link #ACTION_PLAYLIST_EXPANDED}, and
     * {@link #ACTION_PLAYLIST_SAVED} broadcasts.
     */
    public static final String ACTION_CANCEL = CATEGORY_PREFIX + "action.CANCEL";

    /**
     * Use this to expand the current Playlist by passing in resource IDs of string arrays (declared
     * using the {@code <string-array>} tag in static {@code .xml} resource files. The
     * expanded Playlist can be accessed via a call to {@link #getCurrentPlaylist()}.
     */
    public static final String ACTION_EXPAND_PLAYLIST = CATEGORY_PREFIX + "action.EXPAND";

    /**
     * Use this to save the current Playlist to disk asynchronously.
     */
    public static final String ACTION_SAVE_PLAYLIST = CATEGORY_PREFIX + "action.SAVE";

    /**
     * Intent extra key for specifying a filename.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Intent extra key for specifying or holding, a Playlist ID String.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Intent extra key for specifying or holding, an {@link com.evretec.ringtones.PlaylistStatus}
     * String name.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Intent extra key for specifying maximum age of playlist in milliseconds, before it must
     * be reloaded.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * No shown code resets it, so once set it stays set for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Helper method for creating an Intent to load a Playlist asynchronously.
     */
    static Intent createLoadIntent(Context context, String filename) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST, null, context,
                Audio266287_PlaylistManager.class);
        // A null or empty filename is still packed here; onHandleIntent rejects it with
        // ERROR_LOADING.
        intent.putExtra(Audio266287_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(Audio266287_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return If the given Playlist was successfully loaded and is fresh enough, return
     * that Playlist; otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Leaves status as STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the header read is
        // cancelled or fails without throwing, status stays LOADING and null is returned.
        Playlist playlist = null;
        PlaylistStatus nextStatus;
        // Published to the field so onStartCommand and onDestroy can mark this loader cancelled
        // from the main thread.
        Playlist.PlaylistLoader playlistLoader = loader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before the header read, so the read time does not add to the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with the 86400000 ms default, a timestamp 90000000 ms old is STALE.
                    // A timestamp in the future gives a negative age and is STALE too. A max age
                    // of 0 or less skips the check.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        nextStatus = PlaylistStatus.STALE;
                        setStatus(nextStatus);
                    } else {
                        // Only return fresh Playlists...
                        playlist = playlistLoader.getPlaylist(this);
                        nextStatus = PlaylistStatus.FRESH;
                        setStatus(nextStatus);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException one, since FileNotFoundException
                // extends IOException.
                nextStatus = PlaylistStatus.NOT_FOUND;
                setStatus(nextStatus);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                nextStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(nextStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get status from SharedPreferences
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                String statusName =
                        prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio266287_PlaylistManager() {
        super(Audio266287_PlaylistManager.class.getSimpleName());
    }

    /**
     * Handles loading, expanding or saving of Playlists passed in by dependent requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single IntentService worker thread, one intent at a time, so load, expand
        // and save never overlap within this instance.
        if (intent != null) {
            PlaylistStatus nextStatus;
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true from the
                // start of every load request.
                nextStatus = PlaylistStatus.LOADING;
                setStatus(nextStatus);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale.
                // createLoadIntent passes 0 to turn the check off.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    nextStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(nextStatus);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Check for any cancel requests at this point, and skip
                    // any broadcasting if the task was cancelled during the
                    // above loading operation.
                    boolean taskCancelled = cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled());
                    // Cancellation wins over a result: a playlist loaded despite a cancel is
                    // neither made current nor broadcast.
                    if (taskCancelled) {
                        nextStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(nextStatus);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send out broadcast with this playlist's ID.
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the freshly-loaded playlist as our "current" playlist...
                            currentPlaylist = playlist;
                            // currentPlaylist is set just above, before sending, so receivers
                            // calling getCurrentPlaylist see this playlist.
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Send out broadcast indicating failure to load filename playlist.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the header read failed without throwing.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                nextStatus = PlaylistStatus.EXPANDING;
                setStatus(nextStatus);
                Playlist playlist = null;
                // Read once from the static field so a later setCurrentPlaylist does not change
                // the playlist being expanded.
                Playlist recvPlaylist = currentPlaylist;
                if (recvPlaylist != null) {
                    String playlistId = recvPlaylist.id;
                    // Each resource ID defaults to 0, which names no resource, so getStringArray
                    // throws Resources.NotFoundException unless all four extras are given.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A null one is later rejected
                    // by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The flag is checked once, before any resources are read; a later cancel is
                    // seen only through the expander.
                    if (cancelled) {
                        nextStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(nextStatus);
                        sendErrorBroadcast(null, recvPlaylist.id);
                        return;
                    } else if (recvPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(
                                    recvPlaylist.id, recvPlaylist.name);
                            if (expander != null) { // Redundant check...
                                // Load any specified string array resources...
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResId);

                                // Copy the current playlist's attributes to the expander.
                                expander.description = recvPlaylist.description;
                                expander.category = recvPlaylist.category;
                                expander.version = recvPlaylist.version;
                                expander.author = recvPlaylist.author;

                                playlist = expander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked before the result, so an expander cancelled mid-run gives
                    // CANCELLED_EXPANDING even if a playlist was built.
                    boolean expanderHalted = expander != null && expander.isCancelled();
                    if (expanderHalted) {
                        nextStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(nextStatus);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        nextStatus = PlaylistStatus.EXPANDED;
                        setStatus(nextStatus);
                        // AudioService receives the expanded playlist, and is
                        // told before the EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Send out broadcast with this playlist's ID.
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the newly-expanded playlist as the "current" playlist
                            currentPlaylist = playlist;
                            // The expanded playlist is made current before the broadcast is sent.
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first, then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Send out broadcast indicating failure to expand current Playlist.
                        nextStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(nextStatus);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Send out broadcast indicating failure to expand current Playlist.
                    nextStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(nextStatus);
                    // There is no current playlist, so the error carries neither filename nor
                    // playlist ID.
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                nextStatus = PlaylistStatus.SAVING;
                setStatus(nextStatus);
                // May be null when nothing was loaded or expanded; savePlaylist then reports
                // ERROR_SAVING.
                Playlist recvPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(recvPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles destruction of this IntentService, cancelling any running loader or expander.
     */
    @Override
    public void onDestroy() {
        // savePlaylist also keeps its writer in loader, so while SAVING the write is left to
        // finish rather than marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            Playlist.PlaylistLoader activeLoader = loader;
            if (activeLoader != null && (activeLoader.isRunning() || activeLoader.isPending())) {
                activeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
        // intent in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Useful accessor for views etc., which need a reference to the shared Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus nextStatus;
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            nextStatus = PlaylistStatus.SAVING;
            setStatus(nextStatus);
            // Replaces any previous loader, so a cancel request arriving now marks this writer as
            // cancelled.
            Playlist.PlaylistLoader activeSaver = loader = new Playlist.PlaylistLoader(playlist);
            if (activeSaver != null) {
                try {
                    activeSaver.save(this, filename);
                    nextStatus = PlaylistStatus.SAVED;
                    setStatus(nextStatus);
                    sendSavedBroadcast(filename);
                    // Skips the error path below, which is reached on bad input or an IOException.
                    return;
                } catch (IOException ioe) {
                    // Mark service status and send broadcast indicating failure:
                    ioe.printStackTrace();
                }
            }
        }
        nextStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(nextStatus);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field feeds broadcast extras in this instance; the stored copy serves readStatus callers
     * in other components.
     */
    private void setStatus(PlaylistStatus nextStatus) {
        this.status = nextStatus;
        saveStatus(PREFS_STATUS_KEY, nextStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Save an arbitrary key-status pair to our {@link android.content.SharedPreferences}.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Write the State into the Preferences, and commit the changes:
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends a local error broadcast carrying the current status, and the filename
     * and playlist ID where given.
     */
    private void sendErrorBroadcast(String filename, String originalPlaylistId) {
        // Reads the status field, so callers set the status first; every caller here does.
        Intent managerErrorIntent = new Intent();
        managerErrorIntent.setAction(ACTION_MANAGER_ERROR);
        managerErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        managerErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            managerErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            managerErrorIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(managerErrorIntent);
    }

    /*
     * State fields
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the current playlist outlives each service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
}
