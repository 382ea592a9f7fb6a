/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners through LocalBroadcastManager. onHandleIntent
 * dispatches on the intent action. LOAD reads a playlist file through a Playlist.PlaylistLoader
 * and checks its age, EXPAND rebuilds the current playlist from four string-array resources with a
 * Playlist.PlaylistExpander, and SAVE writes the current playlist back through a loader. The
 * playlist in use sits in a static field shared by every instance, and each status is kept in a
 * volatile field and committed to SharedPreferences for static queries. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

public class Audio266284_PlaylistManager extends IntentService {

    // prefix for defining actions to be specified in this module (package)
    private static final String actionPrefix = "com.evretec.ringtones.Audio266284.PlaylistManager.";

    // broadcasted action for when the manager has loaded a playlist
    private static final String PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";

    // broadcasted action for when the manager has not loaded a playlist
    private static final String PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    // broadcasted action for when the manager has expanded a playlist
    private static final String PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

    // broadcasted action for when the service has encountered some sort of error
    private static final String ERROR = actionPrefix + "broadcast.ERROR";

    // action for loading a playlist from a file
    private static final String LOAD = actionPrefix + "action.LOAD";

    // action for cancelling an action currently in progress
    private static final String CANCEL = actionPrefix + "action.CANCEL";

    // action for expanding the current playlist from resource arrays
    private static final String EXPAND = actionPrefix + "action.EXPAND";

    // action for saving the current playlist to a file
    private static final String SAVE = actionPrefix + "action.SAVE";

    // broadcasted action for when the manager has saved a playlist
    private static final String PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

    // intent extras shared by all playlist managers
    private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    /**
     * createLoadIntent writes this as 0, which turns the age check off; when the extra is absent
     * the LOAD handler uses DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the PlaylistStatus name, copied from the status field at send time, on ERROR and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This and the next three extras must each name a string-array resource; EXPAND reads them
     * with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string, and that name is then handed to
     * savePlaylist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // key under which the status is stored in the shared preferences
    private static final String STATUS_KEY = "STATUS";

    // default maximum age of a saved playlist (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // the currently loaded playlist
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate; every broadcast goes through it, so messages stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy to cancel running work, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Latest status of this instance; broadcastError and the PLAYLIST_NOT_LOADED message read it,
     * so setStatus must run before they are built.
     */
    private volatile PlaylistStatus       status;

    /**
     * Created by each EXPAND and kept afterwards; a cancelled expander left here also makes later
     * LOAD requests in this instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it affects every
     * later request handled by the same instance.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super labels the worker thread; status starts as UNKNOWN in memory only,
     * and the stored preference is untouched until the first setStatus.
     */
    public Audio266284_PlaylistManager() {
        super("Audio266284_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so loadPlaylist accepts
     * the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD, null, context, Audio266284_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the loader ends neither cancelled nor failed and the age test
     * passes; otherwise returns null after recording STALE, NOT_FOUND or ERROR_LOADING, or with
     * the status unchanged when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age counts from the start of the request;
                // now 100000000 and timestamp 20000000 give age 80000000, inside the one-day
                // default, so the result is FRESH.
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less skips the check; otherwise a timestamp in the
                    // future (negative age) or one older than maxAgeMillis marks the file STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist before the LOAD handler stores
                        // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so its catch must come first to keep
                // a missing file apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by any instance of this class, or UNKNOWN before the first
     * write; valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // default result
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preferences file is named after the action prefix without its trailing dot, matching
        // writeStatus.
        SharedPreferences preferences = context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE work on, without sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; any other input, or an
     * IOException from the loader, ends in ERROR_SAVING and an ERROR broadcast that carries the
     * filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = true;

        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // A new loader wrapping the playlist replaces the field, so a CANCEL or onDestroy
                // now targets this save.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        // PLAYLIST_SAVED goes out only after the status is stored as SAVED.
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        ok = false;
                    }
                } else {
                    return;
                }
            } else {
                ok = false;
            }
        } else {
            ok = false;
        }

        // The status is set before broadcastError because that method copies the status field into
        // the message.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the shared preference in step; every status change in this
     * class passes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the enum by its name, the form readStatus parses back with valueOf.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // use this method to ensure immediate use of the updated data
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name; filename and playlist id are attached only when
     * not null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null until a LOAD succeeds, an EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than a live instance, so they answer even with
     * no service running, reporting whatever was last committed.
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
        // Must be set before any intent is handled, since every broadcast helper dereferences it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING; otherwise an active load or save is
        // marked CANCELLED before the worker stops.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, so a LOAD, EXPAND or SAVE never overlaps
     * another in the same instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // The status is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                // Extract the filename to be loaded
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Extract the maximum age of the saved playlist or use
                // the default maximum age
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING, with no
                // filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any cancel signal, from the flag, the loader or a leftover expander, turns
                    // the outcome into CANCELLED_LOADING even when a playlist came back.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed load
                            // keeps the previous one for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field, which is why the success path below writes
                // the field through the class name.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;

                    // Get the ids of the resource arrays listing the files,
                    // titles, descriptions and track types
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Missing extras default to 0, which names no resource, so getStringArray
                    // below throws Resources.NotFoundException for them.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Extract the flag to indicate whether the playlist is to be saved
                    // under its file name
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a save may be requested
                    // with no name, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    if (!cancelled) {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the id and name of the current playlist, and
                                // its descriptive fields are copied over before expand runs.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);

                                    expander.description = currentPlaylist.description;
                                    expander.category = currentPlaylist.category;
                                    expander.version = currentPlaylist.version;
                                    expander.author = currentPlaylist.author;

                                    // The arrays go in the order files, titles, descriptions,
                                    // types; expand followed by build yields the new playlist.
                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    } else {
                        // A CANCEL received before this request started ends it here as
                        // CANCELLED_EXPANDING, before any expander exists.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    // Cancellation during expand wins over a built playlist: the result is dropped
                    // and currentPlaylist stays as it was.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (playlist != null) {
                            // The order is status, audio service, static field with
                            // PLAYLIST_EXPANDED, then an optional save, so listeners already see
                            // the new playlist when the save starts.
                            setStatus(PlaylistStatus.EXPANDED);

                            // notify the audio service
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio266284_PlaylistManager.currentPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }

                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // replacing EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist EXPAND cannot run, and the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // The status becomes SAVING here even when savePlaylist then rejects the input and
                // moves it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here on the main thread, before super queues it, because the
            // worker may still be busy with the request being cancelled; if the queued CANCEL ever
            // reaches onHandleIntent it does nothing there.
            if (CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the system to stop the service, after which onDestroy repeats the
                // cancellation checks for any loader or expander still active.
                stopSelf();
            }
        }

        // super queues every intent, CANCEL included, for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
