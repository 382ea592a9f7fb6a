/*
 * Runs as an IntentService that handles LOAD, EXPAND, SAVE and CANCEL intents on its worker
 * thread, around one playlist held in a static field shared by every instance. LOAD reads a file
 * through Playlist.PlaylistLoader and rejects it as stale past a maximum age. EXPAND builds a new
 * playlist from the current one plus tracks drawn from string-array resources named in the intent,
 * and can then save it. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which the static is... helpers
 * poll, and results go out as local broadcasts named with this class's action prefix. CANCEL is
 * intercepted in onStartCommand, so it reaches the running task instead of waiting in the queue.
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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio266296_PlaylistManager extends IntentService {
    /**
     * Preference key holding the name of the last status; saveStatus writes it and readStatus
     * reads it back.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    /**
     * Preference file for this manager's status, kept apart from other components' preferences.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.evretec.ringtones.Audio266296.PlaylistManager";

    /**
     * Extra keys, unlike the action strings, carry no class-specific part, so the same names
     * appear in every intent and broadcast this class builds.
     */
    private static final String PLAYLIST_MANAGER_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; loadPlaylist applies the age check only when this is
     * above zero.
     */
    private static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS =
            "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_STATUS_EXTRA = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_FILES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_TITLES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING =
            "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; set after a successful LOAD or EXPAND, or
     * through setCurrentPlaylist, and read as the base for EXPAND and the source for SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; broadcastError and the PLAYLIST_NOT_LOADED broadcast report its current
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the most recent load or save; onStartCommand and onDestroy cancel it by writing
     * its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only when a CANCEL intent arrives in onStartCommand and never cleared in this class.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast goes through it, so those methods depend on onCreate
     * having run.
     */
    private LocalBroadcastManager broadcaster;

    public Audio266296_PlaylistManager() {
        super("Audio266296_PlaylistManager");
    }

    /**
     * Creates an intent to start the action LOAD with specified parameters.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds the action from getActionPrefix so it matches the comparison in onHandleIntent,
        // and names this class explicitly as the target component.
        Intent intent = new Intent(Audio266296_PlaylistManager.getActionPrefix()+"action.LOAD",
                null, context, Audio266296_PlaylistManager.class);
        // A null or empty filename is accepted here but rejected later in onHandleIntent with
        // ERROR_LOADING.
        intent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
        // Force the load of the playlist, irrespective of how recent it is.
        intent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the load finished without being cancelled or failing and the
     * playlist is young enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND
     * or ERROR_LOADING, or left at LOADING when the loader was cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the moment the load began, not from when it ended.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if the playlist is not too old to use.
                    long ageMillis = start-loader.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp 100,000,000
                    // ms before start gives that age, which is over the limit, so STALE and null.
                    // A timestamp after start makes the age negative and is also stale. With
                    // maxAgeMillis 0, as createLoadIntent sends, any age is accepted.
                    if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it as
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is its subclass and Java rejects a catch for a subclass placed after one for its
                // superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other I/O failure is only printed and turned into ERROR_LOADING; the caller
                // then sees a null playlist.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, not the field, so any context can query it without a service
     * instance. Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException for a stored string that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every action and broadcast action is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so receivers must register the same full strings.
     */
    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266296.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saving needs a playlist and a non-empty filename, else ERROR_SAVING. On success it sets
     * SAVED, broadcasts PLAYLIST_SAVED and returns early. An IOException falls through to
     * ERROR_SAVING, and every error path ends in an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save's loader in the field lets onDestroy find it; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        broadcastError(filename, null);
    }

    /**
     * Each status change updates the field and the preferences, so in-process readers and the
     * static helpers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio266296_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes under the given key in this manager's preference file; callers always pass
     * PLAYLIST_MANAGER_STATUS.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously and blocks until done, which happens here on the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so callers set the failing status first; filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio266296_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers find the reason for the error in this extra, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
        if(filename != null) broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
        if(playlistId != null) broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two after it read the persisted status through readStatus, so they
     * reflect the last value committed by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast path uses this field.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running loader unless the status is SAVING, so a save in progress
        // when the service is destroyed is not interrupted. A pending or running expander is
        // always cancelled.
        if(status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        // A null intent is ignored, as is any action not matched below.
        if (intent != null) {
            action = intent.getAction();
            if ((Audio266296_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true even for a request about to fail.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);

                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS,
                        24L*60*60*1000);

                // Null or empty filename: ERROR_LOADING and an ERROR broadcast without filename or
                // id.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Check if loading has been cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // This overrides whatever loadPlaylist set, including FRESH, when any cancel
                    // flag is seen, including one on an expander left from an earlier EXPAND in
                    // this instance.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                // PLAYLIST_NOT_LOADED carries the status explaining why: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING after an unreported failure.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio266296_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);

                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio266296_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored as current before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

                return;
            }
            // EXPAND needs a current playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
            // without one it ends in ERROR_EXPANDING with no id.
            if((Audio266296_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist basePlaylist = getCurrentPlaylist();
                String id = null;
                boolean save = false;
                String filename = null;

                if(basePlaylist != null) {
                    id = basePlaylist.id;

                    // The four resource ids default to 0; getStringArray throws
                    // Resources.NotFoundException for an id with no resource, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A missing filename is null, passes this test, and then makes savePlaylist
                    // end in ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(
                            PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);

                    Resources resources;
                    Playlist playlist = null;
                    // A cancel already received stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null && (resources = getResources()) != null) {
                        // The new playlist keeps the base playlist's id and name; the fields below
                        // copy the rest of its metadata.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.category = basePlaylist.category;
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.version = basePlaylist.version;
                            // The four arrays are passed in the same order they were read: file
                            // names, titles, descriptions and track types.
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after building too, since a CANCEL can reach the expander while it
                    // works.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    // A null result, for example when getResources returned null, ends in
                    // ERROR_EXPANDING.
                    if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the expanded playlist becomes current and
                        // before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio266296_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the base, so a later EXPAND builds on it
                        // and a later SAVE writes it.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs only after PLAYLIST_EXPANDED is sent, and moves the status on to
                    // SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                return;
            }
            // Saves whatever playlist is current; if none is set, savePlaylist reports
            // ERROR_SAVING.
            if((Audio266296_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);

                return;
            }
            // Nothing to do here: onStartCommand has already handled CANCEL on the main thread
            // when the intent arrived.
            if((Audio266296_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, which
        // lets CANCEL reach the loader or expander mid-task.
        if (intent != null && (Audio266296_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state field directly; loadPlaylist and
                // onHandleIntent then see isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once its queue is done; the CANCEL intent is still passed
            // to super and queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
