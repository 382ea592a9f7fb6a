/*
 * Handles playlist LOAD, EXPAND and SAVE requests serially on an IntentService worker thread,
 * using its own action prefix and its own preferences file, so its status never mixes with the
 * Audio266281 class. Each outcome goes out as a local broadcast, and each PlaylistStatus is kept
 * in a volatile field and persisted for the static readers. LOAD and EXPAND publish their result
 * as the static current playlist, which SAVE writes to a file. A CANCEL intent is acted on in
 * onStartCommand on the main thread, flagging the loader or expander the worker is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio266282_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by all instances and static callers and survives the service
     * instance. LOAD and EXPAND replace it, and SAVE reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields cross threads: onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker, and volatile keeps those writes visible.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only a CANCEL intent sets it, and this class never clears it, so it holds until the instance
     * ends.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last recorded status. The ERROR and PLAYLIST_NOT_LOADED broadcasts read it, so
     * the status must be updated before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, and all broadcasts rely on it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio266282_PlaylistManager() {
        super("Audio266282_PlaylistManager");
    }

    /**
     * A maximum age of 0 disables the staleness check, since loadPlaylist applies it only to
     * limits above 0.
     */
    static Intent createLoadIntent(final Context context, final String filePath) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266282.PlaylistManager.action.LOAD"
                , null, context, Audio266282_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filePath);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Gives back the playlist, or null when the load is cancelled, fails, is stale or throws. The
     * time is captured before load, so loading time is excluded from the age. Example: with a
     * limit of 86,400,000 ms and a timestamp 100,000,000 ms before the captured time, the age is
     * over the limit, so the status becomes STALE and the result is null. A future timestamp gives
     * a negative age and is STALE too. A cancelled or failed loader leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist thePlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long savedNowTime = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long ageMillisec = savedNowTime - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                            (ageMillisec < 0 || ageMillisec > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                        return thePlaylist;
                    }
                    thePlaylist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist reaches AudioService, ahead of the caller's broadcast.
                    AudioService.onPlaylistLoaded(thePlaylist);
                }
                return thePlaylist;
            } catch (java.io.FileNotFoundException fnEx) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ioEx) {
                ioEx.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return thePlaylist;
    }

    /**
     * Static access to the persisted status for components without a service instance, giving
     * UNKNOWN until something is stored. saveStatus stores name(), which valueOf turns back into
     * the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.evretec.ringtones.Audio266282.PlaylistManager"
                , Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared start of this class's action strings and broadcast actions. The extra keys have their
     * own prefix.
     */
    static public String getActionPrefix() {
        return "com.evretec.ringtones.Audio266282.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    /**
     * Saves through a new PlaylistLoader and reports SAVED with PLAYLIST_SAVED, or ERROR_SAVING
     * with an ERROR broadcast carrying the path. A null playlist or a null or empty path goes
     * directly to the error branch. The SAVING update here matters for the EXPAND path, which
     * enters with status EXPANDED.
     */
    private void savePlaylist(Playlist thePlaylist, String filePath) {
        if (thePlaylist != null && filePath != null && !"".equals(filePath)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(thePlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filePath);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filePath);
                return;
            } catch (java.io.IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * The field serves this instance's broadcasts, and the preferences file serves readStatus and
     * the helpers built on it.
     */
    private void updateStatus(PlaylistStatus stat) {
        status = stat;
        saveStatus("STATUS", stat);
    }

    private void broadcastSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filePath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit blocks until written. It is reached only from the worker thread, so the main thread
     * is not held up.
     */
    private void saveStatus(String statusKey, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.Audio266282.PlaylistManager"
                , Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, stat.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the path for load and save failures and the playlist id for expand failures. A null
     * argument is simply left out.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each helper checks the persisted status, which remains after the service stops until the
     * next update.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus stat = readStatus(wrapper);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus stat = readStatus(wrapper);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so the broadcaster is ready for every
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING // a SAVING loader is still trying to finish saving
                && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Putting the loader in CANCELLED and cancelling an active expander lets the worker
            // thread detect cancellation after the service is destroyed.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent an Intent specifying an Action and its (optional) parameters.
     *               The Action can be:
     *               a. load:
     *               loads a playlist from the given file
     *               b. expand:
     *               expands the playlist loaded into memory with the string arrays
     *               given by their resource ids
     *               c. save:
     *               saves the playlist loaded into memory to the given file
     *               d. cancel:
     *               cancel the currently running operation
     *               The following results are reported back via LocalBroadcastManager intent broadcasts:
     *               <p/>
     *               for load:
     *               a. success: PLAYLIST_LOADED intent action with filePath and playlistId extras
     *               b. failure: PLAYLIST_NOT_LOADED intent action
     *               with status and filePath information in intent extras
     *               <p/>
     *               for expand:
     *               a. success: PLAYLIST_EXPANDED intent action with playlistId extra
     *               b. failure: ERROR intent action
     *               with status and playlistId information in intent extras
     *               <p/>
     *               for save:
     *               a. success: PLAYLIST_SAVED intent action with filePath extra
     *               b. failure: ERROR intent action
     *               with status and filePath information in intent extras
     *               <p/>
     *               <p/>
     *               for any Action:
     *               * the current service status can be read using the readStatus() method
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266282.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before any work so isLoadingOrExpanding is true during the load.
                updateStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // A missing extra means a limit of DateUtils.DAY_IN_MILLIS, or 86,400,000 ms.
                final long maxLoadAgeMillis = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filePath != null && !"".equals(filePath)) {
                    Playlist thePlaylist = loadPlaylist(filePath, maxLoadAgeMillis);
                    // Checked after loading, and it takes precedence over any result, because the
                    // main thread can set the flag, the loader state or the expander state while
                    // loading runs.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        if (thePlaylist != null) {
                            if (thePlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before the broadcast, so receivers that call
                                // getCurrentPlaylist get this playlist.
                                setCurrentPlaylist(thePlaylist);
                                localIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filePath);
                                localIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.playlistId);
                                broadcaster.sendBroadcast(localIntent);
                            }
                        } else { // could not load playlist
                            // Reached for stale, not-found, error or failed loads. The status
                            // extra tells them apart, and it stays LOADING for a loader that
                            // failed without throwing.
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                    "com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filePath); // repeat here for convenience
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    // No loader is created for a null or empty path.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if ("com.evretec.ringtones.Audio266282.PlaylistManager.action.EXPAND".equals(action)) {
                // Needs a current playlist from an earlier LOAD or EXPAND. Otherwise it ends in
                // ERROR_EXPANDING with no path or id.
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist thePlaylist = getCurrentPlaylist();
                if (thePlaylist != null) {
                    String playlistId = thePlaylist.playlistId;
                    Playlist expandedPlaylist = null;
                    // Ids default to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id without an array, and this method does
                    // not catch it, so all four ids must be sent.
                    final int filesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String targetFilePath = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                    // A null path passes this test, so a requested save still runs and ends in
                    // ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(targetFilePath) && intent
                            .getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // An earlier CANCEL stops the request here, before any resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylist.playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding so onStartCommand can cancel
                            // it.
                            expander = new Playlist.PlaylistExpander(thePlaylist.playlistId, thePlaylist.name);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copied so the expanded playlist keeps the source's
                            // description, category, version and author.
                            expander.description = thePlaylist.description;
                            expander.category = thePlaylist.category;
                            expander.version = thePlaylist.version;
                            expander.author = thePlaylist.author;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation during expand is checked first and discards the result. A null
                    // result otherwise becomes ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the current playlist changes and
                        // PLAYLIST_EXPANDED goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Runs after the EXPANDED broadcast, so PLAYLIST_SAVED or ERROR follows
                        // PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, targetFilePath);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.evretec.ringtones.Audio266282.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // This is null until a playlist has been loaded, and a null playlist ends in
                // ERROR_SAVING.
                final Playlist thePlaylist = getCurrentPlaylist();
                final String filePath = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                savePlaylist(thePlaylist, filePath);
            } else if ("com.evretec.ringtones.Audio266282.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread before the intent is queued, so CANCEL can affect work already
     * running on the worker. Passing the intent to super still queues it for onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266282.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy's own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
