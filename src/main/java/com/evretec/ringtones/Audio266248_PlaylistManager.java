/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action begins with getActionPrefix(). Each
 * request records its progress through setStatus, which updates the volatile status field and
 * persists it to shared preferences, so the static readStatus and is… helpers can report it from
 * any context. LOAD reads a file into the static currentPlaylist, EXPAND builds a new playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file; an expand can also end with a save. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the loader, the expander and the cancelled field that the worker checks
 * between steps. AudioService is told about each loaded or expanded playlist before the matching
 * broadcast goes out.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Audio266248_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every outcome of this service is sent through it, so broadcasts stay
     * inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Last status set by this instance; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; volatile so that a CANCEL handled on the main thread
     * sees the loader the worker is using and can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND and kept afterwards, so later cancel checks and onDestroy may see an
     * expander from an earlier request.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so every instance shares it and it outlives onDestroy. LOAD and EXPAND replace it on
     * success, setCurrentPlaylist lets other code replace it, and EXPAND and SAVE read it as their
     * input.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, so once a CANCEL arrives it affects every later request this instance
     * handles.
     */
    private volatile boolean cancelled;

    public Audio266248_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio266248_PlaylistManager");

    }

    /**
     * Builds an explicit LOAD intent for this service that carries the filename; the worker passes
     * that filename to loadPlaylist.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266248.PlaylistManager.action.LOAD", null, context,
                Audio266248_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        // An age of 0 accepts the stored playlist however old it is
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Returns null when the file is missing, unreadable or older than maxAgeMS (if maxAgeMS > 0)
    private Playlist loadPlaylist(String filename, long maxAgeMS) {

        // Each load gets a new loader, and it is stored in the field before loading begins so that
        // a CANCEL arriving mid-load can mark it.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if(loader != null) {
            try {
                // now is read before load runs, so the age measures the loader's timestamp against
                // the time the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader ends cancelled or failed without throwing, no status is set here,
                // so the LOADING set by onHandleIntent remains and null is returned.
                if(!loader.isCancelled() && !loader.isFailed()) {
                    // Example: now 10,000 and timestamp 4,000 give an age of 6,000 ms; with
                    // maxAgeMS 5,000 the status becomes STALE and null is returned, while maxAgeMS
                    // 0 skips the test and the playlist is accepted. A negative age, from a
                    // timestamp later than now, also counts as stale whenever a limit is set.
                    long age = now - loader.timestamp;
                    if(maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException fe) {
                // A missing file gets its own status; this catch has to come before the
                // IOException one, which would otherwise take it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the name last persisted by setStatus under the STATUS key, so it works from any
     * context even while no instance is running; UNKNOWN is returned when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.evretec.ringtones.Audio266248.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Every action and broadcast string in this service starts with this prefix, followed by
     * "action." or "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266248.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE take as input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio266248_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input is reported as ERROR_SAVING with an ERROR broadcast; when filename is null,
        // broadcastError leaves the FILENAME extra out.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The saving loader takes the place of any loading one in the field, so a CANCEL during
        // the save flags this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null) {
            try {
                loader.save(this, filename);

                // Reached only when save returns normally; an IOException falls through to the
                // error report below.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is also kept in shared preferences so that other components can query it
    private void setStatus(PlaylistStatus status) {
        // The field must be set before broadcastError runs, because that method reads it for the
        // STATUS extra.
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.Audio266248.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, and adds the filename and playlist id only when they are
     * non-null; callers therefore call setStatus first.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        if(id != null) broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", id);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status rather than the field, so they report whatever
     * instance last called setStatus.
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

        // The broadcaster has to exist before any intent is handled, since every outcome is sent
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When status is SAVING the loader is left alone; otherwise a loader that is still loading
        // or saving is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Cancel requests are handled here, before they reach the worker thread queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so a CANCEL takes effect while
        // the worker is still busy; the volatile fields carry the flags across threads.
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266248.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy; super still queues this
                // CANCEL intent, and onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266248.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // An intent without this extra is held to a one-day limit; newLoadIntent sets 0 to
                // lift the limit.
                final long maxAgeMillis = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over the result: even a playlist that was read successfully is
                // dropped and CANCELLED_LOADING is reported.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // status here holds the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the loader stopped without setting one.
                if(loadedPlaylist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(broadcastIntent);

                    return;
                }

                if(loadedPlaylist != null) {
                    if(loadedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see it.
                        currentPlaylist = loadedPlaylist;

                        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if("com.evretec.ringtones.Audio266248.PlaylistManager.action.EXPAND".equals(action)) {
                // The input is the shared current playlist; without one the request fails with
                // ERROR_EXPANDING and a broadcast that has neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist oldPlaylist = currentPlaylist;

                if(oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured now so that the later error broadcasts carry the id of the
                // playlist being expanded.
                final String playlist_id = oldPlaylist.id;

                // Each resource id is 0 when its extra is absent, so callers pass all four.
                final int files_res_id = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_res_id = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_res_id = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int tracktypes_res_id = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // The save runs only when the flag is set and filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if(resources != null) {
                        // The expander keeps the old id and name, and the four fields copied below
                        // carry the rest of the old playlist's metadata onto it before expand
                        // runs.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if(expander != null) {
                            // All four arrays are read from app resources and handed to expand,
                            // which decides how their entries are combined.
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descs = resources.getStringArray(descriptions_res_id);
                            String[] types = resources.getStringArray(tracktypes_res_id);
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            expander.version = oldPlaylist.version;
                            expandedPlaylist = expander.expand(files, titles, descs, types).build();
                        }
                    }
                }

                // A CANCEL that arrived during expand is checked before the result is used, so a
                // cancelled expansion never becomes current.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Order on success: status EXPANDED, AudioService notified, then
                    // currentPlaylist replaced and the broadcast sent.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);
                }

                if(expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // The save comes after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or an ERROR.
                if(save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if("com.evretec.ringtones.Audio266248.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the shared current playlist; when there is none, or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if("com.evretec.ringtones.Audio266248.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is done in onStartCommand
            }
        }
    }

}
