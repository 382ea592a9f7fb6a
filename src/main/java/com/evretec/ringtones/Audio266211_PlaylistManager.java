/*
 * Runs playlist work as a queued background service. LOAD reads and decodes a playlist file, with
 * an optional age limit. EXPAND builds a new playlist from the current one plus tracks taken from
 * string-array resources. SAVE writes the current playlist to a file. Intents are handled one at a
 * time on the IntentService worker thread, while a CANCEL intent takes effect at once in
 * onStartCommand. The current playlist lives in a static field that LOAD and EXPAND fill and
 * EXPAND and SAVE read, and every step records a PlaylistStatus in memory and in shared
 * preferences and reports its result as a local broadcast.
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

public class Audio266211_PlaylistManager extends IntentService {

    // *** status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // *** preferences
    private static final String PREFS_NAME = "com.evretec.ringtones.Audio266211.PlaylistManager";
    /**
     * Both readStatus and saveStatus use this key in the PREFS_NAME file, so the last status
     * outlives this instance and can be read by the static queries without a reference to the
     * service.
     */
    private static final String PREF_STATUS = "STATUS";

    // *** broadcast
    private LocalBroadcastManager broadcastManager;

    // *** cancellation
    private volatile boolean cancelled;

    // *** loader & expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and expander fields are volatile because onStartCommand and onDestroy run on the
     * main thread and cancel them while onHandleIntent uses them on the worker thread. A new
     * loader is made for each load or save and a new expander for each expand, and the old one
     * stays referenced afterwards.
     */
    private volatile Playlist.PlaylistExpander expander;

    // this holds the playlist loaded by PlaylistManager
    private static Playlist loadedPlaylist;

    /**
     * The name given to the superclass names the worker thread; IntentService passes queued
     * intents to onHandleIntent one at a time, in arrival order.
     */
    public Audio266211_PlaylistManager() { super("Audio266211_PlaylistManager"); }

    // ************************************************************************

    // ***
    // *** INTENT
    // ***

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent aimed at this service class with the LOAD action, so it can be
        // passed straight to startService.
        Intent intent = new Intent(Actions.ACTION_LOAD, null, context, Audio266211_PlaylistManager.class);
        intent.putExtra(Extras.EXTRA_FILENAME, filename);
        // A max age of 0 turns the freshness check off, because loadPlaylist only compares
        // positive limits; without this extra onHandleIntent would apply its 24-hour default.
        intent.putExtra(Extras.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finishes, is not cancelled or failed, and passes the
     * age check; it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed loader
     * returns null and leaves the status the caller set, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus newStatus = null;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // +++ load data
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) return null;
            // +++ verify freshness
            long age = now - loader.timestamp;
            // The age is measured from the time taken just before the load. Example: a file
            // stamped 2 hours ago with a 1-hour limit gives 7,200,000 > 3,600,000, so STALE and
            // null. A stamp later than now gives a negative age and is also stale, and a limit of
            // 0 or less skips the check.
            if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) { setStatus(PlaylistStatus.STALE); return null; }
            // +++ decode data
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent stores it and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first, so a
            // missing file reports NOT_FOUND instead of ERROR_LOADING.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // +++ set status and return
        setStatus(newStatus);
        // The catch paths never assign playlist, so every failure returns null after its status is
        // stored.
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The stored text always comes from
     * name() in saveStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * This prefix keeps the action and broadcast strings of this manager class apart from any
     * other.
     */
    public static String getActionPrefix() { return "com.evretec.ringtones.Audio266211.PlaylistManager."; }

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    // +++

    private interface Actions {
        /**
         * Interface fields are implicitly public static final; each value is built once from the
         * prefix when the interface is first used.
         */
        final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
        final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
        final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
        final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    }

    private interface Broadcasts {
        final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    }

    /**
     * The extra keys are plain literals without the class prefix, so senders and receivers must
     * use exactly these strings.
     */
    public interface Extras {
        final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
        final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
        final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
        final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
        final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
        final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    }

    // ************************************************************************

    // ***
    // *** PLAYLIST
    // ***

    private void savePlaylist(Playlist playlist, String filename) {
        // +++ verify playlist and filename
        if (playlist == null || filename == null || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
        // Invalid input gets ERROR_SAVING before broadcastError so that the broadcast carries that
        // status. Otherwise SAVING is set, and a save loader replaces any earlier loader.
        setStatus(PlaylistStatus.SAVING);
        // +++ setup loader for saving
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            // +++ save playlist
            loader.save(this, filename);
            // +++ set status and broadcast
            setStatus(PlaylistStatus.SAVED);
            // A successful save goes out as a SAVED broadcast carrying the filename; a failure
            // goes out below as an ERROR broadcast with ERROR_SAVING.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // ************************************************************************

    // ***
    // *** STATUS
    // ***

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds onDestroy and the broadcasts, while the stored copy feeds the static
        // queries, so both must always change together.
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    // ************************************************************************

    // ***
    // *** BROADCAST
    // ***

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcasts.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcasts.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so each caller sets the failure status first; the
        // filename and playlist id are added only when they are given.
        broadcastIntent.putExtra(Extras.EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
        if (playlistID != null) broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // ************************************************************************

    // ***
    // *** PREFERENCES
    // ***

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the next step of the
        // handler runs.
        editor.commit();
    }

    // ************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast manager is ready for
        // every handler.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // +++ cancel any load or expand operation
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, the loader is left alone so that a save in progress is not marked
            // cancelled; a pending or running expander is cancelled in every state.
            if (loader != null) if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) if (expander.isPending() || expander.isRunning()) expander.cancel();
        // +++
        super.onDestroy();
    }

    /**
     * The status queries below read the stored value rather than the field, so they work from any
     * context, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * loadedPlaylist is static, so it is shared by all instances and remains after the service
     * stops, as long as the process lives. LOAD and EXPAND set it; EXPAND and SAVE read it.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    // ***
    // *** onHandleIntent
    // ***

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // +++ LOAD
        if (Actions.ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a missing name moves from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
            // Without the extra, the limit is 24 hours: 24 × 60 × 60,000 = 86,400,000 ms.
            long maxAgeMillisecs = intent.getLongExtra(Extras.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60000L);
            if (filename == null || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return; }
            // After the load, any cancellation wins, even if a playlist was decoded. That means
            // the flag from onStartCommand, a cancelled loader or a cancelled expander left from
            // an earlier EXPAND, and it ends as CANCELLED_LOADING with an error broadcast.
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // +++ confirm cancellation
            if (cancelled || loader != null && loader.isCancelled() ||  expander != null && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); return; }
            // +++ broadcast
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcasts.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast goes out, so a receiver calling
                    // getLoadedPlaylist sees the new one.
                    setLoadedPlaylist(loadedPlaylist);
                    broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Broadcasts.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; a
                // failed or cancelled loader leaves it at LOADING.
                broadcastIntent.putExtra(Extras.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }
        // +++ EXPAND
        if (Actions.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // +++ determine base playlist
            final Playlist basePlaylist = getLoadedPlaylist();
            // EXPAND needs an earlier LOAD or EXPAND to have filled loadedPlaylist; otherwise it
            // stops with ERROR_EXPANDING and no filename or id.
            if (basePlaylist == null) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
            // The base id is kept so the cancel and error broadcasts below can name the playlist
            // being expanded.
            final String basePlaylistID = basePlaylist.id;
            // +++ extract expanding parameters
            final int fileNamesResID = intent.getIntExtra(Extras.EXTRA_FILES_RES_ID, 0);
            // Each of the four resource ids falls back to 0 when its extra is missing.
            final int trackTitleResID = intent.getIntExtra(Extras.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(Extras.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(Extras.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename does not, and savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Extras.EXTRA_SAVE_AFTER_EXPANDING, false);
            // +++ expand playlist
            Playlist expandedPlaylist = null;
            Resources rsrc = null;
            // The expander is assigned to the field inside this condition, so a CANCEL arriving
            // during addTracks or build reaches it. The id and name of the base playlist go into
            // its constructor.
            if (cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, basePlaylist.id); expandedPlaylist = null; return; }
            else if (basePlaylist == null || (rsrc = getResources()) == null || (expander = new Playlist.PlaylistExpander(basePlaylist.id,  basePlaylist.name )) == null) expandedPlaylist = null;
            else {
                final String[] fileNames = rsrc.getStringArray(fileNamesResID);
                final String[] titles = rsrc.getStringArray(trackTitleResID);
                final String[] descriptions = rsrc.getStringArray(descriptionsResID);
                final String[] trackTypes = rsrc.getStringArray(trackTypesResID);
                // The author, category, description and artwork are copied from the base, so the
                // expanded playlist keeps the base metadata along with its id and name.
                expander.author = basePlaylist.author;
                expander.category = basePlaylist.category;
                expander.description = basePlaylist.description;
                expander.artwork = basePlaylist.artwork;
                // Tracks come from four parallel string arrays, whose resources are read in the
                // same order as the ids.
                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
            }
            // +++ confirm cancellation
            if (expander != null && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, basePlaylistID); return; }
            // +++ broadcast
            if (expandedPlaylist != null) {
                // Reached only when the expansion produced a playlist and the expander was not
                // cancelled. AudioService is handed the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcasts.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the base one, so a later SAVE or EXPAND works
                    // on the result.
                    setLoadedPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then SAVED or ERROR.
                if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            } else {
                // A null result, from a missing base or resources, leads to ERROR_EXPANDING and an
                // error broadcast with the base id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistID);
            }
            return;
        }
        // +++ SAVE
        if (Actions.ACTION_SAVE.equals(action)) {
            // SAVE writes whatever loadedPlaylist holds to the filename extra; savePlaylist
            // reports a missing playlist or name as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(Extras.EXTRA_FILENAME));
            return;
        }
        // +++ CANCEL
        if (Actions.ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when each intent is delivered, before it joins
        // the worker queue, so a CANCEL can act on work still in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag again, so later LOAD and EXPAND intents
                // handled by this instance also end as cancelled.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // The cancel intent is still passed to super.onStartCommand below and queued, and
                // onHandleIntent only returns for it.
                stopSelf();
            }
        }
        // +++ handle intent
        return super.onStartCommand(intent, flags, startId);
    }
}
