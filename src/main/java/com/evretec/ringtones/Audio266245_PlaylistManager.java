/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch from action strings built on getActionPrefix. Each request moves a
 * PlaylistStatus through setStatus, which also writes it to private SharedPreferences so the
 * static readStatus and is* helpers can report progress from any ContextWrapper. Results go out as
 * local broadcasts carrying file name, playlist id or status extras. A playlist that loads or
 * expands successfully is kept in the static loadedPlaylist, which EXPAND builds on and SAVE
 * writes out. A CANCEL intent is caught in onStartCommand on the main thread, where it flags the
 * service and cancels the active loader or expander.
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

public class Audio266245_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; it holds whichever loader ran last, whether it
     * was reading or saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by the EXPAND branch and kept afterwards, so a later LOAD in the same instance
     * still checks its cancelled state.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by a CANCEL intent and never cleared in this class, so LOAD and EXPAND requests handled
     * afterwards by this instance take their cancelled paths.
     */
    private volatile boolean cancelled;
    /**
     * Copy of the last value passed to setStatus; the error and not-loaded broadcasts read it, so
     * callers set it before sending them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance: the last playlist loaded or expanded, and the
     * input to EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio266245_PlaylistManager() {
        super("Audio266245_PlaylistManager");
    }

    /**
     * Action and broadcast names are this prefix plus a suffix such as action.LOAD, and the prefix
     * without its trailing dot names the SharedPreferences file; extra keys use a separate fixed
     * prefix without the class id.
     */
    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266245.PlaylistManager.";
    }

    /**
     * Sets the maximum age to 0, so the age comparison in loadPlaylist is short-circuited, instead
     * of the default applied when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio266245_PlaylistManager.class);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * The broadcast helpers and onHandleIntent rely on broadcastManager, which is set here before
     * any intent is delivered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while status is SAVING, so an in-progress save carries on; otherwise
     * a pending or running read is marked cancelled, and loadPlaylist sees this through
     * isCancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the status, whenever it is pending
        // or running.
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Every status change goes through here, keeping the field and the stored value in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String prefKey, PlaylistStatus status) {
        // readStatus derives the same file name the same way, so the two must change together.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // the caller sends next.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            String statusKey = prefs.contains("STATUS") ? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : null;
            if (statusKey != null) {
                status = PlaylistStatus.valueOf(statusKey);
            }
        }

        return status;
    }

    private void sendSavedBroadcast(String filePath) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null file path or id is left out of the intent rather than sent as an extra.
     */
    private void sendErrorBroadcast(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the read succeeds and is recent enough; otherwise returns
     * null with status NOT_FOUND, ERROR_LOADING or STALE, or still LOADING when the loader was
     * cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read. With the one-day default of 86,400,000 ms, a timestamp
                // two hours old gives age 7,200,000 and is FRESH, one 25 hours old is STALE, and a
                // timestamp later than now gives a negative age, also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // A non-positive maximum age accepts a playlist of any age
                        if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent stores the playlist in
                            // loadedPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught ahead of the general IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap; an
     * action matching no branch, including a queued CANCEL, does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Stored before the path is checked, so even a bad request passes through LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAge = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty path skips the read entirely.
                if (filePath != null && !"".equals(filePath)) {
                    final Playlist playlist = loadPlaylist(filePath, maxAge);

                    // Cancellation takes priority over a result: even if a playlist came back, it
                    // reports CANCELLED_LOADING and leaves loadedPlaylist unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filePath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getLoadedPlaylist
                            // see the playlist whose id they were sent.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filePath);
                            loadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING or a loader failure without
                        // an exception; the STATUS extra tells receivers which, and in the last
                        // case it reads LOADING.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filePath);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filePath, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Builds a copy of loadedPlaylist with tracks added from four string-array
                // resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;

                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // A missing extra leaves the id at 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int ttypesId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filePath = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                    // Only an empty string blocks saving here; a null path lets the flag through,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filePath)) && intent.getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked once before the expander exists; a cancel arriving during addTracks
                    // or build is seen through builder.isCancelled below.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Reuses the old id and name, then copies description, author,
                            // category and version, so only the track list differs.
                            builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (builder != null) {
                                String[] addList = resources.getStringArray(filesId);
                                String[] addTitles = resources.getStringArray(titlesId);
                                String[] addDescrs = resources.getStringArray(descrsId);
                                String[] addTTypes = resources.getStringArray(ttypesId);
                                builder.description = oldPlaylist.description;
                                builder.author = oldPlaylist.author;
                                builder.category = oldPlaylist.category;
                                builder.version = oldPlaylist.version;
                                newPlaylist = builder.addTracks(addList, addTitles, addDescrs, addTTypes).build();
                            }
                        }
                    }

                    // Tested before newPlaylist, so a cancelled build reports CANCELLED_EXPANDING
                    // with the old id even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notified with the expanded playlist, before loadedPlaylist is
                            // replaced by it.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers reading
                                // getLoadedPlaylist get the expanded playlist.
                                loadedPlaylist = newPlaylist;
                                expandedIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs in the same worker call, moving status on from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filePath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Writes the current loadedPlaylist; a null playlist or path ends in ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME"));
            }
            // Cancel requests are handled in onStartCommand
        }
    }

    /**
     * Used by SAVE and by EXPAND; replaces loader with one wrapping the playlist, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filePath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filePath);
                } catch (IOException io) {
                    io.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filePath, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can reach a request the worker thread is still busy with.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed to IntentService, which queues it for onHandleIntent
        // like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the stored status, not the field, so they work from any component and
     * report the last value written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
