/*
 * Runs playlist jobs on the background worker thread of an IntentService, one queued intent at a
 * time: it loads a playlist file and checks its age, expands the current playlist from
 * string-array resources, and saves a playlist to a file. The playlist being worked on lives in
 * the static currentPlaylist, so a LOAD or a call to setCurrentPlaylist must come before EXPAND or
 * SAVE. Each step records its progress through setStatus, which updates the volatile field and
 * persists it to SharedPreferences, and readStatus lets other components query that value. Results
 * go out as local broadcasts. CANCEL is caught in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after each long step.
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

public class Audio266215_PlaylistManager extends IntentService
{
    /**
     * Root of every action and broadcast string of this service, for example ACTION_LOAD is this
     * value plus "action.LOAD"; getActionPrefix returns it unchanged.
     */
    private static final String NAME_PREFIX = "com.evretec.ringtones.Audio266215.PlaylistManager.";
    private static final String ACTION_PREFIX = (NAME_PREFIX + "action.");
    private static final String BROADCAST_PREFIX = (NAME_PREFIX + "broadcast.");
    /**
     * Extra keys are built from this prefix, not from NAME_PREFIX, so their strings carry no
     * service number; senders and receivers should use these constants rather than literal
     * strings.
     */
    private static final String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.extra.";
    /**
     * Preference file that holds the persisted status under STATUS_KEY; readStatus and saveStatus
     * must both use this name and key, or queries will see UNKNOWN.
     */
    private static final String PREFS_NAME = "com.evretec.ringtones.Audio266215.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    static final String ACTION_LOAD = (ACTION_PREFIX + "LOAD");
    static final String ACTION_EXPAND = (ACTION_PREFIX + "EXPAND");
    static final String ACTION_SAVE = (ACTION_PREFIX + "SAVE");
    static final String ACTION_CANCEL = (ACTION_PREFIX + "CANCEL");

    static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
    static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
    static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
    static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
    static final String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");
    static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
    static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
    static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");

    static final String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
    static final String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    static final String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    static final String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
    static final String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");

    static final String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");

    /**
     * Static, so it is shared by every instance and keeps its value after the service is
     * destroyed, as long as the process lives; EXPAND and SAVE read it, and it is replaced after a
     * successful LOAD or EXPAND or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread; status is also the value that every
     * broadcast reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this
     * instance ends as cancelled, while SAVE does not check it.
     */
    private volatile boolean cancelled;

    public Audio266215_PlaylistManager()
    {
        // IntentService uses this string to name its worker thread.
        super("Audio266215_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it works from any component even while the service is not
     * running, and returns UNKNOWN when nothing has been stored yet; valueOf requires the stored
     * string to be a PlaylistStatus name, which saveStatus ensures by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Returns NAME_PREFIX, the common root of both the action and the broadcast strings, so
     * callers can use it to recognise any intent that belongs to this service.
     */
    public static String getActionPrefix()
    {
        return NAME_PREFIX;
    }

    /**
     * Seeds the playlist that EXPAND and SAVE will use, without going through a LOAD.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Builds an explicit intent for startService; a max age of 0 turns off the staleness test in
     * loadPlaylist, so a loaded playlist counts as fresh whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266215_PlaylistManager.class);
        intent.putExtra(Audio266215_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio266215_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);   // no age limit

        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted value rather than the in-memory field, so they reflect the
     * last setStatus call even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or an EXPAND intent is in progress, or when either one was the last status
     * persisted.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE or an EXPAND intent is in progress, or when either one was the last status
     * persisted.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // All broadcast helpers use this manager; onCreate runs before any intent is delivered, so
        // it is always set when they are called.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // mark a save in progress as cancelled; only loaders still pending or running are marked
        // CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expansion still pending or running on the worker thread is cancelled so that it can
        // stop, after which onHandleIntent reports CANCELLED_EXPANDING.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time, in arrival order; a null intent does
        // nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before validation so that isLoadingOrExpanding is true at
                // once, even for a request that fails immediately.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day (86,400,000 ms); createLoadIntent
                // always sends 0, which means no limit.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);   // one day

                // A null or empty filename fails before any loader is created, and the error
                // broadcast carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null when the playlist is stale, missing, failed or cancelled; in each
                // case loadPlaylist has already set the matching status.
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);

                // Checked after loading, so a cancel that arrives during the load discards the
                // result: currentPlaylist keeps its old value, although loadPlaylist may already
                // have called AudioService.onPlaylistLoaded. A cancelled expander left over from
                // an earlier EXPAND also makes this load count as cancelled.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null)
                    {
                        final Intent bcastIntent = new Intent();

                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so that receivers
                        // calling getCurrentPlaylist get the playlist they were just told about.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                    // when the loader reported failure without throwing.
                    final Intent bcastIntent = new Intent();

                    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // The static field is copied into a local variable so that the rest of the job
                // works on one playlist even if setCurrentPlaylist replaces it meanwhile.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // Each resource ID defaults to 0 when its extra is absent, and all four are
                    // passed to getStringArray, so the caller must supply a valid string-array ID
                    // for each.
                    final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the flag set still
                    // counts as save-after-expanding; savePlaylist then rejects the null name with
                    // ERROR_SAVING after the expansion has succeeded.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded_playlist = null;

                    // Checked before reading any resources, so a cancel received earlier in this
                    // instance skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expand runs so that onStartCommand or
                            // onDestroy can cancel it from the main thread.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (this.expander != null) {
                                final String[] filesArray = resources.getStringArray(playlistFilesResId);
                                final String[] titlesArray = resources.getStringArray(playlistTitlesResId);
                                final String[] descriptionsArray = resources.getStringArray(playlistDescriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(playlistTrackTypesResId);

                                // Copied from the source playlist so the expanded playlist keeps
                                // the same metadata.
                                this.expander.description = playlist.description;
                                this.expander.category = playlist.category;
                                this.expander.version = playlist.version;
                                this.expander.author = playlist.author;
                                expanded_playlist = this.expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel during expand discards the result and currentPlaylist keeps the
                    // source playlist; an expander left over from an earlier intent that was
                    // cancelled also ends up here.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded_playlist != null) {
                        // EXPANDED is persisted before AudioService is notified and before the
                        // broadcast, so anything reacting to either sees the final status.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives expanded_playlist, even though it is called before
                        // currentPlaylist is swapped.
                        AudioService.onPlaylistExpanded(expanded_playlist);

                        if (expanded_playlist != null) {
                            final Intent bcastIntent = new Intent();

                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The swap comes before the broadcast so that receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expanded_playlist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        // The save runs within the same worker call, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, with one more
                        // broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when EXPAND arrives before any LOAD or setCurrentPlaylist; the error
                    // broadcast then carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds when the intent is handled; savePlaylist
                // overwrites this SAVING with ERROR_SAVING if the playlist or the filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, before earlier queued intents
        // finish, which is what lets a cancel reach a load or expansion already running on the
        // worker; other actions go straight to the queue.
        if (intent != null && Audio266215_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy; the cancel intent is still
            // passed to super below.
            stopSelf();
        }

        // The superclass queues the intent for onHandleIntent and supplies the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        // Stored in the field before load runs so that a CANCEL can mark it cancelled partway
        // through.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try {
                // The clock is read before the load starts, so the time the load takes is not
                // added to the playlist's age.
                final long loadingTime = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age equals start time minus the stored timestamp; for example 1,000,000 −
                    // 900,000 gives 100,000 ms, which is fresh under the one-day default.
                    final long netPlaylistAge = loadingTime - loader.timestamp;

                    // A negative age means the timestamp is later than the load time, and it
                    // counts as stale just like an age over the limit; a limit of 0 or less skips
                    // both tests.
                    if (maxAgeMilliseconds > 0 && (netPlaylistAge < 0 || netPlaylistAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; the error is reported as NOT_FOUND rather than as a general
                // loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * All status changes go through this method, so the in-memory value reported in broadcasts and
     * the persisted value read by readStatus stay the same.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, fails with ERROR_SAVING before any loader
        // is built; the filename, if any, is echoed in the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist; onDestroy leaves it alone
        // because the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null) {
            return;
        }

        try {
            // SAVED and its broadcast follow only when save returns normally; an IOException
            // instead leads to ERROR_SAVING.
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each call writes under the given key in the shared preference file, and readStatus later
     * reads the same key.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus issued after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the current status field, so each caller calls setStatus first; the filename and the
     * playlist id are added only when they are not null, so receivers must handle either one being
     * absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        // IntentFilter matching requires every category of the intent to be listed in the filter,
        // so receivers must register their filters with CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
