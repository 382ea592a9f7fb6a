/*
 * Runs playlist load, expand and save requests from queued intents on one background worker and
 * reports each outcome through local broadcasts. LOAD reads a saved file, optionally rejects it by
 * age, and stores the result in a process-wide static playlist. EXPAND builds a fuller playlist
 * from that static one plus four string-array resources, and can chain a save. SAVE writes the
 * static playlist to a named file. Each step records its status both in a volatile field and in
 * private shared preferences, so static helpers can tell whether work is under way without
 * contacting the service. CANCEL is acted on at once in onStartCommand: it flags the running
 * loader and expander, then stops the service.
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
public class Audio266273_PlaylistManager extends IntentService {
    /**
     * Loader for the current LOAD or save. It is volatile because the worker thread replaces it
     * while onStartCommand and onDestroy, on the main thread, read it to cancel it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Expander built during EXPAND. It is kept in a field so a CANCEL or onDestroy on the main
     * thread can call cancel() on it while expand() runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND paths. Nothing
     * here clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * To broadcast intents to the activities that registered their receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status given to setStatus. broadcastError and the not-loaded
     * broadcast read it, and onDestroy uses it to tell whether a save is under way.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so every instance of this service shares it and it outlives a single run. LOAD and
     * EXPAND assign it, EXPAND reads it as input, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio266273_PlaylistManager() {
        super(Audio266273_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted
     * however old it is. Without this extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(final Context context,
                                   final String previouslySavedPlaylistFileName) {

        final Intent loadIntent = new Intent(getActionPrefix()+"action.LOAD",
                null, context, Audio266273_PlaylistManager.class);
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
        // A fresh loader is made for each call. Storing it in the field lets onStartCommand and
        // onDestroy cancel this read.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {

            try {
                // The time is taken before the read, so the age is measured from when loading
                // started, not when it finished.
                final long nowMillisecs = System.currentTimeMillis();
                fileLoader.load(this, previouslySavedPlaylistFileName);
                // If the loader was cancelled or failed without throwing, neither branch runs. The
                // method returns null and the status stays LOADING, as set by onHandleIntent.
                if (!fileLoader.isCancelled() &&
                    !fileLoader.hasFailed()) {

                    // The timestamp is subtracted from System.currentTimeMillis, so it must be
                    // epoch milliseconds for this age to be meaningful.
                    final long playlistAgeMillisecs =
                            nowMillisecs - fileLoader.timestamp;
                    // A max age of 0 or less skips this test. With the one-day default of
                    // 86,400,000 ms, a file stamped two days ago has age 172,800,000, so it is
                    // STALE and null is returned. A timestamp in the future gives a negative age
                    // and is also treated as stale.
                    if (maxAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 ||
                         playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // getPlaylist runs only after the age test passes, so a stale file never
                        // reaches AudioService.
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Tell audio service that the playlist has been read.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the wider IOException, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the status that saveStatus last stored in the same preferences file, so any component
     * holding a Context can query it without binding to the service. Returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.evretec.ringtones.Audio266273.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // saveStatus only ever writes name() results, so the round trip matches.
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                           PlaylistStatus.UNKNOWN.
                                                                   name()));
        }
        return status;
    }

    /**
     * Action and broadcast strings are this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", and receivers must filter on the same combined strings. The extra keys do
     * not use this prefix.
     */
    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266273.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND starts from and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist updatedPlaylist) {
        currentPlaylist = updatedPlaylist;
    }

    /**
     * Write playlist to saved-playlist file.
     */
    private void savePlaylist(Playlist playlist,
                              String previouslySavedPlaylistFileName) {
        // A null playlist or a null or empty file name is rejected before any storage is touched.
        // It is reported as ERROR_SAVING, with the name, when present, in the error broadcast.
        if (playlist == null ||
            previouslySavedPlaylistFileName == null ||
            "".equals(previouslySavedPlaylistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(previouslySavedPlaylistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist so it can be written. Keeping it in fileLoader lets a
        // CANCEL mark it, while onDestroy leaves it alone as long as status is SAVING.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(this, previouslySavedPlaylistFileName);
            // The status becomes SAVED before the broadcast, so receivers that call readStatus see
            // the final value.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(previouslySavedPlaylistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(previouslySavedPlaylistFileName, null);
        }
    }

    /**
     * The field is updated before the value is persisted. broadcastError reads the field, so it
     * must follow setStatus to carry the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Send broadcast to the registered receivers that playlist has been saved.
     */
    private void broadcastPlaylistSaved(String previouslySavedPlaylistFileName) {
        // This broadcast carries only the file name, not a playlist id.
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix()+
                            "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                           previouslySavedPlaylistFileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously before returning, so the stored status is current before the
     * worker moves on to the next step or broadcast.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.Audio266273.PlaylistManager",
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
     * Either argument may be null and is then left out. The STATUS extra always holds the current
     * field, so the caller's preceding setStatus decides which error kind is reported.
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
     * This is based on the persisted status, so it reflects the last recorded step even after the
     * service has stopped.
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
        // EXPANDING counts as loading too, and SAVING does not.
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
        // EXPANDING counts here as well, so during expansion both isLoading and isSaving return
        // true. SAVED and ERROR_SAVING return false.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every method that sends a broadcast
        // finds the manager ready.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted when the service is destroyed. Only a running or
        // pending load is marked cancelled, by setting its state directly.
        if (status != PlaylistStatus.SAVING && // Let save complete
            fileLoader != null &&
            (fileLoader.isRunning() ||
             fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Expansion is cancelled whenever it is still running or pending.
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
        // Requests are handled one at a time on a single worker, so LOAD, EXPAND and SAVE never
        // overlap within an instance. onStartCommand and onDestroy are the only concurrent readers
        // of the shared fields.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                // The status is recorded before the file name is checked, so isLoading reports
                // true from the first moment.
                setStatus(PlaylistStatus.LOADING);
                final String previouslySavedPlaylistFileName = intent.getStringExtra(
                        "com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is one day: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms. createLoadIntent sends 0, which disables the age test.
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
                // A cancel shows up as the flag from onStartCommand or as a loader or expander
                // left cancelled. Any of these outranks a playlist that was actually read, and
                // currentPlaylist is then not replaced.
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
                        // Assigned before sending because LocalBroadcastManager delivers later on
                        // the main thread, so receivers calling getCurrentPlaylist already see the
                        // new playlist.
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
                    // Reached when loadPlaylist returned null without a cancel. The STATUS extra
                    // tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                    // loader failed without throwing.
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
                // Expansion starts from currentPlaylist, so a LOAD or setCurrentPlaylist must have
                // run earlier in this process. If it is null, the request ends with
                // ERROR_EXPANDING and no id.
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylist = false;
                final Playlist parsedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (parsedPlaylist != null) {
                    // The id is captured up front so a cancellation broadcast can name the
                    // playlist even when no expanded playlist was produced.
                    final String expandedPlaylistId = parsedPlaylist.id;
                    // Each of the four resource ids defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that is not a string-array resource,
                    // so the intent must supply all four.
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
                    // A save after expansion is honoured only when the name is not empty. A null
                    // name still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(savedPlaylistFileName)) {
                        savePlaylist = intent.getBooleanExtra(
                                "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // The flag is checked once, before expansion begins. A cancel that arrives
                    // during expand() is caught through expander.isCancelled below instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Leave current playlist intact. Just broadcast that
                        // expanding of the playlist was cancelled.
                        broadcastError(null, parsedPlaylist.id);
                        return;
                    } else if (parsedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding so onStartCommand and
                            // onDestroy can cancel it mid-run.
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
                                // Copied so the expanded playlist keeps the parsed playlist's
                                // description, category, author and version.
                                expander.description =
                                        parsedPlaylist.description;
                                expander.category =
                                        parsedPlaylist.category;
                                expander.author =
                                        parsedPlaylist.author;
                                expander.version =
                                        parsedPlaylist.version;
                                // The expander was constructed with the parsed playlist's id and
                                // name. expand receives the four resource arrays, and build
                                // produces the result.
                                expandedPlaylist = expander.
                                        expand(files,
                                          titles,
                                          descriptions,
                                          trackTypes).
                                                build();
                            }
                        }
                    }

                    // A cancelled expander outranks any result, so currentPlaylist keeps the
                    // parsed playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Leave current playlist intact. Just broadcast that
                        // expanding of the playlist was cancelled.
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // The order is status, then AudioService, then currentPlaylist and the
                        // broadcast, and only then the optional save. The save moves the status on
                        // to SAVED or ERROR_SAVING.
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
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parsedPlaylist.id);
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                // SAVING is set here and again inside savePlaylist. Whatever currentPlaylist holds
                // at this moment is written, and a null playlist or a missing name ends in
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
        // onStartCommand runs on the main thread for every start request, before super queues it.
        // A CANCEL therefore takes effect while an earlier request is still on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // This volatile write is seen by the worker thread at its next check of the flag.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which then runs onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super and queued. onHandleIntent matches it but
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
