/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. A
 * cancel request is caught earlier, on the main thread in onStartCommand, and passed to the
 * running job through volatile fields. Each job records its progress with setStatus, which stores
 * the value in a field and also in private SharedPreferences, so static helpers such as getStatus
 * can answer without a service instance. Results go out as local broadcasts. The playlist from a
 * successful load or expand is kept in a static field that the next expand or save reads, so
 * unless setCurrentPlaylist is called from elsewhere, a load must succeed before an expand or save
 * has anything to work on.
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

public class Audio266285_PlaylistManager extends IntentService {
    /**
     * Actions, broadcasts and the preferences name carry this class's own prefix, so a receiver
     * must match the actions of this manager in particular.
     */
    static private final String ACTION_PREFIX = "com.evretec.ringtones.Audio266285.PlaylistManager.";
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys are shared by every intent and broadcast type. EXTRA_FILENAME is package-visible
     * so receivers can read the file name from LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
     */
    static private final String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static private final String BROADCAST_PREFIX = ACTION_PREFIX +
            "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static private final String PLAYLIST_MANAGER_PREFS_NAME =
               "com.evretec.ringtones.Audio266285.PlaylistManager";
    static private final String KEY_STATUS = "STATUS";
    // 24 hours
    static private final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so the playlist outlives any single service instance and other classes in the
     * process can read it. A successful load or expand replaces it, and expand and save read it.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Set in onCreate. Every broadcast goes through it, so broadcasts reach only receivers
     * registered in this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Kept in fields rather than locals so that a cancel arriving on the main thread can reach the
     * object that is currently doing work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio266285_PlaylistManager() {
        super("Audio266285_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier job is still running in onHandleIntent. The cancel intent is still passed to the
     * superclass, and onHandleIntent later receives it and does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared, so any later load or expand handled by this same
                // instance is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is left alone while the status is SAVING, so a write in progress is not marked
     * cancelled. An active expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * Reads the last persisted status, or UNKNOWN when none has been stored. Works from any
     * ContextWrapper, such as an Activity, without the service running.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)){
                String statusName = prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These three checks each read the persisted status once. EXPANDING satisfies all three,
     * LOADING satisfies only this one, and SAVING satisfies only isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean ret = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)) {
            ret = true;
        }
        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean ret = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING)) {
            ret = true;
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean ret = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns. The
     * worker thread waits for the disk write.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The field and the stored value change together. The field feeds the status extra of
     * broadcasts, and the stored value feeds getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Handles the action of one queued intent at a time. A null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty name fails at once with ERROR_LOADING, and no loader is created.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                // By now loadPlaylist has set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or has
                // left LOADING if the loader was cancelled. It returns non-null only for FRESH.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // LOADED or NOT_LOADED is reported only when the cancel flag, the loader and any
                // leftover expander all show no cancellation. Otherwise control falls through to
                // CANCELLED_LOADING.
                if (!cancelled) {
                    if ((loader == null) || (!loader.isCancelled())) {
                        if ((expander == null) || (!expander.isCancelled())) {
                            if (playlist != null) {
                                Intent brdcstIntent = new Intent();
                                brdcstIntent.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                brdcstIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);
                                brdcstIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                brdcstIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(brdcstIntent);
                            }
                            else {
                                Intent brdcstIntent = new Intent();
                                brdcstIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status extra gives the reason, for example STALE when the
                                // stored playlist was older than the age limit, or NOT_FOUND when
                                // the file was missing.
                                brdcstIntent.putExtra(EXTRA_STATUS, status.name());
                                brdcstIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(brdcstIntent);
                            }
                            return;
                        }
                    }
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on whatever playlist the last load or expand left in the static
            // field. Without one, the job ends with ERROR_EXPANDING and an error broadcast
            // carrying no ids.
            Playlist starterPlaylist = getCurrentPlaylist();
            if (starterPlaylist != null) {
                String starterPlaylistId = starterPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing.
                // Resources.getStringArray throws for an id that names no array, so callers supply
                // all four.
                int filesResId = intent.
                        getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.
                        getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.
                        getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.
                        getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylist = false;
                // Saving after expansion depends on the boolean extra and a filename other than
                // the empty string. savePlaylist checks the name again before writing.
                if (!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                // This catches a cancel that arrived before the expander existed. Later cancels
                // reach the expander through expander.cancel().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, starterPlaylist.id);
                    return;
                }
                else if (starterPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before the build starts so that onStartCommand or
                        // onDestroy can cancel it partway through.
                        expander = new Playlist.
                                PlaylistExpander(starterPlaylist.id,
                                        starterPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.
                                    getStringArray(descriptionsResId);
                            String[] trackTypes = res.
                                    getStringArray(trackTypesResId);
                            // The starter's name, category, description and version are carried
                            // over. The tracks come from the four resource arrays.
                            expander.name = starterPlaylist.name;
                            expander.category = starterPlaylist.category;
                            expander.description = starterPlaylist.description;
                            expander.version = starterPlaylist.version;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build because a cancel can arrive while addTracks or build is
                // running. A cancelled result is dropped even if build returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, starterPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notified with the expanded playlist, before the current playlist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent brdcstIntent = new Intent();
                        brdcstIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        brdcstIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        brdcstIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(brdcstIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first,
                    // then SAVED or ERROR.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, starterPlaylistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Writes the current static playlist. If none is held, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the stored playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio266285_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A new loader replaces the field for each load so that a cancel reaches this one. Only a load
     * that is not cancelled, has not failed and passes the age check yields a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long before = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // The age is measured from the time loading began. With the default limit
                        // of 86400000, a timestamp 1000 ms earlier gives an age of 1000 and FRESH,
                        // and one 90000000 ms earlier gives STALE. A timestamp after the start
                        // gives a negative age, which is STALE unless the limit is 0 or less.
                        long age = before - loader.timestamp;
                        // a non-positive age limit accepts a playlist of any age
                        if ((maxAgeMillisecs <= 0) || ((age >= 0) &&
                                (age <= maxAgeMillisecs))) {
                            ret = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told only about a fresh playlist, and before
                            // onHandleIntent stores it and broadcasts.
                            AudioService.onPlaylistLoaded(ret);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Writes through a loader that wraps the playlist. The loader is kept in the field, so
     * onDestroy sees it and leaves it running while the status is SAVING. A null playlist, a
     * missing or empty name, or an IOException all end with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) &&
                (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is always present. The filename and playlist id are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent brdcstIntent = new Intent();
        brdcstIntent.setAction(BROADCAST_ERROR);
        brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdcstIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            brdcstIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            brdcstIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(brdcstIntent);
    }

    /**
     * Sent only after save returned without throwing.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent brdcstIntent = new Intent();
        brdcstIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brdcstIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(brdcstIntent);
    }
}
