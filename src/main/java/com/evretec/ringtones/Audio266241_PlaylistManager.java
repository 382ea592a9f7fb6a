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
 * a service on a separate handler thread. Handles loading, expanding and saving a playlist.
 */
public class Audio266241_PlaylistManager extends IntentService {

    // How long data will be considered fresh
    private final static long DEFAULT_MAX_AGE_IN_MILLIS = 1000 * 60 * 60 * 24; // 24 hours

    // Cancelled flag.
    private volatile boolean cancelled;

    // Current playlist
    private static Playlist currentPlaylist;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Actions carry this class's prefix so the service only matches its own intents. The extra
     * keys below use a shared name without that prefix.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";

    private static final String EXTRA_FILENAME =
            "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLIS =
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
    private static final String EXTRA_ERROR_STATUS =
            "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast channel
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Creates an IntentService.
     */
    public Audio266241_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio266241_PlaylistManager");
    }

    /**
     * Creates an intent that'll call this service to load the specified playlist
     * regardless of its age.
     *
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent workIntent = new Intent(ACTION_LOAD, null, context, Audio266241_PlaylistManager.class);
        workIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, which only applies a positive max
        // age.
        workIntent.putExtra(EXTRA_MAX_AGE_IN_MILLIS, 0L);
        return workIntent;
    }


    /**
     * Loads playlist from file.
     * If loading fails, the status reports it.
     *
     * @param filename
     * @return
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist output = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load so the age counts from the start of this request.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled or failed without throwing leaves output null and
                // the status as the caller set it, normally LOADING.
                if( !loader.isCancelled() && ! loader.hasFailed()) {
                    long dataAge = loadTime - loader.timestamp;
                    // A max age of zero or less skips this check. A loaded time later than the
                    // request time gives a negative age, which is also treated as stale. For
                    // example, with the 86,400,000 ms default, data loaded 90,000,000 ms earlier
                    // is stale and null is returned.
                    if(maxAgeInMillis > 0 && (dataAge < 0 || dataAge > maxAgeInMillis)) {
                        // Data is too stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        output = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Share the loaded playlist with the AudioService.
                        AudioService.onPlaylistLoaded(output);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // Must precede the IOException catch, as FileNotFoundException is a subclass of
                // it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null unless the load succeeded and the data was fresh enough.
        return output;
    }

    /**
     * Attempts to read the status from the preferences
     * @param context
     * @return
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus output = PlaylistStatus.UNKNOWN;
        // Must match the preferences file name in savePrefs, or readers will always see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.evretec.ringtones.Audio266241.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Stored names must match PlaylistStatus constants. valueOf throws
            // IllegalArgumentException otherwise, so renaming a constant breaks values already
            // stored.
            output = PlaylistStatus.valueOf(statusStr);
        }
        return output;
    }

    /**
     * Returns the prefix used in the intent actions.
     *
     * @return
     */
    public static String getPrefix() {
        // Also prefixes every broadcast action, so receivers must register with this class's
        // prefix.
        return "com.evretec.ringtones.Audio266241.PlaylistManager.";
    }

    /**
     * Updates the current playlist that this service's expand and saving methods will access.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the contents of the playlist to the given file and broadcasts the result.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // No playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during saving reaches this instance rather
            // than an earlier load.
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
        }
        // Reached both for invalid arguments and for an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persisted so the static helpers can read the status from any context without a reference
        // to this service.
        savePrefs("STATUS", status);
    }

    /**
     * Announces that a playlist has been saved.
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        // Inform listener that the playlist has been saved
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status value in the preferences
     */
    private void savePrefs(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.Audio266241.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously. That is acceptable because setStatus is only
                // reached from onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error has occurred.
     *
     * @param filename If the error is associated with a specific file, you know the filename
     * @param playlistId If the file is associated with a specific playlist, you know the id.
     */
    private void broadcastError(String filename, String playlistId) {
        // Inform listener of the error
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set last, so callers set the error status before calling this.
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Current playlist.
     * @return Playlist, or null if none has been set or created.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads whether the stored status is expanding.
     *
     * @param context Application context
     * @return True if expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it shows the last value written by this class, even by an
        // instance no longer running.
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads whether the stored status is loading or expanding.
     *
     * @param context Application context
     * @return True if expanding or loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads whether the stored status is expanding or saving.
     *
     * @param context Application context
     * @return True if expanding or saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Does nothing but get the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Stops background work when the service goes away. A loader is left alone while the status is
     * SAVING so the file write finishes; a pending or running expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {

        // Close down any running loader or expander tasks
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel a running expander
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // Destroy the service.
        super.onDestroy();
    }

    /**
     * When a request arrives process depending on the action that has been sent.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            // Get the action
            final String action = intent.getAction();

            // Do the load.
            if (ACTION_LOAD.equals(action)) {

                // Set status to loading.
                setStatus(PlaylistStatus.LOADING);

                // Extract essential information from intent
                final String filename = intent.getStringExtra(Audio266241_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, data older than 24 hours (86,400,000 ms) counts as stale.
                final long maxAgeInMillis = intent.getLongExtra(Audio266241_PlaylistManager.EXTRA_MAX_AGE_IN_MILLIS, DEFAULT_MAX_AGE_IN_MILLIS);

                // Only do the load of file if the filename has been set.
                if(filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Any of the three cancellation signals counts, since a cancel can arrive
                    // through onStartCommand during loadPlaylist.
                    if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
                        if(playlist != null) {
                            handleActionLoad(playlist, filename);
                        } else {
                            // Inform listener that the playlist has not been loaded
                            final Intent broadIntent = new Intent();
                            broadIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still
                            // LOADING if the loader failed without throwing.
                            broadIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
                            broadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if( ACTION_EXPAND.equals(action) ) {

                // Do the expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot that shadows the static field, so this branch uses one playlist
                // even if the static value is replaced meanwhile.
                final Playlist currentPlaylist =  Audio266241_PlaylistManager.currentPlaylist;
                if(currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = currentPlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // below would throw Resources.NotFoundException.
                    final int FILES_RES_ID = intent.getIntExtra(Audio266241_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(Audio266241_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(Audio266241_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(Audio266241_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio266241_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set savePlaylist
                    // still runs and reports ERROR_SAVING.
                    final boolean shouldSave = ! "".equals(filename) && intent.getBooleanExtra(Audio266241_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist
                    Playlist output = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if( currentPlaylist != null ) {
                        Resources res = getResources();
                        if( res != null ) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if( expander != null) {
                                // Copy the playlist's details to the expander
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.version = currentPlaylist.version;
                                output = expander.expand(res.getStringArray(FILES_RES_ID),
                                        res.getStringArray(TITLES_RES_ID),
                                        res.getStringArray(DESCRIPTIONS_RES_ID),
                                        res.getStringArray(TRACK_TYPES_RES_ID)
                                ).build();
                            }
                        }
                    }
                    // Checked after expand returns because a cancel from the main thread can
                    // arrive during it. The result is then dropped and currentPlaylist keeps its
                    // previous value.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if(output != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // Share the playlist with the AudioService.
                            AudioService.onPlaylistExpanded(output);

                            // Makes the expanded result the static currentPlaylist before any
                            // save.
                            handleActionExpand(output);

                            // Save playlist if specified.
                            if(shouldSave) {
                                // Saving replaces EXPANDED with SAVING and then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(output, filename);
                            }
                        } else { // Something went wrong.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }

                }
            } else if(ACTION_SAVE.equals(action)) {
                // Writing the current playlist to a filename
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio266241_PlaylistManager.EXTRA_FILENAME);
                // Reads the static playlist when the intent is handled, not when it was sent. If
                // it is null, the result is ERROR_SAVING.
                savePlaylist(Audio266241_PlaylistManager.currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Nothing happens, but at least we get started/stopped
            }
        }
    }

    /**
     * Broadcasts the expanded playlist and makes it the current one.
     *
     * @param playlist
     */
    private void handleActionExpand(Playlist playlist) {
        if(playlist != null) {

            // Inform listener that the playlist has been expanded
            final Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set it to the current playlist.
            Audio266241_PlaylistManager.currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // The static field is already set here, so a receiver that reads getCurrentPlaylist
            // finds the expanded playlist.
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles the "load" action after a successful load.
     *
     * @param playlist The playlist created by the loading operation
     * @param filename The filename of the playlist that has just been loaded.
     */
    private void handleActionLoad(Playlist playlist, String filename) {
        if(playlist != null) {

            // Inform listener that the playlist has been loaded
            final Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set it to the current playlist.
            Audio266241_PlaylistManager.currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // As with expansion, currentPlaylist already holds the loaded playlist when this goes
            // out.
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A created intent has been passed and will be sent from the startService call. If the action is "cancel",
     * then the loader and expander is cancelled.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is acted on here, on the main thread, because the worker thread handles intents
        // one at a time. A queued cancel would only be reached after the work it should stop.
        if( intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
