/*
 * Serves playlist load, expand and save requests on an IntentService worker thread, one at a time,
 * and reports every outcome through local broadcasts. Loading reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and on success installs
 * it as the process-wide current playlist. Expanding rebuilds that playlist from four string-array
 * resources with Playlist.PlaylistExpander and can save the result. Saving writes the current
 * playlist to a file. Each step stores a PlaylistStatus in a field and in SharedPreferences, which
 * the static query helpers read, and a cancel intent sets volatile flags from onStartCommand that
 * the worker checks.
 */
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
 * The PlaylistManager class is responsible for loading, expanding, and saving playlists.
 */
public class Audio266295_PlaylistManager extends IntentService {

    /**
     * Every action string starts with this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = "com.evretec.ringtones.Audio266295.PlaylistManager.";
    /**
     * saveStatusToPrefs and getStatus must share this preferences name, or readers would see only
     * UNKNOWN.
     */
    private static final String PREFS_NAME = "com.evretec.ringtones.Audio266295.PlaylistManager";
    /**
     * This must stay equal to the literal "STATUS" that getStatus reads.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Load, expand and save run on the worker in onHandleIntent; cancel is handled earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.evretec.ringtones.Audio266295.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evretec.ringtones.Audio266295.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evretec.ringtones.Audio266295.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evretec.ringtones.Audio266295.PlaylistManager.action.CANCEL";

    /**
     * Results are broadcast with CATEGORY_DEFAULT; error and not-loaded broadcasts carry the
     * status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESC_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so every instance in the process shares it and it survives the service being
     * destroyed; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while main-thread callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A loader to use when loading/saving
    private volatile Playlist.PlaylistLoader playlistLoader;

    // An expander to use when expanding
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel intent and not cleared here, so it lasts for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;

    // Facility to send local broadcasts to subscribed listeners
    private LocalBroadcastManager broadcastManager;

    public Audio266295_PlaylistManager() {
        super("Audio266295_PlaylistManager");
    }

    /**
     * Helper to create an Intent that loads a playlist from a file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of zero disables the staleness test, so this intent accepts a playlist of
        // any age.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio266295_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Perform the loading process, return null if the playlist is stale or was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned before loading so onStartCommand and onDestroy can cancel this loader while it
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so reading time is not counted as playlist age.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            // On cancel or failure this returns null and leaves the status as the caller set it.
            if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return playlist;
            }

            // Check to see if the loaded playlist is stale. A non-positive maximum age
            // disables the check.
            long playlistAgeMillisecs = now - playlistLoader.timestamp;
            // Example: with now 100,000 and timestamp 40,000 the age is 60,000 ms, far below
            // 86,400,000, so the playlist is fresh; a future timestamp gives a negative age and
            // counts as stale.
            if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } else {
                // Only this path sets FRESH, and it tells the audio service before onHandleIntent
                // broadcasts the playlist.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }

        } catch (FileNotFoundException e) {
            // A missing file is recorded apart from other read errors, so a not-loaded receiver
            // can tell them apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reflects the last persisted status from any instance, even from an earlier run, and UNKNOWN
     * when none is stored; an unrecognised stored name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Sets the shared playlist that later save and expand requests use.
        Audio266295_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Convenience method to save a playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While SAVING is recorded, onDestroy does not cancel this loader.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                // SAVED is recorded and broadcast only when save completes; an IOException falls
                // through to the error path.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The filename in the error broadcast may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Record the status and store it in the shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field is used by broadcasts built next; the preferences are used by the static
        // helpers.
        this.status = status;
        saveStatusToPrefs(PLAYLIST_MANAGER_STATUS, status);
    }

    /**
     * Broadcast that a playlist has been successfully saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save status (to shared prefs, so other components might check status)
     */
    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Commit changes synchronously, so status is read
                editor.commit();
            }
        }
    }

    /**
     * Broadcast when an error has occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status last recorded by setStatus, so callers record the status first.
        intent.putExtra(EXTRA_STATUS, status.name());

        // A null argument leaves its extra out, so receivers must check for it.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist. Clients should not modify the returned value!
     */
    static Playlist getCurrentPlaylist() {
        // Hands out the shared object itself, not a copy.
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it works from any component
     * with a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path broadcasts through this, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Abort any loading or expanding that is still in progress. Saving is not aborted.
     */
    @Override
    public void onDestroy() {
        // A running save is left alone; a pending or running load is stopped by setting its state
        // to CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time on its worker thread, in
        // arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see the
                // request has started.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies when the extra is absent; createLoadIntent sends 0
                // to disable the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading: the cancel flag or a cancelled loader or expander reports
                // CANCELLED_LOADING even when a playlist was read.
                if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled())
                        && ((playlistExpander == null) || !playlistExpander.isCancelled()) ) {
                    if (playlist != null) {
                        // Success if we have a non-null playlist

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Post result that playlist was not loaded. Caller can examine the status.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers read the reason here: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The playlist saved is whatever is current now; savePlaylist records SAVING again
                // when its input is valid.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion uses string arrays from the resources to build a new playlist,
                // which then replaces the current one.
                Playlist expandedPlaylist = null;
                // Read once, so the request uses a single playlist from start to finish.
                Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    // Kept for the error broadcasts, which name the playlist being expanded.
                    String savePlaylistId = loadedPlaylist.id;
                    // Each id names a string-array resource; the four arrays are passed to
                    // addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires the flag and a filename other than empty; a missing filename
                    // passes, and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An earlier cancel ends the expand before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] names = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // Kept in the field so a cancel can call cancel() on this expander
                            // while it builds.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                            if (playlistExpander != null) {
                                names = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // Carry the loaded playlist's properties over to the expander
                                playlistExpander.version = loadedPlaylist.version;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.source = loadedPlaylist.source;
                                playlistExpander.category = loadedPlaylist.category;
                                expandedPlaylist = playlistExpander.addTracks(names, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // If the expander was cancelled, the built playlist is dropped and
                    // CANCELLED_EXPANDING is reported.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Status, audio service, shared playlist plus broadcast, then the optional
                        // save, whose SAVED or ERROR_SAVING status replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // The current playlist has been replaced
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savePlaylistId);
                    }

                } else {
                    // There is nothing to expand without a current playlist from a load or
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Handle a notification to cancel the current operation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before queuing, so a cancel acts immediately instead of waiting
        // behind the request it targets.
        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker checks this flag and the loader state after loading, and the
                // expander's cancelled state after building.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which then calls onDestroy to
                // cancel any pending or running work.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
