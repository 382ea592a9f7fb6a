/*
 * Runs playlist work for a service on a background queue: loading a playlist file, expanding the
 * current playlist from string-array resources, saving it, and cancelling work in progress.
 * onHandleIntent takes one intent at a time, while onStartCommand intercepts cancel requests first
 * so they can reach a loader or expander that is already running. Every step records a
 * PlaylistStatus in a field and in private SharedPreferences, where the static query methods read
 * it. Outcomes are sent as local broadcasts, and the most recent loaded or expanded playlist sits
 * in a static field.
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
 * Being an IntentService, it handles queued intents one by one, in order, on a single worker
 * thread, while the lifecycle callbacks run on the main thread.
 */
public class Audio266228_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker. This one mirrors the last persisted status
     * and supplies the status extra in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader from the most recent load or save, kept so the cancellation paths can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and nothing resets it, so afterwards each LOAD or EXPAND on
     * this service instance ends with a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; all broadcasts sent here use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it survives across service instances and is shared through getCurrentPlaylist and
     * setCurrentPlaylist. EXPAND reads it and SAVE persists it.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions use a prefix specific to this class, whereas the extra keys below share a prefix
     * without the class name.
     */
    private static final String ACTION_PREFIX = "com.evretec.ringtones.Audio266228.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Actions that receivers register for; getActionPrefix returns the prefix needed to build
     * matching filters.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Status is stored in a preferences file named after this class, under the one key STATUS.
     */
    private static final String PREFS_NAME = "com.evretec.ringtones.Audio266228.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_STATUS =
            "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio266228_PlaylistManager() {
        super("Audio266228_PlaylistManager");
    }

    /**
     * Returns the playlist read from path, or null when the file is stale, missing or unreadable,
     * or when the loader finished cancelled or failed. Age checking is skipped when
     * maxAgeMillisecs is zero or less. On success, status becomes FRESH and AudioService receives
     * the playlist before any broadcast. If the loader signals cancellation or failure without an
     * exception, no status is written here and LOADING from the caller stays.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            PlaylistStatus errorStatus = null;

            try {
                // The clock is read before the load, so load time is not counted in the file's
                // age.
                long millisNow = System.currentTimeMillis();
                playlistFile.load(this, path);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = millisNow - playlistFile.timestamp;
                    // Example: with a limit of 86,400,000 ms and a file stamped 100,000,000 ms
                    // before millisNow, the age is 100,000,000, which is STALE. A file stamped in
                    // the future has a negative age and is also treated as stale.
                    if (maxAgeMillisecs > 0 && (age > maxAgeMillisecs || age < 0)) {
                        // playlist file is older than the allowed maximum age
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistFile.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Writing the status after the try means each failure sets exactly one status.
            if (errorStatus != null) {
                updateStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * The intent carries a max age of 0, which disables the staleness test. Without that extra,
     * onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio266228_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, path);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the status from preferences, so callers need only a ContextWrapper and no running
     * service. It is UNKNOWN until a status has been stored. The stored text is the enum constant
     * name written by storeStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist to path by wrapping it in a loader. A null playlist, or a null or empty path,
     * results in ERROR_SAVING and an error broadcast. A successful save moves status from SAVING
     * to SAVED and sends PLAYLIST_SAVED with the path.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null ||
                path == null || "".equals(path)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Storing the wrapping loader in playlistFile makes it visible to onDestroy, which skips
        // cancelling it while status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, path);
                updateStatus(PlaylistStatus.SAVED);
                // Notify that playlist has been saved
                broadcastPlaylistSaved(path);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(path, null);
            }
        }
    }

    /**
     * Keeps the field and the preference in step, so instance code and the static queries agree.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() is synchronous, so a getStatus call made right after this already
                // returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast reports whatever status is current, so callers update the status first.
     * The filename and playlist id extras are omitted when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries use the persisted status, not the field, so they answer from any component
     * with a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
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

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Saving is allowed to finish on destroy; only a loader still loading or running is forced
        // into CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isLoading() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A running or pending expander is cancelled so its expand call can end early.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            // LOAD sets LOADING and checks the path, then calls loadPlaylist and ends with exactly
            // one broadcast: ERROR, PLAYLIST_NOT_LOADED or PLAYLIST_LOADED.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String path = intent.getStringExtra(EXTRA_FILENAME);
                // Absent the extra, the limit is 24 × 3600 × 1000 = 86,400,000 ms, which is one
                // day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

                if (path == null || "".equals(path)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }

                playlist = loadPlaylist(path, maxAgeMillisecs);

                // Checking cancellation before the null result makes a cancelled load report
                // CANCELLED_LOADING instead of NOT_LOADED. The expander condition can also match
                // an expander left by an earlier EXPAND intent.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                    return;
                } else if (playlist == null) {
                    // Loading of playlist failed / not found
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Reports the status loadPlaylist set, for example NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can see why no playlist arrived.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, path);
                    broadcaster.sendBroadcast(localIntent);
                    return;
                }

                if (playlist != null) {
                    // Notify that playlist has loaded
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so receivers calling getCurrentPlaylist
                    // already see this playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, path);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // This local hides the field of the same name. Both get the same expander below,
                // so the main thread can cancel it.
                Playlist.PlaylistExpander expander;

                updateStatus(PlaylistStatus.EXPANDING);

                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    // error: no playlist loaded
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = basePlaylist.id;
                // Each id has to name a string-array resource. A missing extra gives 0, for which
                // Resources.getStringArray throws Resources.NotFoundException, and that is not
                // caught here.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // For a null path, "".equals(path) is false, so the test passes and savePlaylist
                // later fails with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(path) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    playlist = null;
                    return;
                } else if (basePlaylist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeIds = resources.getStringArray(trackTypesResId);

                            // The base playlist's category, author, description and version carry
                            // over to the expanded playlist.
                            expander.category = basePlaylist.category;
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expander.version = basePlaylist.version;

                            playlist = expander.expand(files, titles, descriptions, trackTypeIds).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Placed ahead of the null check, so a cancel during expansion yields
                // CANCELLED_EXPANDING even if expand returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // This receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                }
                if (playlist != null) {
                    // Notify that playlist has been expanded
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the static current playlist with the expanded one means a later
                    // SAVE persists the expanded version.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                }

                if (saveAfterExpanding) {
                    // Replace the basic playlist with the expanded one
                    savePlaylist(playlist, path);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE marks SAVING immediately, so isSavingOrExpanding is true during the save,
                // then writes the static current playlist to the path in the extra.
                updateStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                final String path = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, path);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which lets a cancel reach work
        // already running on the worker. The cancel intent is still passed to super, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() stops the service, and onDestroy then checks the loader and expander
            // again and cancels them if they are active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
