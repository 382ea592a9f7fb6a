/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService and reports
 * each outcome through local broadcasts. Callers start it with an action intent, and
 * onHandleIntent handles one request at a time on the worker thread. onStartCommand sees cancel
 * requests first, on the main thread, and sets shared volatile flags that the worker checks. Every
 * status change goes through setStatus, which keeps the value in a field and also writes it to
 * SharedPreferences so the static query methods can read it from any ContextWrapper. The loaded or
 * expanded playlist is held in a static field that EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist call must come before them.
 */
package com.evretec.ringtones;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266238_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, so this class's intents stay apart
     * from other classes, while the EXTRA_ keys carry no per-class part.
     */
    private static final String ACTION_PREFIX = "com.evretec.ringtones.Audio266238.PlaylistManager.";

    /**
     * Callers use the returned prefix to build or match action and broadcast names; the static
     * initializers below call it too, which works because ACTION_PREFIX is a compile-time
     * constant.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";

    /**
     * Age limit for a load, in milliseconds; 0 or less turns off the age check in loadPlaylist,
     * and a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of the four string-array resources passed to the expander; an extra that is left out
     * reads as 0, which names no resource.
     */
    private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent also carries a file name other than the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // --------------------
    // Constants for broadcast notifications
    // --------------------
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Status name added to NOT_LOADED and ERROR broadcasts, so receivers can tell STALE from
     * NOT_FOUND, for example.
     */
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";

    // --------------------
    // Constants for SharedPreferences
    // --------------------
    private static final String PREFS_NAME = "com.evretec.ringtones.Audio266238.PlaylistManager";
    /**
     * Holds the name of the latest PlaylistStatus, which getStatus turns back into the enum.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent in onStartCommand; the LOAD and EXPAND branches read it to stop
     * early.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcasts read it, and onDestroy uses it to leave a save
     * running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so a playlist outlives a single request and service instance within the process;
     * EXPAND and SAVE act on whatever it holds.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private LocalBroadcastManager broadcastManager;


    /**
     * Reads the persisted value rather than the field, so it works without a service instance, and
     * returns UNKNOWN when no key is stored. Stored values are enum names written by
     * persistStatus, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request with max age 0, so loadPlaylist accepts the file however old it is.
     */
    static Intent newLoadIntent(final Context context, final String fileName) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio266238_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audio266238_PlaylistManager() {
        super("Audio266238_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so destroying the service does not abort the write;
        // loads and a pending or running expander are stopped.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so the new status is stored before the next broadcast goes out
     * and a receiver calling getStatus sees it.
     */
    private void persistStatus(final String prefKey, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored copy equal; every status change passes through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before any check, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; newLoadIntent always
                // sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                Playlist playlist = null;

                // A null or empty name ends the request with ERROR_LOADING and an error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel during loading
                // overrides any result, even a loaded playlist, and reports CANCELLED_LOADING.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null result means loadPlaylist stopped early. The status it left goes out with
                // this broadcast: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
                // failed without throwing.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the playlist in currentPlaylist and uses the string-array
                // resources named by the intent.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a name that is not empty. A null name passes this test
                // and then fails in savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel seen before expanding skips the expander and ends the request here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes the id and name, and the assignments below copy
                        // the remaining metadata into it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            final Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.version = playlist.version;
                            playlistExpander.author = playlist.author;

                            // A cancel from onStartCommand that arrives during this call is caught
                            // by the check after it.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrived while expanding discards the result, even one that was
                // built.
                if (((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; then currentPlaylist is replaced, so a later
                    // SAVE writes the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
                    // each with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                }
            } // ACTION_EXPAND.equals(action)
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and checks
                // its inputs.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } // ACTION_SAVE.equals(action)
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } // else if (ACTION_CANCEL.equals(action))
        }
    }

    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        // A null playlist or a null or empty name gives ERROR_SAVING, with the name, if any, in
        // the error broadcast.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist and is kept in playlistFile, where a cancel intent can
        // reach it, although onDestroy skips it while the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);

            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed on and queued; the cancel branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the current status; the file name and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist after setting FRESH and telling AudioService, or null when the load is
     * cancelled, fails or is too old.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                final long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                Playlist playlist = null;
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                final long timestampMillis = playlistFile.timestamp;
                final long ageMillis = nowMillis - timestampMillis;
                // With a one-day limit (86,400,000 ms), a file stamped two days ago has age
                // 172,800,000, which is over the limit, so STALE and null. A stamp in the future
                // gives a negative age and is STALE too, and a limit of 0 skips this check.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Success broadcast for a save, carrying the file name that was written.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
