/*
 * Loads, expands and saves playlists on an IntentService worker thread, handling one request at a
 * time. LOAD reads a playlist file and checks its age. EXPAND builds a new playlist from the
 * current one plus four string-array resources. SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in the status field and in a private preferences file, so the
 * static checks can answer from any ContextWrapper without the service instance. Results go out as
 * local broadcasts carrying the filename, playlist id or status name; the loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE then use.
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

public class Audio266219_PlaylistManager extends IntentService {

    /* static intent action strings, broadcast actions and extras */

    private static final String ACTION_PREFIX = "com.evretec.ringtones.Audio266219.PlaylistManager.";
    /**
     * Unlike ACTION_PREFIX, this carries no Audio266219 segment, so the extra keys are spelled the
     * same whichever manager class sends them.
     */
    private static final String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.extra.";

    // receives these actions and handles them
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcasts these actions
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // intent extra strings
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Key under which both readStatus and storeStatus keep the status name in the preferences
     * file.
     */
    private static final String STATUS_PREFERENCE = "STATUS";
    /**
     * The prefix without its trailing dot, "com.evretec.ringtones.Audio266219.PlaylistManager",
     * names the preferences file, so each manager class keeps its own persisted status.
     */
    private static final String STATUS_PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()
            - 1);

    /**
     * Current playlist, shared with other classes.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist, read on the main thread by
     * onStartCommand and onDestroy; volatile makes the newest loader visible there so a cancel
     * reaches it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once true every later LOAD and
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts send its name, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcaster;

    public Audio266219_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio266219_PlaylistManager");
    }

    /*
     * helper methods
     */

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio266219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age makes loadPlaylist accept the file whatever its timestamp, whereas a LOAD
        // intent without this extra falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; otherwise returns null with the reason left in status (STALE, NOT_FOUND,
     * ERROR_LOADING), or with LOADING untouched after a loader failure or cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before loading starts, so the age is measured from the start of this
                // load to the loader's timestamp.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed: nothing is returned
                } else {
                    long age = now - loader.timestamp;
                    // A max age of zero or less turns the check off. Example: with the one-day
                    // limit of 86,400,000 ms and a timestamp two hours old, age is 7,200,000 and
                    // the playlist is FRESH; at 25 hours it is STALE. A timestamp later than now
                    // gives a negative age, which also counts as stale while a limit is set.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation, so it receives the playlist even when the request then
                        // ends as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it has to be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
     * static helpers
     */

    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = cw.getSharedPreferences(STATUS_PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREFERENCE)) {
            // UNKNOWN is returned while nothing is stored. Stored values come from status.name(),
            // so valueOf maps them back; any other string under this key would make valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREFERENCE,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Public so receivers can build the broadcast action names, e.g. getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED", since the constants themselves are private.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Only a non-null playlist with a non-empty filename is saved; every other path, including
        // an IOException from save, falls through to ERROR_SAVING and an error broadcast that
        // carries the filename when it isn't null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader now wraps the playlist being saved, so onStartCommand and onDestroy act
            // on this save; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // persist so the static status checks can read it

        storeStatus(STATUS_PREFERENCE, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(STATUS_PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step of the request runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must set the failure status before calling,
        // as each caller here does.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /*
     * static accessors
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        // These checks read the persisted value, which outlasts the service: a run stopped while
        // EXPANDING leaves EXPANDING stored until the next setStatus.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * IntentService overrides
     */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is under way; an active
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Doesn't do anything if called with an unknown action.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load,
                // including the filename check.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns, so a CANCEL that arrived during the load
                // turns any outcome, even a loaded playlist, into CANCELLED_LOADING; expander here
                // is whatever an earlier EXPAND left.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist already find the new playlist.
                        currentPlaylist = playlist;
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bIntent);
                    }
                } else {
                    final Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, e.g. STALE or NOT_FOUND;
                    // after a loader failure it is still LOADING.
                    bIntent.putExtra(EXTRA_STATUS, status.name());
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expansion works from one playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                final Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts after expansion name the source playlist.
                final String tempPlaylistId = tempPlaylist.id;

                // Each id defaults to 0 when its extra is missing; 0 is not a valid resource id,
                // so getStringArray would throw Resources.NotFoundException, and the intent has to
                // carry all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than ""; a missing (null) filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylist.id);
                    return;
                } else if (tempPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(tempPlaylist.id,
                                tempPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copies metadata so the expanded playlist keeps the source's
                            // description, version, category and author.
                            expander.description = tempPlaylist.description;
                            expander.version = tempPlaylist.version;
                            expander.category = tempPlaylist.category;
                            expander.author = tempPlaylist.author;

                            playlist = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // Tested before the result, so a cancelled expander reports CANCELLED_EXPANDING
                // even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    // expander task was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist. currentPlaylist is
                    // replaced with the expanded one just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bIntent);
                    }

                    // The save runs after the EXPANDED broadcast and moves the status on to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, tempPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its input; a null playlist or empty
                // filename then ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as soon as the intent arrives, while
                // onHandleIntent works through queued intents on the worker; flagging here lets a
                // CANCEL reach a load or expansion already under way instead of waiting behind it.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
