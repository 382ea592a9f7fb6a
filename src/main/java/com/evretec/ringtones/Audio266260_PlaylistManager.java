/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand on the main thread. A load reads a
 * playlist file through a Playlist.PlaylistLoader, checks its age and makes the result the static
 * currentPlaylist. An expand builds a new playlist from string-array resources around that current
 * playlist. A save writes the current or freshly expanded playlist back through a loader. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, and results
 * reach listeners as local broadcasts.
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

public class Audio266260_PlaylistManager extends IntentService {

    /**
     * Requests that onHandleIntent understands; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.evretec.ringtones.Audio266260.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evretec.ringtones.Audio266260.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evretec.ringtones.Audio266260.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evretec.ringtones.Audio266260.PlaylistManager.action.CANCEL";
    /**
     * Extra keys shared by requests and result broadcasts; FILENAME names the file to load or save
     * and is echoed back in the results.
     */
    private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long: createLoadIntent stores 0, which turns the age check off, while an intent
     * without this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource IDs of the four string arrays for EXPAND (track files, titles, descriptions,
     * types), passed to addTracks in that order.
     */
    private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered inside this app
     * process get them.
     */
    private static final String ACTION_BROADCAST_PREFIX = "com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts, so receivers tell causes
     * apart by status.
     */
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * SharedPreferences file and key for the last status; saveStatus writes them and readStatus
     * reads them.
     */
    private static final String PREFS = "com.evretec.ringtones.Audio266260.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Returns the common start of every ACTION_ constant here, so receivers can match actions
     * without the private constants; the extra keys do not start with it.
     */
    public static String getActionPrefix() { return "com.evretec.ringtones.Audio266260.PlaylistManager."; }

    /**
     * Written by setStatus on the worker thread and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL on the main thread and checked by the worker after loading and before
     * expanding; it is never reset, so later LOAD and EXPAND requests on this instance also report
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so a playlist loaded by one request stays available to later EXPAND and SAVE
     * requests and to new service instances while the process lives.
     */
    static private Playlist currentPlaylist;

    /**
     * The loader and expander of the latest task, kept in fields so a CANCEL handled on the main
     * thread can reach whichever is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio266260_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio266260_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method needs this; onHandleIntent only runs after onCreate, so it is set
        // before any use.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Builds a LOAD request with max age 0, so the playlist is accepted however old its timestamp
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266260_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Raises every cancel signal the worker checks: the flag, the current loader's state
            // and the expander.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy; the request being handled still runs until it
                // reaches its next cancellation check.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels a loader or expander that is still working when the service goes away, but leaves
     * the loader unmarked while status is SAVING, so teardown does not cancel a save in progress.
     */
    @Override
    public void onDestroy() {

        // cancel loader
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Each LOAD, EXPAND or SAVE
     * ends in one result broadcast, except an EXPAND that also saves, which follows EXPANDED with
     * SAVED or ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Written before any work, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                final Playlist loaded;
                // A null or empty name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    loaded = null;
                    broadcastError(filename, null);
                } else {
                    // Returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or with status
                    // still LOADING if the loader was cancelled or failed; that status is what
                    // NOT_LOADED reports.
                    loaded = loadPlaylist(filename, maxAgeMillisecs);

                    // Checks the service flag, the loader and any expander left from an earlier
                    // request; if any was cancelled, the loaded playlist is dropped and an ERROR
                    // with CANCELLED_LOADING is sent instead.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so a receiver
                                // calling getCurrentPlaylist already sees it.
                                setCurrentPlaylist(loaded);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Loading finished without a playlist, for example a STALE file, and
                            // the status name tells receivers why.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Status is written first, so isExpanding is true while the arrays are read and
                // the tracks added.
                setStatus(PlaylistStatus.EXPANDING);
                // A single read of the shared playlist, so a later setCurrentPlaylist does not
                // change the playlist this expansion works from.
                final Playlist playlist = currentPlaylist;
                final String playlistId, saveFilename;
                final int trackFilesArrayResId,
                        titlesArrayResId,
                        descriptionsArrayResId,
                        mediaTypesArrayResId;
                final boolean saveAfterExpanding;
                Playlist expanded = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource ID extra reads as 0 and is passed to getStringArray as it
                    // is.
                    trackFilesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    mediaTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a missing filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (! "".equals (saveFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    // There is nothing to expand without a current playlist; the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A CANCEL that arrived before this request started stops it before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                            // Stored in the field before use, so a CANCEL on the main thread can
                            // reach it while addTracks and build run.
                            expander
                                    = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesArrayResId);
                                String[] trackTitles = resources.getStringArray(titlesArrayResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsArrayResId);
                                String[] mediaTypes = resources.getStringArray(mediaTypesArrayResId);

                                // Metadata is copied from the source playlist, and the expander
                                // already has its id and name; the tracks come from the four
                                // arrays.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;
                                expander.version = playlist.version;

                                // If build returns null, the else branch below reports
                                // ERROR_EXPANDING.
                                expanded = expander.addTracks(trackFiles, trackTitles, trackDescriptions, mediaTypes).build();
                            }
                    }
                }

                // Cancellation is checked before the result, so a playlist built after cancel()
                // was called is thrown away.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist; currentPlaylist is replaced only
                    // afterwards.
                    AudioService.onPlaylistExpanded(expanded);

                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    // Saving runs in the same worker pass, after the EXPANDED broadcast, and moves
                    // status on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; while status is SAVING, onDestroy does
                // not cancel the loader.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; with none loaded the request ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // already handled by onStartCommand()
            }
        }
    }

    /**
     * Writes playlist to filename through a new loader that wraps it. A null playlist, a null or
     * empty filename, or an IOException from save all fall through to ERROR_SAVING and an error
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, so a CANCEL can mark this loader while it writes.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the failure handling below, which every other path reaches.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Sends ERROR with the current status name, which shows which step failed or was cancelled;
     * the filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Updates the field first, then stores the same value so other components can read it through
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Reads the stored status rather than the field, so any component can call it without a
     * service instance; it is UNKNOWN until a status has been written. The value persists, so it
     * stays at the last status written, e.g. LOADING if the process ends mid-load.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
          // Enum.valueOf throws IllegalArgumentException for a stored string that matches no
          // PlaylistStatus constant.
          status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                  PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit() blocks until the write finishes, so the status is stored before the broadcast that
     * follows it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs
                = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit
                    = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, value.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither was cancelled nor failed and the file is
     * fresh enough; otherwise returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((! loader.isCancelled()) && (! loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less turns the check off, and a timestamp in the future
                    // (negative age) counts as stale. With the one-day default, a file saved 25
                    // hours ago has age 90,000,000 > 86,400,000 and is STALE.
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the cancel check in
                        // onHandleIntent, so it is told even when that load is later reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the shared playlist that LOAD, EXPAND and SAVE work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two checks below read the stored status, so they answer for the last task
     * recorded, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expand is the last recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return  status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or expand is the last recorded step.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
