/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. A load reads a cached playlist file and
 * checks its age, an expand adds tracks from string-array resources to the static current
 * playlist, and a save writes that playlist to a file. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, so other components can query it through the static
 * status helpers, and each outcome goes out as a local broadcast. Cancel requests skip the queue
 * in onStartCommand and mark the running loader and expander.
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

public class Audio266201_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; createLoadIntent is the only builder shown for them.
     */
    private static final String ACTION_LOAD = "com.evretec.ringtones.Audio266201.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evretec.ringtones.Audio266201.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evretec.ringtones.Audio266201.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evretec.ringtones.Audio266201.PlaylistManager.action.CANCEL";

    /**
     * Prefix of every broadcast action below, also returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.evretec.ringtones.Audio266201.PlaylistManager.";
    /**
     * Preferences file holding the last status under STATUS_PREFERENCE; setStatus writes it and
     * getStatus reads it.
     */
    private static final String SHARED_PREFERENCES_FILE = "com.evretec.ringtones.Audio266201.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys have no per-class part, unlike the action strings, so both manager classes put
     * the same keys on their intents.
     */
    private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and the cancel path reads loader and expander and
     * writes cancelled across that boundary.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance; it is the base for the expand and save actions
     * and is set by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, and every broadcast helper relies on that having happened.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds a LOAD intent whose max age of 0 accepts the cache however old; an intent without
     * this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266201_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of zero means the age of the cached playlist is not checked
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Returns the playlist only when the load finished uncancelled, without failure and within
     * maxAge; otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the caller's LOADING if the loader failed or was cancelled without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when loading began, so time spent reading the file does not
                // count against the cache.
                long loadStartTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long cacheTime = loader.timestamp; // the time when the playlist was cached
                    long cachedAge = loadStartTime - cacheTime; // how fresh is the cached playlist

                    // Example: a start of 1,000,000 ms and a cache timestamp of 900,000 give an
                    // age of 100,000, within a one-day limit of 86,400,000, so the cache is fresh;
                    // a timestamp after the start gives a negative age and counts as stale; maxAge
                    // 0 skips the check entirely.
                    if (maxAge > 0 && (cachedAge < 0 || cachedAge > maxAge)) {
                        // cached playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                    // cached playlist is not too old

                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist here, before onHandleIntent
                        // decides whether to broadcast LOADED or a cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }

            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is its subclass, giving
                // a missing cache its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; on success it sets
     * SAVED, broadcasts SAVED with the filename, and returns before the shared failure tail.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel or onDestroy acts on this save rather
            // than an earlier load.
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    return; // success
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        // When filename is null the error carries no filename extra; status must be set first
        // because broadcastError copies its name.
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every state change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        saveStatusPreference(STATUS_PREFERENCE, newStatus);
    }

    private void saveStatusPreference(final String key, final PlaylistStatus setting) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, setting.name());

                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows and getStatus callers already see it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name plus the filename and playlist id when they are non-null;
     * callers set status first.
     */
    private void broadcastError(final String errorFilename, final String errorId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (errorFilename != null) {
            intent.putExtra(EXTRA_FILENAME, errorFilename);
        }

        if (errorId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, errorId);
        }

        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so any ContextWrapper can read the last persisted status without a service instance;
     * returns UNKNOWN when nothing has been stored, and valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks read the persisted value, so they report the last status written even after the
     * service has been destroyed.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService needs a name for its worker thread; status starts as UNKNOWN so it has a value
     * before the first setStatus.
     */
    public Audio266201_PlaylistManager() {
        super("Audio266201_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING so shutdown does not interrupt a save;
        // otherwise a loading or saving loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // interrupt loading that is still in progress
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A pending or running expander is cancelled too, so onHandleIntent's post-build check
        // reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // interrupt expanding that is still in progress
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the queue, which is why cancel
        // is handled here instead of waiting behind the running request in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if ( expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still in progress.
                stopSelf();
            }
        }

        // Every intent, cancel included, still goes to the superclass and is queued for
        // onHandleIntent, where a cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD sets LOADING, loads, then sends one broadcast: an error for cancellation or a
            // bad filename, NOT_LOADED, or LOADED.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Used only when the intent lacks the extra; createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default max age is 24 hours

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // don't broadcast result of playlist load if it was user-cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation wins even if a playlist came back, and currentPlaylist is
                        // then left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist == null) {
                            // playlist could not be loaded

                            final Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(BROADCAST_NOT_LOADED);

                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Status here is what loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the loader failed without an exception.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(notLoadedIntent);
                        } else {

                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();

                                loadedIntent.setAction(BROADCAST_LOADED);

                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes the base for later EXPAND and SAVE
                                // requests.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from currentPlaylist plus tracks from four string
                // arrays, hands it to AudioService, broadcasts it, and saves it if asked.
                setStatus(PlaylistStatus.EXPANDING);

                // Resource ids default to 0 when an extra is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean save = true;
                // A null filename passes the empty check below, so with the save flag set it
                // reaches savePlaylist, which reports ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // if no filename indicated, don't save the expanded playlist

                if ("".equals(filename)) {
                    save = false;
                }

                // if flag says don't save, definitely don't save it

                save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Read once, so the whole request builds on the same base even if currentPlaylist
                // is replaced meanwhile.
                Playlist oldPlaylist = currentPlaylist; // Playlist to which tracks will be added
                Playlist newPlaylist = null;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    // A cancel received before expansion starts ends the request here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;

                    } else {

                        Resources res = getResources();

                        if (res != null) {
                            // The new playlist keeps the old id and name, and the lines below copy
                            // the remaining metadata before tracks are added.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {

                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] texts = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);

                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;
                                expander.version = oldPlaylist.version;
                                expander.artwork = oldPlaylist.artwork;

                                // A null result from build is reported as ERROR_EXPANDING below.
                                newPlaylist = expander.addTracks(urls, titles, texts, types).build();
                            }
                        }
                    }

                    // Checked after build, so an expansion cancelled midway is dropped even if it
                    // produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);

                    } else {
                        if (newPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylist.id);
                        } else {
                            // EXPANDED is stored before AudioService is notified and before the
                            // broadcast.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            // broadcast that the playlist was expanded

                            if (newPlaylist != null) {
                                final Intent expandedIntent = new Intent();

                                expandedIntent.setAction(BROADCAST_EXPANDED);

                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replacing currentPlaylist makes later expansions and saves start
                                // from the expanded playlist.
                                currentPlaylist = newPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcaster.sendBroadcast(expandedIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                            // first and then SAVED or an error.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist; savePlaylist itself rejects a null playlist or a
                // missing filename.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand

            }
        }
    }

}
