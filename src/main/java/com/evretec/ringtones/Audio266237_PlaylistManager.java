package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio266237_PlaylistManager extends IntentService {

    // Action string constants
    private static final String ACTION_PREFIX = "com.evretec.ringtones.Audio266237.PlaylistManager.";
    /**
     * Actions are private, so code outside this class can only build them through createLoadIntent
     * or getActionPrefix(). ACTION_PREFIX makes each action string unique to this class.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast action string constants
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Action string constants for parameters as intent "extras"
    public static final String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.extra.";
    /**
     * EXTRA_PREFIX has no class number, unlike ACTION_PREFIX, so these extra keys do not change
     * with the manager class.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Default constants
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1000 millisecs * 60 secs * 60 mins * 24 hours = 86,400,000 milliseconds = 1 day

    /**
     * These fields are used from both the main thread (onStartCommand, onDestroy) and the
     * IntentService worker thread. They are volatile so each thread sees the other's writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander builder;
    private volatile boolean cancelled;
    /**
     * This is static, so the playlist outlives any one service instance for as long as the process
     * lives. EXPAND and SAVE work only on this value, so a LOAD must have succeeded first.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio266237_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio266237_PlaylistManager");
    }

    /**
     * Creates an intent to start this Playlist Manager service to load a playlist.
     *
     * @param context                The activity or other context to use
     * @param playlistFilesystemName The playlist file name.
     * @return A new intent.
     */
    static Intent createLoadIntent(Context context, String playlistFilesystemName) {
        Intent intent = new Intent(Audio266237_PlaylistManager.ACTION_LOAD, null,
                context, Audio266237_PlaylistManager.class);
        intent.putExtra(Audio266237_PlaylistManager.EXTRA_FILENAME, playlistFilesystemName);
        long maxAge = 0;    // 0 means "don't care how old the playlist, just load whatever version is in the file"
        // Sending 0 explicitly matters: without the extra, onHandleIntent falls back to
        // DEFAULT_MAX_AGE_MILLISECS, which is one day.
        intent.putExtra(Audio266237_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Loads the stored version of this playlist.  If this version was saved too long ago, as
     * defined by maxAgeMilliseconds, return null and set status to PlaylistStatus.STALE.
     *
     * @param playlistFileName   The file to load the playlist from.
     * @param maxAgeMilliseconds The maximum age of the stored version, or 0 to accept any age.
     * @return The Playlist or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            PlaylistStatus tmpStatus = PlaylistStatus.ERROR_LOADING;    // Set a default
            try {
                long timeMilliseconds = System.currentTimeMillis();
                storage.load(this, playlistFileName);
                // If the loader reports cancelled or failed without throwing, no status is written
                // here. The status stays LOADING from onHandleIntent and null is returned.
                if (  !storage.isCancelled() && !storage.isFailed()) {
                    // Age is measured from the time taken before the read. For example, a playlist
                    // saved 90,000,000 ms earlier with a max age of 86,400,000 comes out STALE.
                    long playlistAgeMilliseconds = timeMilliseconds - storage.timestamp;
                    // A negative age means the save time is later than now, and it also counts as
                    // stale. Both tests apply only when a limit is set; a max age of 0 accepts any
                    // age.
                    if (maxAgeMilliseconds > 0 && (playlistAgeMilliseconds < 0 || playlistAgeMilliseconds > maxAgeMilliseconds)) {
                        // Playlist is too old to use. Set status and null itself
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = storage.getPlaylist(this);
                        // Playlist loaded. Set status and hand it to the audio service
                        tmpStatus = PlaylistStatus.FRESH;
                        setStatus(tmpStatus);
                        // The audio service is told before onHandleIntent checks for cancellation,
                        // so it hears of the playlist even if the request ends as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (java.io.FileNotFoundException fnfex) {
                // Note: whereas java.io.FileNotFoundException is a subclass of IOException, we must "catch" its exception before java.io.IOException (below)
                tmpStatus = PlaylistStatus.NOT_FOUND;
                setStatus(tmpStatus);
            }
            catch (java.io.IOException ioex) {
                ioex.printStackTrace();
                tmpStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(tmpStatus);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        // This preference file name and the "STATUS" key must match writeStatus. Without a stored
        // key the result stays UNKNOWN.
        SharedPreferences statePrefs = context.getSharedPreferences("com.evretec.ringtones.Audio266237.PlaylistManager", MODE_PRIVATE);
        if (statePrefs != null) {
            String key = "STATUS";
            if (statePrefs.contains(key)) {
                String statusName = statePrefs.getString(key, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                retVal = PlaylistStatus.valueOf(statusName);
            }
        }
        return retVal;
    }

    static public String getActionPrefix() {
        return Audio266237_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        PlaylistStatus tmpStatus = PlaylistStatus.ERROR_SAVING;
        // Check for null values.  If any exist, broadcast error
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);   // Set the status to "SAVING" while busy saving the playlist
            // storage now holds a writer for this playlist. onDestroy leaves it alone only while
            // the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, playlistFileName);
                tmpStatus = PlaylistStatus.SAVED;
                setStatus(tmpStatus);
                broadcastPlaylistSaved(playlistFileName);
                // Returning here skips the shared error tail below, which every other path
                // reaches.
                return;
            } catch (java.io.IOException ioex) {
                ioex.printStackTrace();
            }
        }

        tmpStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(tmpStatus);
        broadcastError(playlistFileName, null);
        return;
    }

    /**
     * Status is kept in memory for broadcastError and onDestroy. It is also kept in preferences
     * for the static readers, which have no service instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        String preferenceKey = "STATUS";
        writeStatus(preferenceKey, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio266237_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio266237_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
    }


    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences statePrefs = getSharedPreferences("com.evretec.ringtones.Audio266237.PlaylistManager", MODE_PRIVATE);
        if (statePrefs != null) {
            SharedPreferences.Editor editor = statePrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFileName, String localPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio266237_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS carries whatever status holds now, so callers must set the error status
        // before calling this.
        broadcastIntent.putExtra(Audio266237_PlaylistManager.EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(Audio266237_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        }
        if (localPlaylistId != null) {
            broadcastIntent.putExtra(Audio266237_PlaylistManager.EXTRA_PLAYLIST_ID, localPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer without a running service. The
     * stored value survives the process, so a busy status stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus tmpStatus = readStatus(context);
        return (tmpStatus == PlaylistStatus.LOADING || tmpStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus tmpStatus = readStatus(context);
        return (tmpStatus == PlaylistStatus.SAVING || tmpStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager without a null check, so it must be set
        // before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, stop a busy loader before the service goes away
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isRunning() || this.storage.isPending())) {
            // storage is the writer during savePlaylist, so a SAVING status keeps a write in
            // progress from being marked cancelled.
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);  // Always start with the busy status; if loading fails, we set the error status accordingly.
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    playlist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);    // filename not initialized
                    broadcastError(playlistFileName, null);
                    return;
                }

                // This check runs after loading, so a cancel that arrives mid-read overrides even
                // a successful load, and currentPlaylist stays as it was. cancelled is only ever
                // set to true, so every later LOAD on this instance also ends here. builder may
                // remain from an earlier EXPAND.
                if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast a message to all other components in this app, alerting them that the playlist is loaded, passing the ID of the playlist as an "extra" piece of data with the broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio266237_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        Audio266237_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(Audio266237_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(Audio266237_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Playlist was not loaded because it was too old, not found or unreadable.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio266237_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
                    // LOADING when the loader failed without throwing.
                    broadcastIntent.putExtra(Audio266237_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio266237_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } // end block to execute if this service was started with "Load" action.

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);  // Always start with the busy status; if expanding fails, we set the error status accordingly.
                // Expansion reads the static currentPlaylist, not a file. With none loaded, the
                // request ends as ERROR_EXPANDING with neither file name nor id in the broadcast.
                Playlist playlist = Audio266237_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String localPlaylistId = playlist.id;
                    // A missing resource id extra gives 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras must be set.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty name blocks saving here. A null name passes, and savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(playlistFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source id and name. Description,
                            // language, category and artwork are copied below, and the tracks come
                            // from the four arrays.
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (builder != null) {
                                // Read the track data from the string-array resources named in the intent
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = playlist.description;
                                builder.version = playlist.version;
                                builder.category = playlist.category;
                                builder.artwork = playlist.artwork;
                                newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // onStartCommand may call builder.cancel() from the main thread while expand()
                    // runs, so the cancel state is checked after it returns.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        // EXPANDED is set before the optional save, which then moves the status to
                        // SAVED or ERROR_SAVING. The audio service is handed newPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the audio service know the source playlist was expanded
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Broadcast a message to all other components in this app, alerting them that the playlist is expanded, passing the ID of the playlist as an "extra" piece of data with the broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio266237_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist before the send means a later SAVE writes
                            // the expanded playlist. This broadcast carries only the id, not the
                            // file name.
                            Audio266237_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(Audio266237_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Now save, if we should
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, localPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);  // Always start with the busy status; if saving fails, we set the error status accordingly.
                // With no loaded playlist, savePlaylist fails its null check and broadcasts
                // ERROR_SAVING.
                Playlist playlist = Audio266237_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before IntentService queues the intent. A
            // cancel therefore takes effect while an earlier intent is still being handled, rather
            // than waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    // Mark the loader as cancelled
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf() without a start id stops the service regardless of other pending
                // starts. onDestroy then cancels any busy loader or builder.
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
