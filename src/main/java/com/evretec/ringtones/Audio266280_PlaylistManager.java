/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatched by intent action. Each step records progress through setStatus, which keeps the
 * status in a field and commits its enum name to private shared preferences, so the static helpers
 * built on readStatus can query it from any ContextWrapper. Results go out as local broadcasts
 * with the filename, playlist id or status name. The static currentPlaylist holds the last loaded
 * or expanded playlist; EXPAND uses it as a base and SAVE writes it out, so both rely on an
 * earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266280_PlaylistManager extends IntentService {

    /**
     * Also used as the name of the IntentService worker thread.
     */
    private static final String DEBUG_TAG = "Audio266280_PlaylistManager";

    /**
     * Shared preferences file holding the persisted status; getPrefsPrefix returns it followed by
     * a dot.
     */
    private static final String PREFS = "com.evretec.ringtones.Audio266280.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared by the static accessors and survives from one service instance to
     * the next.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile since the worker thread writes it and onDestroy reads it on the main thread; its
     * name is copied into the STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile since the main thread cancels, through onStartCommand and onDestroy, objects that
     * the worker thread created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio266280_PlaylistManager() {
        super(DEBUG_TAG);
    }

    /**
     * The maximum age of 0 switches off the staleness check in loadPlaylist, which applies only to
     * values above 0; an intent without the extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266280.PlaylistManager.action.LOAD", null,
                context, Audio266280_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Gives UNKNOWN until a status has been stored; the stored string goes back through valueOf,
     * which throws IllegalArgumentException for a name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String value = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    public static String getPrefsPrefix() {
        return PREFS + ".";
    }

    /**
     * Allows a base for EXPAND or a playlist for SAVE to be supplied without a LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio266280_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio266280_PlaylistManager.currentPlaylist;
    }

    /**
     * Gives back the playlist only for a successful, fresh enough load, and null otherwise with
     * STALE, NOT_FOUND or ERROR_LOADING set. A cancelled or failed loader sets no status, leaving
     * LOADING from the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before loading, so the age counts from the start of this call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading cancelled or not completed
                } else {
                    // Example: with the one-day default of 86,400,000 ms and a timestamp
                    // 90,000,000 ms old, the age exceeds the limit and the result is STALE; a
                    // future timestamp makes the age negative and is also stale.
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before the caller checks for
                    // cancellation, sets currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Treats EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING count as busy, LOADING does not. The value read is the persisted one,
     * so it reflects the last setStatus call.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise the loader field
     * is replaced by a loader around the playlist, which is why onDestroy skips the loader while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Field first, then a committed preference, so any receiver that reads the status after a
     * broadcast gets this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app's process get it.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit is synchronous and holds the worker thread until the status is written.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so the status must be set before this is called;
     * filename and playlist id are included only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast methods rely on this being set before onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader gets its state set to CANCELLED and a running or pending
     * expander is cancelled; onHandleIntent notices both through its isCancelled checks.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader
                .isPending())) {
            // onDestroy() has been called during loading
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // onDestroy() has been called during expanding
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Only onStartCommand sets it, on CANCEL, and nothing clears it, so every later LOAD or EXPAND
     * on this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266280.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // One day applies when the extra is missing; createLoadIntent always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so a playlist loaded while a cancel came in is
                    // neither stored nor broadcast, though AudioService has already received it.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before sending so receivers reading getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The STATUS extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING for a loader that failed without an exception.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.evretec.ringtones.Audio266280.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy of the static field, so the expansion uses one base throughout.
                Playlist base = currentPlaylist;
                if (base != null) {
                    String baseID = base.id;
                    Resources resources = null;
                    // Each resource id defaults to 0 when missing; their string arrays reach
                    // expand as files, titles, descriptions and track types, in that order.
                    int filesResID = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                    boolean saveAfter = false;
                    // An empty filename turns saving off. A null filename gets past this test, and
                    // if saving is requested savePlaylist then ends in ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfter = intent.getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel already requested stops here, before any expander is made.
                    if (cancelRequested) {
                        // terminate if quit has been requested
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(base.id, base.name);
                        if (expander != null) {
                            String[] files = resources
                                    .getStringArray(filesResID);
                            String[] titles = resources
                                    .getStringArray(titlesResID);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResID);
                            String[] trackTypeResArray = resources
                                    .getStringArray(trackTypesResID);
                            // The built playlist takes id and name from the constructor and
                            // description, version, category and author from the base through
                            // these fields.
                            expander.description = base.description;
                            expander.version = base.version;
                            expander.category = base.category;
                            expander.author = base.author;
                            playlist = expander.expand(files, titles,
                                    descriptions, trackTypeResArray).build();
                        }
                    }
                    // Checked after expand because a CANCEL handled on the main thread may cancel
                    // the expander while it is working.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseID);
                    } else if (playlist != null) {
                        // Sequence: EXPANDED, AudioService notified, currentPlaylist replaced and
                        // the expanded broadcast sent, then the optional save, ending in SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseID);
                    }
                } else {
                    // Without a base playlist the error broadcast has no filename and no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.evretec.ringtones.Audio266280.PlaylistManager.action.SAVE".equals(action)) {
                // Writes out the current playlist; savePlaylist sets SAVING again, or ERROR_SAVING
                // if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.evretec.ringtones.Audio266280.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread before the intent is queued, so a CANCEL acts immediately rather
     * than after earlier requests. It flags the loader and expander and calls stopSelf, which
     * leads to onDestroy; super still queues the intent, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266280.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
