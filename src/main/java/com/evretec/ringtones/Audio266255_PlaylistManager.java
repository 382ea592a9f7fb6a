/*
 * Runs a background queue that loads, expands and saves one playlist at a time, and reports each
 * outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader, checks its
 * age and stores the result in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources through Playlist.PlaylistExpander, can save it
 * afterwards, and replaces currentPlaylist. A save writes currentPlaylist to a file. Every step
 * records a PlaylistStatus in a field used in broadcasts and in SharedPreferences, which the
 * static status queries read. Cancel requests are caught on the main thread before they are
 * queued.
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

public class Audio266255_PlaylistManager extends IntentService {

    /**
     * Each action string begins with the ACTION prefix exposed by getActionPrefix; incoming
     * actions are matched by exact string equality.
     */
    private static final String ACTION_LOAD = "com.evretec.ringtones.Audio266255.PlaylistManager.action.LOAD";

    private static final String ACTION = "com.evretec.ringtones.Audio266255.PlaylistManager.";

    private static final String BROADCAST = "com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.";

    // Broadcast actions:
    private static final String PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ERROR = BROADCAST + "ERROR";
    private static final String ACTION_SAVE = "com.evretec.ringtones.Audio266255.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evretec.ringtones.Audio266255.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.evretec.ringtones.Audio266255.PlaylistManager.action.EXPAND";

    // Extra parameters:
    private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    /**
     * An ACTION_LOAD intent without this long extra gets a one-day limit in onHandleIntent; zero
     * or a negative value disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, which sendError and the not-loaded broadcast put into
     * their intents; setStatus keeps it in step with the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it survives past one service instance and is what getCurrentPlaylist and
     * setCurrentPlaylist read and write.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Load, save and expand each replace these fields, so onStartCommand and onDestroy reach
     * whichever object is doing the current work.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService gives its worker thread this name.
     */
    public Audio266255_PlaylistManager() {
        super("Audio266255_PlaylistManager");
    }

    /**
     * Status lives in a preferences file named for this manager, so it does not share entries with
     * other managers.
     */
    private static final String PREFS_NAME = "com.evretec.ringtones.Audio266255.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Sending 0 as the max age makes loadPlaylist accept a file of any age, whereas a missing
     * extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266255_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader finished and the file is recent enough; otherwise
     * it returns null, and status records the reason. A loader failure that does not throw leaves
     * status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // now is taken before load, so loading time does not count toward the age.
                final long now =
                        System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age =
                            now - loader.timestamp;
                    // For example, with the one-day default of 86,400,000 ms, a file stamped
                    // 7,200,000 ms before now has age 7,200,000 and is FRESH. A timestamp after
                    // now makes the age negative, which counts as STALE unless maxAgeMillis is 0
                    // or less.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist =
                                loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent stores it and
                        // sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to come before the
                // IOException one for a missing file to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status, so any component with a context can ask without a running instance.
     * It gives UNKNOWN when no value has been stored, and valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.
                        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                status =
                        PlaylistStatus.
                                valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION;
    }

    /**
     * A later EXPAND or SAVE intent works on the playlist given here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * setStatus passes the PREFS_STATUS constant, so the key
     * is "STATUS". commit writes synchronously, so getStatus sees the new value as soon as this
     * returns.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor =
                    settings.edit();
            if (editor != null) {
                editor.
                        putString(key, status.name());

                editor.
                        commit();
            }
        }
    }

    /**
     * sendError reads the field set here, so call this before sendError.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        storeStatus(PREFS_STATUS, status);
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. A successful write returns early after the SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
                if (playlist != null
                        && filename != null
                        && !"".equals(filename)) {

                    // While status is SAVING, onDestroy does not cancel the loader, so a write in
                    // progress is left to finish.
                    setStatus(PlaylistStatus.SAVING);

                    // The loader field now points at this save's loader, so a cancel from
                    // onStartCommand reaches it.
                    loader = new Playlist.PlaylistLoader(playlist);
                    if (loader != null) {
                        try {
                            // -- Save the playlist to the given file:
                            loader.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);

                            sendSaved(filename);

                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached on invalid arguments or an IOException. A null filename is left out of
                // the error broadcast.
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
    }

    private void sendSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Playlist filename:
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS reports the latest setStatus value. Filename and playlist ID are attached only
     * when non-null, so receivers must handle their absence.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status:
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Playlist filename:
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // Playlist ID:
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks call getStatus, so they answer from SharedPreferences even when no instance is
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status =
                getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate precedes any onHandleIntent call, so the manager exists before the first
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is running; the expander is cancelled whenever
        // it is running or pending.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread while the worker thread may be inside onHandleIntent, so a cancel
     * can reach work in progress instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action =
                    intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // No code in this class resets the flag, so it stays set for the rest of this
                // instance's life.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super below, which hands it to IntentService's
                // queue; the matching branch in onHandleIntent is empty.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action =
                    intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendError(filename, null);
                } else {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMillis);

                    // The check also includes an expander left from an earlier EXPAND intent, so a
                    // cancelled expansion makes this load end as CANCELLED_LOADING too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        sendError(filename, null);
                    } else
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Status:
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                            // Playlist filename:
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // -- Success!

                            // Create an intent to report the playlist:
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast, so receivers calling
                            // getCurrentPlaylist see it.
                            currentPlaylist = playlist;

                            // Playlist filename:
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            // Playlist ID:
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Post the broadcast.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Later steps read this local copy, so a setCurrentPlaylist call made meanwhile
                // does not change which playlist is expanded.
                final Playlist playlist = currentPlaylist;

                Playlist expandedPlaylist = null;

                if (playlist != null) { // Expand the current playlist:
                    final String playlistId =
                            playlist.id;

                    // An absent extra leaves the ID at 0; getStringArray throws
                    // Resources.NotFoundException for an ID that names no array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);



                    // "".equals(null) is false, so a null filename with the flag on still sets
                    // save; savePlaylist then refuses it with ERROR_SAVING.
                    final boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // When already cancelled, the method returns before touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The field holds the new expander, so onStartCommand and onDestroy
                            // can cancel it during addTracks and build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata comes over from the current playlist; id and name were
                                // passed to the constructor.
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.category = playlist.category;
                                expander.author = playlist.author;

                                expandedPlaylist =
                                        expander.
                                                addTracks(
                                                        filenames,
                                                        titles,
                                                        descriptions,
                                                        trackTypes)
                                                .
                                                build();
                            }
                        }
                    }
                    // Cancellation wins over a built result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Later SAVE and EXPAND intents now use the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            // Playlist ID:
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The optional save follows the broadcast, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were null or build gave null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // Without a current playlist, the error broadcast has neither a filename nor
                    // an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist repeats SAVING. A null currentPlaylist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
