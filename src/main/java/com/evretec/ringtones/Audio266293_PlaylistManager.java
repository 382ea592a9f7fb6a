/*
 * Runs playlist work on the IntentService worker thread: ACTION_LOAD reads a playlist file,
 * ACTION_EXPAND builds a fuller playlist from four string-array resources, and ACTION_SAVE writes
 * the held playlist to a file. Results go out as local broadcasts. A loaded or expanded playlist
 * is also handed to AudioService and kept in the static currentPlaylist, which expand and save
 * then read, so a load or setCurrentPlaylist must come first. Each action records a PlaylistStatus
 * both in a field and in private preferences, so the static getStatus helpers can report progress
 * from any context. ACTION_CANCEL is acted on in onStartCommand on the calling thread, before
 * queued work sees it.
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

/**
 *
 *  Create an IntentService to load or expand a Playlist object in a separate thread so that the activity isn't blocked.
 *
 *  If a playlist was loaded or expanded successfully, we initialize the AudioService playlist and send a broadcast event for
 *  an activity to display the UI using the playlist.
 */
public class Audio266293_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of this service in the process, so it outlives one service run. It
     * is written on a successful load or expand and by setCurrentPlaylist, and it is the input of
     * expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set. broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS, and onDestroy reads it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save; volatile because the cancel path on the main thread
     * changes its state while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the current expand, reached from another thread by the cancel path and
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate and used by every broadcast, so the events stay within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio266293_PlaylistManager()
    {
        super("Audio266293_PlaylistManager");

        // The persisted status is left as it is until the first setStatus call, so getStatus keeps
        // returning the value stored by an earlier run until then.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds the explicit ACTION_LOAD intent. Its max age of 0 turns the freshness check in
     * loadPlaylist off, whereas an intent without the extra gets MAX_AGE_MS_DEFAULT.
     */
    static Intent makeLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent(Constants.ACTION_LOAD, null, context, Audio266293_PlaylistManager.class);
        intent.putExtra(Constants.EXTRA_FILENAME, filename);
        intent.putExtra(Constants.EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. Null comes from a cancelled or failed load (status
     * stays as the caller set it), a stale file (STALE), a missing file (NOT_FOUND) or another
     * IOException (ERROR_LOADING); only a fresh result goes to AudioService.onPlaylistLoaded.
     * playlistFile is replaced first so that a cancel arriving during load reaches this loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist playlist = null;
        if ((playlistFile = new Playlist.PlaylistLoader()) != null)
        {
            boolean performLoadPlaylist = true;
            try
            {
                // The clock is read before loading, so age is measured from the start of the load
                // and not from when it finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    performLoadPlaylist = false;
                else
                {
                    long age = (now - playlistFile.timestamp);
                    // A max age of 0 or less disables the check, and a timestamp in the future
                    // (negative age) counts as stale. With the default 86,400,000 ms, a file
                    // stamped 90,000,000 ms before now has age 90,000,000, which is above the
                    // limit, so it is STALE and null is returned; a file stamped 3,600,000 ms ago
                    // is accepted.
                    if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs))
                    {
                        performLoadPlaylist = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                if (performLoadPlaylist)
                {
                    // FRESH is set only after getPlaylist returns, so an IOException thrown here
                    // ends as ERROR_LOADING instead.
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one for a missing file to yield NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a context can ask without
     * reaching the service. The preferences name is PREFIX without its trailing dot,
     * "com.evretec.ringtones.Audio266293.PlaylistManager", so each manager keeps its own status.
     * Returns UNKNOWN until something is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(Constants.STATUS_STRING))
                status = PlaylistStatus.valueOf(prefs.getString(Constants.STATUS_STRING, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Constants is private, so outside code can form this manager's action and broadcast names
     * from this prefix, such as getPrefix() + "broadcast.PLAYLIST_LOADED".
     */
    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Lets callers seed the playlist that a later ACTION_EXPAND or ACTION_SAVE will use, without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a new PlaylistLoader. Success reports SAVED with
     * BROADCAST_PLAYLIST_SAVED; an IOException reports ERROR_SAVING with an error broadcast. A
     * null playlist, a null filename or an empty filename fails at once without touching any file.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is set before the loader is replaced, so onDestroy, which skips cancelling
            // while the status is SAVING, leaves this write alone.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first and then commits the preference synchronously, so getStatus from any
     * context already sees the new value by the time a following broadcast arrives.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus(Constants.STATUS_STRING, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        // Same preferences file and key that getStatus reads. commit blocks until the value is
        // written; callers reach this from the worker thread.
        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers must set the failure status
     * before calling. filename and playlistId are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Constants.EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These status checks read the persisted value on each call rather than the live field, so
     * they work from any component with a ContextWrapper and still report a status left behind
     * after the service stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent reaches onHandleIntent, and every broadcast path depends on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is cancelled unless the status is SAVING, so destroying the
        // service does not cut off a save in progress. An active expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && playlistFile != null)
        {
            if (playlistFile.isPending() || playlistFile.isRunning())
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            // Dispatches on the action string; an intent with another action does nothing.
            // ACTION_CANCEL reaches this point only after onStartCommand has already acted on it.
            final String action  = intent.getAction();
            if (Constants.ACTION_LOAD.equals(action)) // load a playlist file into memory
            {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                // The default applies only when the extra is absent; makeLoadIntent always
                // supplies 0.
                final long maxAgeMs = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MS, Constants.MAX_AGE_MS_DEFAULT);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation wins over the result. A cancel flag, a cancelled loader or a
                    // cancelled expander turns the outcome into CANCELLED_LOADING even if a
                    // playlist was returned.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // A null playlist without cancellation sends PLAYLIST_NOT_LOADED. Its
                        // EXTRA_STATUS tells STALE, NOT_FOUND and ERROR_LOADING apart, or reads
                        // LOADING when the loader failed without throwing.
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(Constants.BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(Constants.EXTRA_STATUS, status.name());
                        failedIntent.putExtra(Constants.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failedIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(Constants.BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for later expand and save
                            // actions. currentPlaylist is set before its id is read into the
                            // broadcast.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(Constants.EXTRA_FILENAME, filename);
                            loadIntent.putExtra(Constants.EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
            }
            else if (Constants.ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored at once, so isExpanding and the combined checks report it
                // while resources are read.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist held from an earlier load, expand or
                // setCurrentPlaylist. With none held, it ends as ERROR_EXPANDING with no id in the
                // broadcast.
                Playlist expandPlaylist = currentPlaylist;
                String currPlaylistId = null;
                int resFilesId = 0;
                int resTitlesId = 0;
                int resDescsId = 0;
                int resTrackTypesId = 0;
                String filename = null;
                boolean saveAfter = false;
                if (expandPlaylist != null)
                {
                    currPlaylistId = expandPlaylist.id;
                    resFilesId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
                    resTitlesId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
                    resDescsId = intent.getIntExtra(Constants.EXTRA_DESCS_RES_ID, 0);
                    resTrackTypesId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than the empty string.
                    // A missing filename with the flag set still tries to save, and savePlaylist
                    // then reports ERROR_SAVING.
                    saveAfter = !"".equals(filename) && intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER, false);

                    final Playlist playlist;
                    // A cancel that arrived before this intent ran stops here with
                    // CANCELLED_EXPANDING and returns before any resource is read.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        return;
                    }
                    else if (expandPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so a cancel from the main
                            // thread or from onDestroy can stop it.
                            expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
                            if (expander != null)
                            {
                                // The four arrays come from the resource ids in the extras and go
                                // to expand in the order files, titles, descriptions, track types.
                                final String[] expandFiles = resources.getStringArray(resFilesId);
                                final String[] expandTitles = resources.getStringArray(resTitlesId);
                                final String[] expandDescs = resources.getStringArray(resDescsId);
                                final String[] expandTypes = resources.getStringArray(resTrackTypesId);

                                // Carries the held playlist's description, version, category
                                // and author over to the expander before it builds.
                                expander.description = expandPlaylist.description;
                                expander.version = expandPlaylist.version;
                                expander.category = expandPlaylist.category;
                                expander.author = expandPlaylist.author;

                                playlist = expander.expand(expandFiles, expandTitles,
                                        expandDescs, expandTypes).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;

                    // Checked before the result, so a cancel during expand yields
                    // CANCELLED_EXPANDING even if build produced a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // On success the playlist goes to AudioService, replaces currentPlaylist
                        // and is announced. With saveAfter set, the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING, so the persisted status no longer reads
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(Constants.BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandIntent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        if (saveAfter) // save this playlist on completion
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Constants.ACTION_SAVE.equals(action)) // save a (probably expanded) playlist object in memory to a file
            {
                // Saves whatever currentPlaylist holds at this moment; with nothing held,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (Constants.ACTION_CANCEL.equals(action))
            {
                // no-op -- all cases handled in onStartCommand()
                ;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread as each intent is delivered, ahead of the queue. A cancel
        // therefore takes effect while an earlier intent is still being handled on the worker
        // thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Constants.ACTION_CANCEL.equals(action))
            {
                // The flag is set before stopSelf so that work still running sees it. stopSelf
                // leads to onDestroy, which also cancels any active loader or expander.
                cancelled = true;

                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the playlist load
                }
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on to be queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions, broadcasts and the preferences name all derive from this prefix, which keeps this
     * manager's traffic and stored status apart from other managers.
     */
    private static final String PREFIX = "com.evretec.ringtones.Audio266293.PlaylistManager.";

    // extras use a prefix shared by all playlist managers
    private static final String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.";


    /**
     * Actions and broadcasts carry this manager's PREFIX, so a receiver registered for one manager
     * does not get another manager's events. The extra keys use EXTRA_PREFIX and read the same in
     * every manager.
     */
    private static final class Constants
    {
        // intent filter actions
        static final String ACTION_LOAD         = PREFIX + "action.LOAD";
        static final String ACTION_EXPAND       = PREFIX + "action.EXPAND";
        static final String ACTION_SAVE         = PREFIX + "action.SAVE";
        static final String ACTION_CANCEL       = PREFIX + "action.CANCEL";

        // broadcast actions
        static final String BROADCAST_PLAYLIST_LOADED           = PREFIX + "broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED       = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_EXPANDED         = PREFIX + "broadcast.PLAYLIST_EXPANDED";
        static final String BROADCAST_PLAYLIST_SAVED            = PREFIX + "broadcast.PLAYLIST_SAVED";
        static final String BROADCAST_ERROR                     = PREFIX + "broadcast.ERROR";

        // extras in intents
        static final String EXTRA_FILENAME                      = EXTRA_PREFIX + "extra.FILENAME"; // filename of playlist to load, or to save as
        static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        static final String EXTRA_MAX_AGE_MS                    = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        static final String EXTRA_FILES_RES_ID                  = EXTRA_PREFIX + "extra.FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        static final String EXTRA_DESCS_RES_ID                  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        static final String EXTRA_SAVE_AFTER                    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        static final String EXTRA_STATUS                        = EXTRA_PREFIX + "extra.STATUS";

        /**
         * Key of the status inside the preferences file. The value is a PlaylistStatus name, which
         * getStatus turns back into a constant with valueOf.
         */
        static final String STATUS_STRING = "STATUS";

        static final long MAX_AGE_MS_DEFAULT              = 86400000L; // 1 day
    }
}
