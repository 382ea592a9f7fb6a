/*
 * Loads a playlist from a named file, adds tracks from four string-array resources to the most
 * recent playlist, and saves a playlist to a file, each on request by intent. Progress is a status
 * value, such as LOADING, FRESH, STALE, EXPANDING, EXPANDED, SAVING or SAVED, kept both in a field
 * and in a private preferences file that the static helpers read from any ContextWrapper. A static
 * field holds the playlist from the last load or expansion, and EXPAND and SAVE start from it, so
 * a LOAD or a setLastPlaylist call must happen first. Listeners learn about results only through
 * local broadcasts. CANCEL is handled in onStartCommand on the main thread, not in the request
 * queue.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p />
 */
public class Audio266224_PlaylistManager extends IntentService {

    /**
     * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and
     * reports each result through LocalBroadcastManager. Actions and the preferences file use this
     * class's own prefix, but extra keys use the shared
     * "com.evretec.ringtones.PlaylistManager.extra." prefix. The fields are volatile because the
     * worker thread assigns them while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Assigned only by EXPAND handling; may be cancelled from the main thread while the worker is
     * still building tracks.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Raised by a CANCEL intent and checked by LOAD and EXPAND; nothing here lowers it, so it
     * holds for this instance's lifetime.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus value; error broadcasts read it for STATUS, and onDestroy reads
     * it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance: a LOAD or EXPAND stores its result here, and later EXPAND or SAVE
     * requests begin from it.
     */
    private static Playlist lastPlaylist;

    /**
     * Set in onCreate, which always precedes onStartCommand and onHandleIntent, so the broadcast
     * helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The superclass uses this name for its worker thread.
     */
    public Audio266224_PlaylistManager() {
        super(Audio266224_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist; when the extra is missing,
     * onHandleIntent uses one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                Audio266224_PlaylistManager.getActionPrefix() + "action.LOAD",
                null,
                context,
                Audio266224_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Yields a playlist only when loading succeeded, was not cancelled and the file is young
     * enough. Otherwise it yields null, with STALE, NOT_FOUND or ERROR_LOADING set, or with the
     * status unchanged when the loader reports cancellation or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Held in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Read before loading, so the age counts from when the request started.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long savedAgeMillisecs = currentTimeMillis - playlistStore.timestamp;
                    // Example: a one-day limit of 86,400,000 against a file saved two days ago
                    // (age 172,800,000) gives STALE. A negative age, meaning the timestamp is in
                    // the future, is also too old. A limit of 0 or less accepts any age.
                    final boolean isTooOld = maxAgeMillisecs > 0 && (savedAgeMillisecs < 0 || savedAgeMillisecs > maxAgeMillisecs);
                    if (isTooOld) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is notified before the PLAYLIST_LOADED broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Reports a missing file as NOT_FOUND. This catch has to precede the IOException
                // catch, since FileNotFoundException extends IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Answers status queries without the service; returns UNKNOWN if the key was never written.
     * valueOf throws IllegalArgumentException on a string that is not an enum name, so only
     * setStatus should write this key.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.evretec.ringtones.Audio266224.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every request action and broadcast action is this prefix plus a suffix such as action.LOAD
     * or broadcast.ERROR; receivers must use the same prefix.
     */
    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266224.PlaylistManager.";
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE uses, with no file load needed.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. If either is missing, or save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast; on success it
     * returns early after SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Placed in the shared field; while the status is SAVING, onDestroy does not cancel
            // it, so the write can finish.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            else {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so the next broadcast carries the new value, then the value is
     * persisted for the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit blocks until written, which is fine since only the worker thread calls setStatus;
     * later getStatus calls see the value.
     */
    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.Audio266224.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
        }
        else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor == null) {
            }
            else {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is whatever the caller just set. The FILENAME and PLAYLIST_ID extras appear
     * only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Based on the persisted status, so it shows the last step written by any instance, running or
     * not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is left alone; a pending or running load gets its state set to
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService goes through this method to handle intents in a worker thread
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The action must match exactly; a null intent or an unknown action falls through with no
        // effect.
        if (intent != null) {
            final String action = intent.getAction();
            final String prefix = getActionPrefix();
            final boolean isLoad = (prefix + "action.LOAD").equals(action);
            if (isLoad) {
                // Written before validation, so isLoadingOrExpanding reports true as soon as
                // handling begins.
                setStatus(PlaylistStatus.LOADING);

                    String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                    long maxAgeMillisecs = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                        // A cancel outranks a good result: the loaded playlist is discarded as
                        // CANCELLED_LOADING. A cancelled expander left from an earlier EXPAND in
                        // this instance also counts.
                        if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else if (playlist != null) { //Playlist loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers calling getLastPlaylist
                                // get this playlist.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // loadPlaylist returned null without a cancel. STATUS explains why:
                            // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
                            // without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
            }
            else {
                final boolean isExpand = (prefix + "action.EXPAND").equals(action);
                if (isExpand) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // If no playlist is stored, the request ends as ERROR_EXPANDING with no id or
                    // filename in the error.
                    Playlist playlist = lastPlaylist;
                    if (playlist != null) {
                        String playlistId = playlist.id;

                        // All four ids must refer to string-array resources; the default 0 refers
                        // to none, and getStringArray throws NotFoundException for it.
                        int filesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                        // With FILENAME absent, filename is null and !"".equals(null) is true. So
                        // a true SAVE_AFTER_EXPANDING still triggers savePlaylist, which answers
                        // with ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist expandedPlaylist = null;
                        // A cancel that arrived earlier stops the request before any expansion or
                        // save.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies the source playlist's metadata onto the expander, so
                                    // only the tracks differ in the result.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.version = playlist.version;
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // Checked after build so a cancel that arrives mid-build discards the
                        // expanded playlist.
                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Updating lastPlaylist below means the next EXPAND or SAVE builds on
                            // the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING; the
                            // save broadcast follows PLAYLIST_EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            // Reached if getResources returned null or build gave no playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else {
                    final boolean isSave = (prefix + "action.SAVE").equals(action);
                    if (isSave) {
                        // Works on lastPlaylist; with nothing loaded or set, the request ends in
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(lastPlaylist, intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME"));
                    } else {
                        final boolean isCancel = (prefix + "action.CANCEL").equals(action);
                        if (isCancel) {

                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread before the intent is queued, so a CANCEL can reach a load or
        // expansion that is already running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            final boolean isCancel = (getActionPrefix() + "action.CANCEL").equals(action);
            if (isCancel) {
                // The flag comes first, then the live loader and expander are cancelled, so the
                // worker's next check sees the cancel.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy; the intent is still passed to super
                // below, which queues it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
