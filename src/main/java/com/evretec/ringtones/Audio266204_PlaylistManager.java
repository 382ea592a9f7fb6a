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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio266204_PlaylistManager extends IntentService {

    /**
     * Prefix returned by {@link #getPrefsName()}.
     */
    private static final String PREFS_NAME_PREFIX =
            "com.evretec.ringtones.Audio266204.PlaylistManager.";

    /**
     * Name of the shared preferences that hold the status.
     */
    private static final String PREFS_NAME =
            "com.evretec.ringtones.Audio266204.PlaylistManager";

    /**
     * The default maximum age of a loaded playlist when the intent gives none.
     */
    private static final long PLAYLIST_DEFAULT_MAX_AGE_MS = 86400 * 1000L;

    /**
     * Local broadcast manager for sending intent action messages for current state.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Broadcast notices when a playlist has been loaded, not loaded, saved or expanded.
     */
    private static final String PLAYLIST_LOADED =
            "com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED =
            "com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED =
            "com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * ERROR action sent as broadcast when an operation fails or is cancelled.
     */
    private static final String PLAYLIST_ERROR =
            "com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.ERROR";

    /**
     * Starts this service to load a playlist from the given FILENAME.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    private static final String ACTION_LOAD =
            "com.evretec.ringtones.Audio266204.PlaylistManager.action.LOAD";

    /**
     * Constants for Intent extras used to pass arguments to runnable operations.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Unlike the action names, the extra keys carry no class-specific part, so both manager
     * classes read the same keys.
     */
    private static final String
            EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTS_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.evretec.ringtones.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.evretec.ringtones.PlaylistManager.extra.STATUS";

    /**
     * Starts this service to EXPAND the current playlist.  If the service is already reading or
     * parsing then this action will be queued.
     *
     * @see IntentService
     */
    private static final String ACTION_EXPAND =
            "com.evretec.ringtones.Audio266204.PlaylistManager.action.EXPAND";

    /**
     * Starts this service to save the current playlist to the given FILENAME.
     */
    private static final String ACTION_SAVE =
            "com.evretec.ringtones.Audio266204.PlaylistManager.action.SAVE";

    /**
     * Loader and expander parts of the current processing.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the worker thread that runs onHandleIntent and read on the main thread in
     * onStartCommand and onDestroy. That is why these, the cancel flag and status are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag to mark cancelled - signal that we want to stop our effort, and resources in use should be released.
     */
    private volatile boolean cancelled;

    private static final String ACTION_CANCEL =
            "com.evretec.ringtones.Audio266204.PlaylistManager.action.CANCEL";

    /**
     * Current status, also stored in the application's preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Key of the status entry inside the PREFS_NAME preferences. The value stored is a
     * PlaylistStatus constant name.
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * The name is given to the worker thread that IntentService runs onHandleIntent on.
     */
    public Audio266204_PlaylistManager() {
        super("Audio266204_PlaylistManager");
    }

    /**
     * @return an Intent that starts this service to load the given playlist file, with no maximum age
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266204_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 turns the staleness check off. onHandleIntent falls back to the
        // one-day default only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The current playlist, set by a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the playlist only when loading succeeded and the result is fresh. Returns null when
     * the loader reports cancelled or failed, leaving status as the caller set it. Also returns
     * null when the result is stale or on a read error, which sets NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Age is measured from this moment back to loader.timestamp.
                long startLoad = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                long timestamp = loader.timestamp;
                // A maximum age of 0 means the playlist never goes stale
                long age = startLoad - timestamp;
                // Example: with the default 86,400,000 ms (one day) and a timestamp 90,000,000 ms
                // before startLoad, age exceeds the limit and the result is STALE. A timestamp
                // later than startLoad gives a negative age, which is also treated as stale while
                // a limit is set.
                if (maxAgeInMilliseconds > 0
                        && (age < 0 || age > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is taken from the loader only on the fresh path, so a stale
                    // load returns null.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent stores the playlist as
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the status of the playlist load/expand/save operation last recorded for the application.
     *
     * @return the Status of playlist manipulation recorded for the application's Preferences
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the last persisted status, so it can be called without the service running.
        // Returns UNKNOWN when nothing was ever stored. A stored string that names no constant
        // makes valueOf throw IllegalArgumentException.
        String PREF_DESIRED_PLAYLIST_STATUS = PREF_PLAYLIST_STATUS;
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_DESIRED_PLAYLIST_STATUS)) {
            savedStatus = PlaylistStatus.valueOf(settings.getString(
                    PREF_DESIRED_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * Returns the prefix ending in a dot. The status itself is kept under PREFS_NAME.
     */
    public static String getPrefsName() {
        return PREFS_NAME_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * before the loader is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set here too because the expand path calls this method while the status is EXPANDED.
        // onDestroy relies on SAVING to leave a running save alone.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel arriving during the save reaches this save
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the preferences together. Callers must set status before
     * broadcastError, because that broadcast copies the status field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_PLAYLIST_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        // Prepares the broadcast Intent
        Intent localIntent =
                new Intent()
                        .setAction(PLAYLIST_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this application.
        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(String statusKey, PlaylistStatus stateCode) {
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(statusKey, stateCode.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the following broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Signal that an operation failed or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        // Prepares the broadcast Intent
        Intent localIntent =
                new Intent()
                        .setAction(PLAYLIST_ERROR)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known, so receivers must allow either to be
        // missing.
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this application.
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status. It keeps its last value after the service stops, until
     * the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so broadcaster is
        // set before the first use.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked CANCELLED unless the recorded status is
        // SAVING, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // cancel loading still in progress
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            // cancel expansion still in progress
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_DEFAULT_MAX_AGE_MS);
                // load the playlist only if we have a valid filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the load result: even a loaded playlist is dropped
                    // and CANCELLED_LOADING is reported. An expander left cancelled by an earlier
                    // request in this instance also counts.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Prepares the broadcast Intent
                            Intent localIntent =
                                    new Intent()
                                            .setAction(PLAYLIST_LOADED)
                                            .addCategory(Intent.CATEGORY_DEFAULT);
                            // keep the loaded playlist to be referenced after this service stops
                            currentPlaylist = playlist;
                            // Puts the filename plus the playlist id in the broadcast Intent.
                            localIntent.putExtra(EXTRA_FILENAME, filename)
                                    .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcasts the Intent to receivers in this application.
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation.
                        // EXTRA_STATUS then tells STALE, NOT_FOUND and ERROR_LOADING apart, or
                        // still reads LOADING if the loader itself failed.
                        Intent localIntent =
                                new Intent()
                                        .setAction(PLAYLIST_NOT_LOADED)
                                        .addCategory(Intent.CATEGORY_DEFAULT)
                                        .putExtra(EXTRA_STATUS, status.name())
                                        .putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
                // use current playlist if available to expand into a new playlist
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    boolean save = false;
                    String playlistId = playlist.id;

                    // service parameters specific to expanding the playlist
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Missing resource ids default to 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. If saving is requested, savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }

                    // Checked before building the expander, so a cancel that has already arrived
                    // skips expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand can cancel
                            // it from the main thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String fileList[] = resources.getStringArray(filesResId);
                                String titleList[] = resources.getStringArray(titlesResId);
                                String descrList[] = resources.getStringArray(descrsResId);
                                String trackTypeList[] = resources.getStringArray(trackTypesResId);
                                // Prepare settings for expansion

                                expander.description = playlist.description;
                                // Category, version and author are copied from the source
                                // playlist before expand.
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expander.author = playlist.author;

                                expandedPlaylist = expander.addTracks(fileList, titleList, descrList,
                                        trackTypeList).build();
                            }
                        }
                    }

                    // A cancelled expansion is reported as CANCELLED_EXPANDING even if expand
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. It is
                        // called before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Prepares the broadcast Intent
                            Intent localIntent =
                                    new Intent()
                                            .setAction(PLAYLIST_EXPANDED)
                                            .addCategory(Intent.CATEGORY_DEFAULT);
                            // keep the expanded playlist to be referenced after this service stops
                            currentPlaylist = expandedPlaylist;
                            // Puts the playlist id in the broadcast Intent.
                            localIntent
                                    .putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            // Broadcasts the Intent to receivers in this application.
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither playlist id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point. A null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancellation is handled in onStartCommand.
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so cancellation is applied here instead of waiting in the queue. The cancelled
        // flag is never cleared, so later load and expand requests handled by this same instance
        // end as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // a started service must be stopped explicitly
            cancelled = true;
            if (loader != null) {
                // signal the loader to stop
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // signal the expander to stop
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on, so it is queued and reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
