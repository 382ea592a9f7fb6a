/*
 * Carries out load, expand and save playlist jobs in sequence on one IntentService worker thread.
 * It uses its own Audio266268 action prefix and its own SharedPreferences file. Jobs pass
 * playlists to each other through the static currentPlaylist: a load or expansion that succeeds
 * writes it, while expand and save read it. The status of each step goes to a volatile field and
 * is committed to preferences for polling through readStatus, and results are announced with local
 * broadcasts. Cancellation is handled on the main thread in onStartCommand, which sets flags and
 * cancels the active loader or expander so the worker stops at its next check.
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

public class Audio266268_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile. Its
     * name becomes the STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set to true by CANCEL and never reset in this class, so later jobs on the same instance also
     * see it.
     */
    private volatile boolean cancelled;
    /**
     * The loader of the most recent load or save, swapped on each job. It is volatile because
     * cancel and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static field, shared by every instance of this service in the process.
     */
    private static Playlist currentPlaylist;

    public Audio266268_PlaylistManager() {
        super("Audio266268_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. The 24-hour default applies
     * only when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266268.PlaylistManager.action.LOAD", null, context, Audio266268_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // load
        if ("com.evretec.ringtones.Audio266268.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the caller sent no max-age
            // extra.
            final long maxAgeMilliseconds = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // A null result means stale, not found, failed or cancelled. loadPlaylist has
                // already set the matching status, except when the loader reports failure.
                Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
                // The cancel checks run after loading, so a cancel beats a successful result and
                // currentPlaylist keeps its old value.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so any receiver reading getCurrentPlaylist gets
                        // this playlist.
                        currentPlaylist = result;
                        loadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Not cancelled and nothing loaded. For example, an expired file gives STALE
                    // in the STATUS extra, and a missing one gives NOT_FOUND.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            return;
        }

        // expand
        if ("com.evretec.ringtones.Audio266268.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local variable so the expansion keeps working on one playlist even if
            // the static field changes.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            final String playlistId;
            if (playlist != null) {
                playlistId = playlist.id;
                final int filesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                final boolean save;
                // Needs SAVE_AFTER_EXPANDING and a filename that is not the empty string. A null
                // filename still passes and is turned away by savePlaylist with ERROR_SAVING.
                save = !"".equals(filename) && intent.getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // An earlier cancel ends the job before any resource arrays are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field first, so a cancel on the main thread can stop
                        // addTracks or build.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Id and name go through the constructor. The remaining metadata is
                            // copied field by field from the current playlist.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.version = playlist.version;
                            expander.author = playlist.author;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If the expander was cancelled, the result is dropped even when build() returned
                // a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Success order: EXPANDED status, AudioService callback, currentPlaylist
                    // replaced and broadcast, then the save if requested. The save changes the
                    // status to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Nothing to expand. The error broadcast carries only the STATUS extra.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }

        // save
        if ("com.evretec.ringtones.Audio266268.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Uses currentPlaylist as it stands now. A null playlist or filename becomes
            // ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME"));
            return;
        }

        // cancel
        if ("com.evretec.ringtones.Audio266268.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing; cancelled flag is set in onStartCommand, not here.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Runs on the main thread as the intent arrives, not when its turn in the queue comes, so
        // it can interrupt the job in progress.
        if ("com.evretec.ringtones.Audio266268.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop. The CANCEL intent itself is still queued by the superclass
            // call below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance here. sendBroadcast in every helper depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips cancelling the loader while the status is SAVING so a save in progress is not
        // marked cancelled. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // The new loader is published in the field before load() runs, so onStartCommand can
        // cancel it mid-load.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return null;
        }

        Playlist result = null;

        try {
            long timestampStart = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.isCancelled() || storage.hasFailed()) {
                return null;
            }

            final long lastModified = storage.timestamp;
            // Example: with a max age of 86,400,000 and a file modified 3,600,000 ms before the
            // start, the age is within the limit, so the playlist is read and marked FRESH. A
            // future timestamp gives a negative age and counts as STALE.
            long lastModifiedAge = timestampStart - lastModified;
            if (maxAgeMilliseconds > 0 && (lastModifiedAge < 0 || lastModifiedAge > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                result = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Called only for a fresh playlist, and before onHandleIntent checks for
                // cancellation.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException fileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Validation happens before SAVING is recorded. The error broadcast names the file only
        // when the filename is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces storage. onDestroy leaves it alone while the status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) return;
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * STATUS reflects whatever setStatus last stored, so the caller records the failure first. The
     * filename and id are optional extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Writes to the same preferences file and key that readStatus reads. commit() blocks until the
     * value is stored.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.Audio266268.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266268.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored in this preferences file. Otherwise returns
     * the last step recorded, even one from a destroyed service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.evretec.ringtones.Audio266268.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        final String statusName = "STATUS";
        if (prefs.contains(statusName)) {
            String name = prefs.getString(statusName, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the latest step recorded is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the latest step recorded is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
