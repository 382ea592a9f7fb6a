/*
 * Takes playlist requests delivered as intents and carries out each one on a single background
 * worker, announcing every result as a local broadcast. LOAD reads a saved file, may reject it as
 * too old, and places the result in a process-wide static playlist. EXPAND builds a richer
 * playlist from that static one using four string-array resources, and may save it afterwards.
 * SAVE writes the static playlist to a named file. Each step stores its status in a volatile field
 * and in private shared preferences, which lets static helpers check progress without reaching the
 * service. A CANCEL request is handled immediately in onStartCommand: it marks the active loader
 * and expander cancelled and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio266274_PlaylistManager extends IntentService {
    /**
     * Loader used by the current LOAD or save. It is volatile because the worker thread assigns it
     * while the main thread reads it in onStartCommand and onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Expander created during EXPAND. It is held in a field so the main thread can call cancel()
     * on it while expand() is still running on the worker.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised by a CANCEL in onStartCommand and read by the LOAD and EXPAND paths. Nothing here
     * lowers it again, so it holds for the remainder of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * To broadcast intents to the activities that registered their receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last value passed to setStatus. It is read by broadcastError and the not-loaded broadcast,
     * and by onDestroy to decide whether a save is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so all instances share it and it survives the service stopping. LOAD and EXPAND
     * assign it, EXPAND reads it as input, and SAVE writes it to a file.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService gives its worker thread this name.
     */
    public Audio266274_PlaylistManager() {
        super(Audio266274_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sending a max age of 0 disables the age test in loadPlaylist, so the file is used regardless
     * of age. Without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context,
                                   final String previouslySavedPlaylistFileName) {

        final Intent loadIntent = new Intent(getActionPrefix()+"action.LOAD",
                null, context, Audio266274_PlaylistManager.class);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                            previouslySavedPlaylistFileName);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            0L);
        return loadIntent;
    }

    /**
     * Read playlist from the saved-playlist file.
     * If a non-zero max age is passed in then the playlist will only be
     * loaded if it was saved less than that number of milliseconds ago.
     * @return The loaded playlist instance or null if an error occurred or the
     * playlist is stale.
     */
    private Playlist loadPlaylist(final String previouslySavedPlaylistFileName,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each call creates a new loader. Keeping it in the field lets onStartCommand and
        // onDestroy cancel this particular read.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {

            try {
                // The clock is read before loading, so the age refers to the start of the read.
                final long nowMillisecs = System.currentTimeMillis();
                fileLoader.load(this, previouslySavedPlaylistFileName);
                // When the loader ends cancelled or failed without an exception, nothing happens
                // here. The method returns null and the status is still LOADING from
                // onHandleIntent.
                if (!fileLoader.isCancelled() &&
                    !fileLoader.hasFailed()) {

                    // This is compared with System.currentTimeMillis, so the loader's timestamp
                    // has to be in epoch milliseconds.
                    final long playlistAgeMillisecs =
                            nowMillisecs - fileLoader.timestamp;
                    // A max age of 0 or below bypasses this test. With the default of 86,400,000
                    // ms, a file saved 36 hours ago has age 129,600,000, which exceeds it, so the
                    // status is STALE and null is returned. A negative age from a future timestamp
                    // also counts as stale.
                    if (maxAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 ||
                         playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is taken from the loader only after the age test, so
                        // AudioService never receives a stale one.
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Tell audio service that the playlist has been read.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException so that a missing file ends as NOT_FOUND instead of
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Returns the status persisted by saveStatus in the same preferences file, so callers need
     * only a Context, not a binding. Returns UNKNOWN if no status has ever been stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.evretec.ringtones.Audio266274.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // saveStatus stores only name() values, so stored strings convert back.
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                           PlaylistStatus.UNKNOWN.
                                                                   name()));
        }
        return status;
    }

    /**
     * Action and broadcast strings are formed as this prefix plus suffixes such as "action.EXPAND"
     * or "broadcast.PLAYLIST_LOADED", and receivers must use the same full strings. Extra keys are
     * built without it.
     */
    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266274.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND expands and SAVE persists.
     */
    static void setCurrentPlaylist(Playlist updatedPlaylist) {
        currentPlaylist = updatedPlaylist;
    }

    /**
     * Write playlist to saved-playlist file.
     */
    private void savePlaylist(Playlist playlist,
                              String previouslySavedPlaylistFileName) {
        // No file is touched when the playlist is null or the name is null or empty. The request
        // is reported as ERROR_SAVING, including the name when there is one.
        if (playlist == null ||
            previouslySavedPlaylistFileName == null ||
            "".equals(previouslySavedPlaylistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(previouslySavedPlaylistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist in order to write it. Holding it in fileLoader makes it
        // reachable by a CANCEL, while onDestroy skips it during SAVING.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(this, previouslySavedPlaylistFileName);
            // SAVED is stored before the broadcast goes out, so receivers querying readStatus get
            // the final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(previouslySavedPlaylistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(previouslySavedPlaylistFileName, null);
        }
    }

    /**
     * The field changes first and the preferences second. broadcastError reads the field, so it
     * must run after setStatus to report the intended status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Send broadcast to the registered receivers that playlist has been saved.
     */
    private void broadcastPlaylistSaved(String previouslySavedPlaylistFileName) {
        // Only the file name is attached, not the playlist id.
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix()+
                            "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                           previouslySavedPlaylistFileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit completes the write before returning, so the stored status is up to date before the
     * worker's next step or broadcast.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.Audio266274.PlaylistManager",
                                                             MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Null arguments are omitted from the broadcast. The STATUS extra is always the current field,
     * so the setStatus call made just before determines the reported error.
     */
    private void broadcastError(final String previouslySavedPlaylistFileName,
                                final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix()+
                            "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
        if (previouslySavedPlaylistFileName != null) {
            broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                               previouslySavedPlaylistFileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last recorded step even if the
     * service is no longer running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager appears to be loading/expanding
     * the playlist.
     * The preferred function would be to ask the service if it has an active
     * background thread.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        // Both LOADING and EXPANDING count. SAVING does not.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager appears to be expanding
     * the playlist or saving the playlist.
     * The preferred function would be to ask the service if it has an active
     * background thread.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        // Both SAVING and EXPANDING count, so while expanding, isLoading and isSaving are true
        // together. SAVED and ERROR_SAVING give false.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up in onCreate, which runs before any intent arrives, so every sending method can
        // rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is allowed to finish when the service is destroyed. Only a load that is
        // running or pending gets its state forced to CANCELLED.
        if (status != PlaylistStatus.SAVING && // Let save complete
            fileLoader != null &&
            (fileLoader.isRunning() ||
             fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander still running or pending is always told to cancel.
        if (expander != null &&
            (expander.isRunning() ||
                    expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are processed one by one on a single worker thread, so LOAD, EXPAND and SAVE
        // never run concurrently in one instance. Only the main-thread callbacks read the shared
        // fields at the same time.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                // The status is stored before validating the file name, so isLoading is true from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String previouslySavedPlaylistFileName = intent.getStringExtra(
                        "com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                // Intents from createLoadIntent carry 0, which turns the limit off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000L*60*60*24);
                if (previouslySavedPlaylistFileName == null ||
                    "".equals(previouslySavedPlaylistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(previouslySavedPlaylistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(previouslySavedPlaylistFileName,
                                                 maxAgeMillisecs);
                // Cancellation is recognised from the onStartCommand flag or from a loader or
                // expander in the cancelled state. It takes precedence even if a playlist was
                // read, and currentPlaylist stays unchanged.
                if (cancelled ||
                    (fileLoader != null && fileLoader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Leave current playlist intact. Just broadcast that
                    // reading of saved file was cancelled.
                    broadcastError(previouslySavedPlaylistFileName, null);
                } else if (playlist != null) {
                    // Playlist file was read successfully.
                    if (playlist != null) {
                        // Send a broadcast to the registered receivers.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix()+
                                            "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending because LocalBroadcastManager hands the intent to
                        // receivers later on the main thread, so receivers reading
                        // getCurrentPlaylist find the loaded playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                                           previouslySavedPlaylistFileName);
                        broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID",
                                           playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Send a broadcast to the registered receivers.
                    Intent broadcast = new Intent();
                    // Used when loadPlaylist returned null and no cancel was seen. The STATUS
                    // extra explains the outcome: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    // the loader failed without an exception.
                    broadcast.setAction(getActionPrefix()+
                                        "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS",
                                       status.name());
                    broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                                       previouslySavedPlaylistFileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                // The input is currentPlaylist, which an earlier LOAD or setCurrentPlaylist in
                // this process must have filled. If it is null, the result is ERROR_EXPANDING with
                // neither name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylist = false;
                final Playlist parsedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (parsedPlaylist != null) {
                    // Taken before expansion so a cancellation can still report which playlist was
                    // involved when no result exists.
                    final String expandedPlaylistId = parsedPlaylist.id;
                    // All four resource ids fall back to 0. getStringArray throws
                    // Resources.NotFoundException for an id that is not a string-array resource,
                    // so each must be present in the intent.
                    final int filesStringArrayResourceId = intent.
                            getIntExtra(
                                    "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesStringArrayResourceId = intent.
                            getIntExtra(
                                    "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descStringArrayResourceId = intent.getIntExtra(
                            "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesStringArrayResourceId = intent.
                            getIntExtra(
                                    "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String savedPlaylistFileName = intent.getStringExtra(
                            "com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                    // A save after expanding is requested only when the name is non-empty. A null
                    // name passes this test, and savePlaylist later refuses it with ERROR_SAVING.
                    if (!"".equals(savedPlaylistFileName)) {
                        savePlaylist = intent.getBooleanExtra(
                                "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // The flag is examined once, before work starts. A cancel arriving during
                    // expand() is detected afterwards through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Leave current playlist intact. Just broadcast that
                        // expanding of the playlist was cancelled.
                        broadcastError(null, parsedPlaylist.id);
                        return;
                    } else if (parsedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding so a cancel from the main
                            // thread can reach it while it runs.
                            expander = new Playlist.PlaylistExpander(
                                    parsedPlaylist.id,
                                    parsedPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.
                                        getStringArray(
                                                filesStringArrayResourceId);
                                final String[] titles = resources.
                                        getStringArray(
                                                titlesStringArrayResourceId);
                                final String[] descriptions = resources.
                                        getStringArray(
                                                descStringArrayResourceId);
                                final String[] trackTypes = resources.
                                        getStringArray(
                                                trackTypesStringArrayResourceId);
                                // Copied so the expanded playlist keeps the description, category,
                                // author and version of the parsed one.
                                expander.description =
                                        parsedPlaylist.description;
                                expander.category =
                                        parsedPlaylist.category;
                                expander.author =
                                        parsedPlaylist.author;
                                expander.version =
                                        parsedPlaylist.version;
                                // The expander holds the parsed playlist's id and name from its
                                // constructor. expand takes the four resource arrays, and build
                                // returns the new playlist.
                                expandedPlaylist = expander.
                                        expand(files,
                                          titles,
                                          descriptions,
                                          trackTypes).
                                                build();
                            }
                        }
                    }

                    // A cancelled expander wins over any result, leaving currentPlaylist as the
                    // parsed playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Leave current playlist intact. Just broadcast that
                        // expanding of the playlist was cancelled.
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // The sequence is status, AudioService, currentPlaylist with the
                        // broadcast, then the optional save, which moves the status on to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Pass the expanded playlist to the audio service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Send a broadcast to the registered receivers.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix()+
                                                "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist =
                                    expandedPlaylist;
                            broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID",
                                               expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist,
                                         savedPlaylistFileName);
                        }
                    } else {
                        // Taken when getResources gave null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parsedPlaylist.id);
                    }
                } else {
                    // No playlist is loaded, so the error broadcast has no file name or id to
                    // include.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                // SAVING is recorded here and again in savePlaylist. The playlist written is
                // currentPlaylist as it stands now, and a null playlist or missing name leads to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String previouslySavedPlaylistFileName = intent.
                        getStringExtra(
                                "com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // Send current playlist to file
                savePlaylist(currentPlaylist, previouslySavedPlaylistFileName);
            } else if ((getActionPrefix()+"action.CANCEL").equals(
                    action)) {
                // Currently just handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancel requests at once, before they are queued for the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before super queues it. A CANCEL
        // therefore acts while an earlier request is still being handled on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // Volatile, so the worker thread sees the change at its next check.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued. onHandleIntent recognises it and
        // takes no action.
        return super.onStartCommand(intent, flags, startId);
    }

}
