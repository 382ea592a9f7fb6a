/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a local broadcast. A load reads a file with Playlist.PlaylistLoader,
 * rejects it when older than a maximum age, and keeps it in the static currentPlaylist. An expand
 * turns currentPlaylist plus four string-array resources into a new playlist, replaces
 * currentPlaylist with it and may then save it; a save writes currentPlaylist to a file. Every
 * step stores a PlaylistStatus in the volatile status field and in private SharedPreferences,
 * where the static getStatus helpers read it. A CANCEL intent is handled in onStartCommand on the
 * main thread, flagging the active loader or expander while the worker is busy.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266218_PlaylistManager extends IntentService
{
    // name of this IntentService
    private static final String className = "Audio266218_PlaylistManager";

    // IntentService actions
    private static final String ACTION_CANCEL = 
        getActionPrefix() + "action.CANCEL";
    /**
     * Action and broadcast names are built during class initialization from getActionPrefix, which
     * is fine because that method returns a literal and reads no other static field.
     */
    private static final String ACTION_LOAD = 
        getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = 
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = 
        getActionPrefix() + "action.SAVE";

    // IntentService broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = 
        getActionPrefix() + "broadcast.ERROR";

    // IntentService extras
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra keys share one fixed prefix that does not use getActionPrefix, so every sender and
     * receiver must use these exact strings.
     */
    private static final String EXTRA_FILENAME = 
        "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = 
        "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = 
        "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
        "com.evretec.ringtones.PlaylistManager.extra.STATUS";

    // SharedPreferences
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Being public, this lets other classes build the same action and broadcast names, for example
     * to register receivers for the results.
     */
    public static String getActionPrefix()
    {
        return "com.evretec.ringtones.Audio266218.PlaylistManager.";
    }
    
    /**
     * Builds an explicit intent for this service's load action; a max age of 0 disables the
     * staleness test in loadPlaylist, which applies only to limits above 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                                         Audio266218_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // always load
        return intent;
    }


    // sends local broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // loads or saves a playlist
    private volatile Playlist.PlaylistLoader loader = null;

    // expands a playlist
    private volatile Playlist.PlaylistExpander expander = null;

    // true once the user has cancelled loading, saving or expanding a playlist
    private volatile boolean cancelled = false;

    // the status of the most recent load, save or expand operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the current playlist
    private static Playlist currentPlaylist = null;

    /**
     * IntentService names its worker thread with the string passed here.
     */
    public Audio266218_PlaylistManager()
    {
        super(className);
    }

    /**
     * The broadcast manager is set up here, before onHandleIntent runs for any intent, because
     * every result is sent through it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // create a local broadcast manager for sending broadcasts
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // Cancels the loader or expander in the process of loading or expanding
    // the playlist unless it's already saving
    @Override
    public void onDestroy()
    {
        // The loader is stopped by setting its state field directly, and the expander through
        // cancel(); each is touched only while still loading, saving, pending or running.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time, so the load, expand and save
     * branches never run at once in one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so isLoading reports the
                // request from its start.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms,
                // which fits in an int before widening to long.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                           (1000 * 60 * 60 * 24));
                Playlist playlist = null;

                // load the playlist from the specified file
                if (null != filename && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    // A null or empty filename never reaches the loader; the error broadcast then
                    // reports ERROR_LOADING and, for an empty name, the empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // if the user cancelled loading, reply with an error
                if (cancelled ||
                    (null != loader && loader.isCancelled()) ||
                    (null != expander && expander.isCancelled())) {
                    // This check follows the load, so a cancel that arrives during loading
                    // discards even a loaded playlist and keeps currentPlaylist unchanged, though
                    // loadPlaylist may already have passed it to AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // if the playlist loaded successfully, send the playlist
                if (null != playlist) {
                    if (null != playlist) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces currentPlaylist, the input for later
                        // EXPAND and SAVE requests.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                              playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    return;
                }

                // no playlist, let the calling activity know
                Intent resultIntent = new Intent();
                // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader reported failure without
                // throwing.
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local, so a setCurrentPlaylist call during
                // expansion cannot change the input.
                final Playlist inputPlaylist = currentPlaylist;
                String filename = null;
                Playlist playlist = null;

                // expand the current playlist
                if (null != inputPlaylist) {
                    String inputPlaylistId = inputPlaylist.id;
                    // A missing resource extra gives id 0, which getStringArray cannot resolve and
                    // answers with Resources.NotFoundException; that unchecked exception is not
                    // caught in this method.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                            0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                          0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the flag set and filename "", no save is tried; with a null
                    // filename this test passes, and savePlaylist then rejects the name and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding =
                        (! "".equals(filename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Resources res = null;
                    String [] files = null;
                    String [] titles = null;
                    String [] descriptions = null;
                    String [] trackTypes = null;
                    
                    // if the user already cancelled
                    if (cancelled) {
                        // A cancel that arrives before expansion begins returns before any
                        // expander exists.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (null != inputPlaylist &&
                               null != (res = getResources())) {
                        // The expander is kept in a field so onStartCommand and onDestroy can
                        // cancel it from the main thread while build() runs here.
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                                         inputPlaylist.name);
                        if (null != expander) {
                            files = res.getStringArray(filesId);
                            titles = res.getStringArray(titlesId);
                            descriptions = res.getStringArray(descriptionsId);
                            trackTypes = res.getStringArray(trackTypesId);
                            // Category, author, description and version are copied from the input,
                            // so the expanded playlist carries them alongside the tracks from the
                            // four arrays.
                            Playlist.PlaylistExpander builder = expander;
                            builder.category = inputPlaylist.category;
                            builder.author = inputPlaylist.author;
                            builder.description = inputPlaylist.description;
                            builder.version = inputPlaylist.version;
                            playlist = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }

                    // if expanding was cancelled, reply with an error and
                    // cancelled status
                    if (null != expander && expander.isCancelled()) {
                        // A cancel during build() wins: any playlist it returned is dropped and
                        // currentPlaylist stays unexpanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                        return;
                    }

                    // the playlist was expanded
                    if (null != playlist) {
                        // EXPANDED is stored and AudioService notified before the broadcast is
                        // sent and before currentPlaylist is replaced.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        // currentPlaylist is done expanding.  Tell the
                        // listeners
                        if (null != playlist) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a SAVE request writes the expanded playlist instead of
                            // the one originally loaded.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // save the expanded playlist if asked to
                        if (saveAfterExpanding) {
                            // Saving runs synchronously on the worker thread, moving the status
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the
                            // next queued intent.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // no expanded playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
                // no playlist to expand
                else {
                    // Reached when no load has succeeded and setCurrentPlaylist was not called;
                    // the error broadcast then has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so a missing playlist or filename still
                // passes through SAVING on its way to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new PlaylistLoader kept in the shared loader field, where cancel
     * logic can reach it. Success gives SAVED and a saved broadcast; a null playlist, a null or
     * empty filename, or an IOException gives ERROR_SAVING and an error broadcast with the
     * filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (null != playlist && null != filename && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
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
     * Receivers find the written filename under EXTRA_FILENAME.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }
    
    /**
     * The status name comes from the field at send time, so callers must call setStatus before
     * this. A null filename or id is omitted, and receivers then read null from getStringExtra.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns null on cancel, failure, staleness or an exception, and sets FRESH only when a
     * playlist is passed to AudioService. The loader is stored in the shared field before loading
     * starts, so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The clock is read before load() runs, so the age counts from the start of
                // loading.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // if loading was cancelled or failed, no playlist
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // check to make sure the playlist isn't too old
                long playlistAgeMillisecs = (currentTimeMillisecs -
                                             loader.timestamp);
                // Example: a limit of 86,400,000 ms and a timestamp 90,000,000 ms before the start
                // gives STALE; a timestamp after the start gives a negative age, also STALE; a
                // limit of 0 or less accepts any age.
                if (maxAgeMillisecs > 0 &&
                    (playlistAgeMillisecs < 0 ||
                     playlistAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // get the loaded playlist and hand it to the AudioService
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since Java rejects catching a
                // subclass after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field serves this instance's broadcasts, and the preference copy serves the static
     * getters used elsewhere.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * commit() writes synchronously, so the stored status is current before the next step runs;
     * this preference file name is specific to this service.
     */
    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs =
            getSharedPreferences("com.evretec.ringtones.Audio266218.PlaylistManager",
                                 MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.evretec.ringtones.Audio266218.PlaylistManager",
                                         MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS,
                                             PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
                
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
                
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving as well, since an
     * expansion can end in a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
                
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
                

    /**
     * Runs on the main thread before queuing, so a CANCEL takes effect while onHandleIntent is
     * busy. The intent is then passed to super and queued, where the CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent &&
            ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never cleared, so any later LOAD or EXPAND handled by this instance
            // reports a cancelled status.
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
