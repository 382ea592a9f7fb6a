/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and stores the parsed
 * playlist in a static field. An expand builds a new playlist from four string-array resources
 * plus that stored playlist's metadata, and can chain a save. A save writes the stored playlist
 * out through a loader. Each step records its PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus helpers can report progress from other components; a
 * cancel intent is handled in onStartCommand on the main thread by flagging and cancelling the
 * current loader and expander, and the worker checks those flags after each stage.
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
 * onHandleIntent runs on one worker thread, while onStartCommand and onDestroy run on the main
 * thread; the volatile status, loader, expander and cancelled fields are what the two threads
 * share.
 */
public class Audio266272_PlaylistManager extends IntentService {

    // Actions for simple incoming requests
    public static final String ACTION_LOAD =
            "com.evretec.ringtones.Audio266272.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.evretec.ringtones.Audio266272.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.evretec.ringtones.Audio266272.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.evretec.ringtones.Audio266272.PlaylistManager.action.CANCEL";

    // Extras for incoming requests
    public static final String EXTRA_FILENAME =
            "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum file age in milliseconds for ACTION_LOAD; 0 or less turns the age check off, and an
     * absent extra means 1000*60*60*24 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts reporting the results of requests
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast indicating failure for outgoing requests
    public static final String BROADCAST_ERROR =
            "com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.ERROR";

    // Extras for outgoing broadcasts
    public static final String EXTRA_STATUS =
            "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the shared preferences holding the service status
    protected static final String PLAYLIST_MANAGER_FPTR =
            "com.evretec.ringtones.Audio266272.PlaylistManager";

    // Static member variables (private)
    private static Playlist loadedPlaylist;

    // Status of the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander
    private volatile Playlist.PlaylistExpander expander;

    // Flag for whether a cancel request was received
    private volatile boolean cancelled;

    // Broadcaster for various service events
    private LocalBroadcastManager broadcaster;

    // Constructor
    public Audio266272_PlaylistManager() {
        super("Audio266272_PlaylistManager");
    }

    /**
     * Returns the text that starts every ACTION_ and BROADCAST_ string of this class, so callers
     * can match its intents by prefix; the EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266272.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266272_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Age 0 makes the load accept the file however old it is. The cast stores a long, which
        // getLongExtra needs; an int under this key would read as the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    // Static accessor methods
    static Playlist getLoadedPlaylist() {
        // The static playlist outlives each service instance while the process lives; a successful
        // load or expand replaces it, and expand and save requests read it.
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status persisted by saveStatus, so it needs no running service. A missing key
     * gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_FPTR, MODE_PRIVATE);
        if ((pref != null) && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Private member functions

    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        // Returns the parsed playlist only when the loader ends neither cancelled nor failed and
        // the file passes the age check, else null. The loader goes into the field first so
        // onStartCommand can cancel it mid-load.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading. Example: maxAge 86,400,000 and a timestamp
                // 90,000,000 ms before now give deltaMillis 90,000,000, above the limit, so the
                // status is STALE and null is returned. A negative delta, from a timestamp later
                // than now, is stale too.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long deltaMillis = now - loader.timestamp;
                    if (maxAgeMillisec > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillisec)) {
                        // File is too old to use
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // parse the file and construct a playlist object
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before its superclass IOException to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sets SAVED and broadcasts the file name. A null list, a null or empty file name, or
     * an IOException all fall through to ERROR_SAVING and an error broadcast. The loader field is
     * replaced by this saving loader, which onDestroy leaves alone while status is SAVING.
     */
    private void savePlaylist(Playlist list, String fileName) {
        if ((list != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(list);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_FPTR, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the persisted status is in place before the
                // caller goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Takes EXTRA_STATUS from the status field, so callers set the final status first; the file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Construct an intent to be broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        // Construct an intent to be broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    // Member functions overriding the Service superclass
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is marked CANCELLED unless status is SAVING, which leaves a
     * saving loader untouched at shutdown; a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel loading or expanding if needed when the service is shut down
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches the loader and expander while the worker is still busy. The cancel intent is still
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The worker reads this flag after a load and before an expand; a new service instance
            // starts with it false.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action. Load, expand and save each set an in-progress status first and end
     * with one result broadcast, plus the save's own broadcast when an expand chains a save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                final Playlist playlist;
                if ((fileName != null) && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancel arriving after the
                    // file was read still reports CANCELLED_LOADING and leaves loadedPlaylist
                    // unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Broadcast an intent to be forwarded to listeners in the main thread
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            msgIntent.putExtra(EXTRA_FILENAME, fileName);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(msgIntent);
                        }
                    } else {
                        // Broadcast an intent to let listeners know that the playlist did not load
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(msgIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final String newPlaylistId;
                Resources resources;
                // The source is the playlist left by the last load, expand or setLoadedPlaylist;
                // with none, the request fails with ERROR_EXPANDING and no ids.
                final Playlist playlist = Audio266272_PlaylistManager.loadedPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    boolean save = false;
                    String fileName = null;
                    if (intent != null) {
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // Only the empty string is excluded, so a null file name leaves save true;
                        // the SAVE_AFTER_EXPANDING extra, false by default, must also be set.
                        // Example: no file name and the extra true give save true, and
                        // savePlaylist then reports ERROR_SAVING.
                        save = !"".equals(fileName);
                        save &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    newPlaylistId = playlistId;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if ((playlist != null)
                            && ((resources = getResources()) != null)
                            && ((expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name)) != null)) {
                        // The condition above stores the new expander in the field so
                        // onStartCommand and onDestroy can cancel it while expand runs. It takes
                        // the source's id and name, and the lines below copy the rest of its
                        // metadata.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.version = playlist.version;
                        expander.author = playlist.author;
                        expanded = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                    } else {
                        expanded = null;
                    }
                    // A cancel during expansion outranks the result: a built playlist is dropped
                    // and CANCELLED_EXPANDING is sent with the source id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(msgIntent);
                        }
                        // The save runs after the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED before the save's own result.
                        if (save) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here marks the request started even
                // when the save fails its checks.
                setStatus(PlaylistStatus.SAVING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored when the request is handled, not when it was
                // sent.
                savePlaylist(Audio266272_PlaylistManager.loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
