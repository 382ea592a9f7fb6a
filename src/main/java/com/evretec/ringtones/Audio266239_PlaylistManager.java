/*
 * Handles load, expand, save and cancel requests for playlists on the single worker thread of an
 * IntentService and announces each result with a local broadcast. Cancel requests are caught in
 * onStartCommand on the main thread, which sets volatile flags and marks the active loader or
 * expander cancelled; the worker checks these flags after each long step. Each status change is
 * held in a field and committed to SharedPreferences, which lets the static helpers answer from
 * any ContextWrapper. EXPAND and SAVE act on the static currentPlaylist, which a LOAD or
 * setCurrentPlaylist must fill first.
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

public class Audio266239_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names built from this prefix are specific to this class, while the
     * EXTRA_ keys are the same strings as in the other manager.
     */
    private static final String ACTION_PREFIX = "com.evretec.ringtones.Audio266239.PlaylistManager.";

    /**
     * Callers use the prefix to form or filter names; the initializers below can call it because
     * ACTION_PREFIX is a compile-time constant.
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
     * Maximum file age in milliseconds; a value of 0 or less disables the age test, and an absent
     * extra defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each of the four extras names a string-array resource; one that is missing comes back as 0,
     * which is not a resource id.
     */
    private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Takes effect only if the EXPAND intent also names a file that is not the empty string.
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
     * Sent with NOT_LOADED and ERROR broadcasts so a receiver learns which status caused them.
     */
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";

    // --------------------
    // Constants for SharedPreferences
    // --------------------
    private static final String PREFS_NAME = "com.evretec.ringtones.Audio266239.PlaylistManager";
    /**
     * Value is a PlaylistStatus name written by persistStatus.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile: the worker thread loads or saves through it while the main thread may mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written only in onStartCommand on a cancel; the worker reads it in LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * Last status set by this instance; read for broadcast extras and by onDestroy to spare an
     * active save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance in the process, so a loaded playlist remains available to later
     * EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private LocalBroadcastManager broadcastManager;


    /**
     * Works from SharedPreferences alone, so no running service is needed; with no stored key the
     * answer is UNKNOWN.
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
     * The max age is 0, so a load started from this intent never rejects a file as stale.
     */
    static Intent newLoadIntent(final Context context, final String fileName) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio266239_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audio266239_PlaylistManager() {
        super("Audio266239_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Saving is left to finish when the service is destroyed; only loading or a pending or
        // running expansion is cancelled.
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
     * commit is synchronous, so the stored status is already updated when the broadcast that
     * follows is sent.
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
     * Single path for status changes, keeping the field and SharedPreferences in step.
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
                // Set first, so getStatus reports LOADING even while the file name is being
                // checked.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used only if the extra is missing; newLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                Playlist playlist = null;

                // No usable file name: the request ends with ERROR_LOADING and an error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loading finishes, so a cancel that arrived mid-load wins over a
                // successful result and gives CANCELLED_LOADING.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null result carries the status left by loadPlaylist: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the loader failed without an exception.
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
                        // Set before broadcasting, so getCurrentPlaylist already returns it when
                        // receivers react.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a larger playlist from currentPlaylist plus the resource arrays whose ids
                // the intent carries.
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
                // A null file name still makes this true when the flag is set; savePlaylist then
                // rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // When cancelled before starting, no expander is built and nothing else is done.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts with the id and name, and the metadata copied below
                        // carries over to the built playlist.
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

                            // A cancel arriving during this call is seen by the isCancelled check
                            // that follows.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Any result from a cancelled expansion is dropped and CANCELLED_EXPANDING is
                // reported.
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
                    // AudioService gets the expanded playlist before it is broadcast and replaces
                    // currentPlaylist, so a SAVE after this writes the expanded version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving here moves status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                }
            } // ACTION_EXPAND.equals(action)
            else if (ACTION_SAVE.equals(action)) {
                // Writes currentPlaylist under the given name; savePlaylist validates both.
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
        // Missing playlist or name: ERROR_SAVING and an error broadcast that includes the name
        // only when it is not null.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in playlistFile so a cancel intent can mark it; onDestroy does not touch it while
        // SAVING.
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
        // Every intent, a cancel included, is still queued; the cancel's onHandleIntent branch has
        // nothing to do.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts in the current status name plus whichever of file name and playlist id is not null.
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
     * Gives back the playlist, after setting FRESH and calling AudioService.onPlaylistLoaded, only
     * if loading was not cancelled, did not fail and is within the age limit; otherwise null.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Read before the load, so the time spent loading is not counted in the age.
                final long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                Playlist playlist = null;
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                final long timestampMillis = playlistFile.timestamp;
                final long ageMillis = nowMillis - timestampMillis;
                // Example with a one-day limit of 86,400,000 ms: a file saved 30 hours ago has age
                // 108,000,000 and is STALE, while one saved 2 hours ago (7,200,000) passes.
                // Negative ages from future stamps are STALE, and a limit of 0 accepts everything.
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
     * Sent after a successful save with the file name that was written.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
