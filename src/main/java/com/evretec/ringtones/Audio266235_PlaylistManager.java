/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * picked by the action string of each incoming intent, and reports every outcome through local
 * broadcasts. The status is kept in a volatile field and in private SharedPreferences, so static
 * helpers can read it from any context with no service instance. A successful load or expansion
 * replaces the static current playlist, which later expand and save intents use, so the expected
 * order is load, then expand, then optionally save. Cancel intents take effect immediately in
 * onStartCommand on the main thread, flagging and stopping the loader or expander the worker
 * thread may be running.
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

public class Audio266235_PlaylistManager extends IntentService {
    /**
     * Base for the action names, broadcast names and preferences file name, keeping these distinct
     * per service class.
     */
    private static final String PACKAGE_NAME = "com.evretec.ringtones.Audio266235";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    /**
     * Extras keys use a fixed prefix with no class-specific part.
     */
    private static final String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process for
     * these actions get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Preferences file that keeps the last status under PREFS_STATUS_KEY for readStatus and
     * writeStatus.
     */
    private static final String READ_STATUS_PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";

    private static final String PREFS_STATUS_KEY = "STATUS";


    /**
     * Static, so every instance and every static caller share it; set by setCurrentPlaylist and by
     * a successful load or expansion, and read when an expand or save starts.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy mark it cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class, so it stays set for this instance's
     * remaining life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so the file is used however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266235_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public Audio266235_PlaylistManager() {
        super("Audio266235_PlaylistManager");
    }

    /**
     * Returns null if the loader was cancelled or failed, or the file is stale, missing or
     * unreadable; the last three set STALE, NOT_FOUND or ERROR_LOADING, while the first two leave
     * the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            PlaylistStatus newStatus = null;
            try {
                // Read before loading, so the duration of the read is not added to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Stop if the loader was cancelled or interrupted while reading
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                if (true) {
                    final long lastModified = loader.timestamp;
                    // Example: now 100000 and timestamp 40000 give age 60000; a max age of 50000
                    // makes the file STALE, and a max age of 0 skips the check. A timestamp after
                    // now gives a negative age, also STALE when a max age is set.
                    final long ageMillisecs = now - lastModified;
                    if (maxAgeMillis > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // Reached only for a fresh file; AudioService is notified before the caller makes
                // the playlist current and broadcasts it.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
                // Failure statuses land here; on success FRESH was already set inside the try, so
                // newStatus remains null.
                if (newStatus != null)
                    setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a string
     * that names no constant; in this class values are stored only by writeStatus, which stores
     * enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                READ_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
     * broadcast; an IOException during the save ends on the same path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Saving uses a loader that wraps the playlist; since the status is SAVING while it
            // runs, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcast helpers read the field, so set the status before broadcasting or receivers get the
     * old value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String argKey, PlaylistStatus argStatus) {
        SharedPreferences prefs = getSharedPreferences(READ_STATUS_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(argKey, argStatus.name());
                // commit writes synchronously, so a readStatus straight afterwards sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name so receivers know which failure happened; filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so this and the two checks below report the last value written,
     * running service or not.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, as every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status, even during a save that follows an
        // expansion.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked; a bad filename then replaces it
            // with ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day; createLoadIntent always sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist records the outcome status itself; only the broadcast and the current
            // playlist are left for this method.
            playlist = loadPlaylist(filename, maxAge);

            // Loading may have been cancelled meanwhile
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // The cancel check runs before the result is used, so a playlist finished just
                // before a cancel is dropped and never made current.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before the broadcast, so a receiver that queues an expand right
                    // away finds it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // For a null result the status holds STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING if the loader stopped early, so receivers can tell why.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion uses the static current playlist, so a load or setCurrentPlaylist has to
            // come first.
            final Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            boolean saveAfterward = false;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = playlist.id;
            // Four array resource IDs passed to getStringArray below; each absent extra reads as
            // 0.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent
                    .getStringExtra(EXTRA_FILENAME);
            // Requires the flag and a filename that isn't empty; a null filename passes this test
            // and savePlaylist then reports ERROR_SAVING.
            saveAfterward = !"".equals(saveFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources res = getResources();
                if (res != null) {
                    // The expander takes the current playlist's id and name, and the metadata
                    // copied below is kept in the expanded result.
                    expander = new Playlist.PlaylistExpander(playlist.id, // playlistId
                            playlist.name);
                    if (expander != null) {
                        String[] files, titles, descriptions, trackTypeStrings;

                        files = res.getStringArray(filesId);
                        titles = res.getStringArray(titlesId);
                        descriptions = res.getStringArray(descriptionsId);
                        trackTypeStrings = res.getStringArray(trackTypesId);

                        expander.description = playlist.description;
                        expander.version = playlist.version;
                        expander.category = playlist.category;
                        expander.author = playlist.author;

                        // Runs synchronously on the worker thread; a cancel arriving meanwhile
                        // sets the cancelled state tested next.
                        expandedPlaylist = expander.expand(files, titles,
                                descriptions, trackTypeStrings).build();
                    }
                }
            }

            // The expander may have been cancelled while expanding
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // EXPANDED is stored and AudioService notified before the result becomes current
                // and is broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // The save happens within the same intent, so SAVING and then SAVED or
                // ERROR_SAVING replace EXPANDED in the stored status.
                if (saveAfterward) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING too, and reports a null current playlist or filename as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the cancel intent arrives, possibly while the worker is
        // still handling an earlier intent; the volatile fields carry the flag between threads.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which cancels anything still running or
            // pending once more.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
