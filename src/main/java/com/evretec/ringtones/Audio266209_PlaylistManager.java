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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, mirrors
 * each status change into private preferences and reports results as local broadcasts. CANCEL is
 * acted on in onStartCommand, on the main thread, so it is not queued behind the work it cancels.
 */
public class Audio266209_PlaylistManager extends IntentService {
    public Audio266209_PlaylistManager() {
        super("Audio266209_PlaylistManager");
    }

    /**
     * Creates a Load action Intent, containing the Playlist filename and Max Age (set to 0).
     * @param context : A Context
     * @param filename : Filename to attempt to load.
     * @return The Load action Intent (not sent).
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns the staleness check off, while an intent built without this extra
        // gets the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266209_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /** Loads a Playlist from a file and updates the Status.
     * @param filename : The filename to attempt to load.
     * @param maxAgeMillisecs : Maximum allowable age of the Playlist in milliseconds, or 0 for
     *     no limit.
     * @return Playlist : Loaded Playlist, or {@code null} if loading failed, was interrupted or
     *     the Playlist is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist       playlist = null;
        if (loader != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or stopped while loading. Don't do anything else.
                    return playlist;
                }

                // Example: now 10,000 and timestamp 4,000 give an age of 6,000 ms, which is STALE
                // under a limit of 5,000.
                long age = now - loader.timestamp;

                // A limit of 0 or less accepts any age. A negative age means the stored timestamp
                // is later than now, and it is treated as STALE too.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // The Playlist is built only after it passes the age check, so a stale one is
                    // never returned.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass of IOException and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /** Returns the cached Playlist Manager Status.
     * @param contextWrapper : A ContextWrapper instance providing access to the Preferences file
     *     which contains the Status.
     * @return PlaylistManager Status, or {@code PlaylistStatus.UNKNOWN} if it has not yet been set.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences;
        PlaylistStatus    status = PlaylistStatus.UNKNOWN;

        sharedPreferences = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);

        if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // saveStatus stores only name() values, so anything written by this class parses.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /** Returns the prefix String prepended to the PlaylistManager actions.
     * @return A String.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Saves the currently expanded or loaded Playlist.
     * @param playlist : The Playlist to save.
     * @param filename : The filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null Playlist or a null or empty filename skips saving and ends as ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();

                // Fall through
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        sendErrorBroadcast(filename, null);
    }

    /** Saves the current PlaylistManager Status both in the Preferences and in
     * the {@code status} field.
     * @param status : the PlaylistManager's current Status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because sendErrorBroadcast and the NOT_LOADED broadcast read it,
        // so setStatus must run before either is sent.
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    /** Sends a Saved Broadcast.
     * @param filename : The filename of the saved Playlist.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /** Saves the current PlaylistManager Status in the Preferences.
     * @param key : Preferences key.
     * @param status : The current Status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences;

        sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor;

            editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is current before the next
                // step or broadcast runs.
                editor.commit();
            }
        }
    }

    /** Sends an Error Broadcast which includes the PlaylistManager status.
     * @param filename : If the status refers to a file, its filename. {@code null} is allowed
     *     and means that the status is not related to a file.
     * @param playlistId : The Id of the current Playlist, or {@code null}.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Returns {@code true} if the PlaylistManager's current status is EXPANDING.
     * @param contextWrapper : A ContextWrapper instance which has access to the Preferences
     *      holding the PlaylistManager status.
     * @return {@code true} or {@code false}.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the stored status, not the field, so they work from any
        // ContextWrapper without an instance. Nothing clears the stored value, so it keeps the
        // last status written.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /** Returns {@code true} if the PlaylistManager's current status is LOADING or EXPANDING.
     * @param contextWrapper : A ContextWrapper instance which has access to the Preferences
     *      holding the PlaylistManager status.
     * @return {@code true} or {@code false}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /** Returns {@code true} if the PlaylistManager's current status is SAVING or EXPANDING.
     * @param contextWrapper : A ContextWrapper instance which has access to the Preferences
     *      holding the PlaylistManager status.
     * @return {@code true} or {@code false}.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every send goes through broadcaster. onCreate runs before any intent is delivered, so it
        // is set by the time a send happens.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished loading or expanding; a running save is left alone.
        if (status != PlaylistStatus.SAVING) {
            // A loader that has already finished keeps its state.
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is MAX_AGE_MILLISECS_DEFAULT, one day.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                MAX_AGE_MILLISECS_DEFAULT);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);

                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // This is checked after the load because onStartCommand can set these flags on the
            // main thread while the load runs. cancelled is never reset here, so once set it also
            // ends later loads and expands on this instance.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);

                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast so receivers calling getCurrentPlaylist see the
                    // loaded Playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries why nothing was loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist        = getCurrentPlaylist();
            Playlist newPlaylist     = null;
            String   playlistId      = null;
            int      fileResId       = 0;
            int      titleResId      = 0;
            int      descriptionResId = 0;
            int      trackTypeResId  = 0;
            boolean  savePlaylist = false;
            String   filename = null;

            if (playlist != null) {
                playlistId = playlist.id;

                // We get the file(s), title(s), description(s), and track type(s).
                fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it, and the save
                // ends as ERROR_SAVING.
                savePlaylist = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);

                return;
            }

            // See if we were cancelled before we get a new expander.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                newPlaylist = null;
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        // Each of the four extras must name a string-array resource. A missing
                        // extra stays 0, which is not a valid resource id, and getStringArray
                        // throws Resources.NotFoundException.
                        String files[] = resources.getStringArray(fileResId);
                        String titles[] = resources.getStringArray(titleResId);
                        String descriptions[] = resources.getStringArray(descriptionResId);
                        String trackTypes[] = resources.getStringArray(trackTypeResId);

                        // Copy the remaining properties of the current Playlist to the expander.
                        expander.version = playlist.version;
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;

                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if ((expander != null) && expander.isCancelled()) {
                // We have been cancelled while expanding. Don't do anything else.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
            else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Receives the newly expanded Playlist.
                AudioService.onPlaylistExpanded(newPlaylist);

                // We need to fire an EXPANDED BROADCAST.
                if (newPlaylist != null) {
                    Intent broadcastIntent;

                    broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast so receivers reading getCurrentPlaylist get
                    // the expanded Playlist.
                    currentPlaylist = newPlaylist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // Runs after the EXPANDED broadcast, so the stored status moves on from EXPANDED
                // to SAVED or ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // Set before any validation so that onDestroy leaves the loader alone. A null current
            // Playlist ends as ERROR_SAVING, with the filename included.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(getCurrentPlaylist(), filename);

            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Written on the main thread and read by the worker thread, which is why the field is
            // volatile.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which also cancels any expander that is still started
            // or running.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, so it reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private volatile boolean cancelled;

    /**
     * PREFS and ACTION_PREFIX include this class's number, so status and actions are kept apart
     * per class. The EXTRA keys below do not include it.
     */
    private static final String PREFS                 = "com.evretec.ringtones.Audio266209.PlaylistManager";

    private static final String ACTION_PREFIX         = "com.evretec.ringtones.Audio266209.PlaylistManager.";

    public  static final String ACTION_LOAD            = ACTION_PREFIX + "action.LOAD";
    public  static final String ACTION_EXPAND          = ACTION_PREFIX + "action.EXPAND";
    public  static final String ACTION_SAVE            = ACTION_PREFIX + "action.SAVE";
    public  static final String ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX      = ACTION_PREFIX + "broadcast.";
    public  static final String BROADCAST_ERROR       = BROADCAST_PREFIX + "ERROR";
    public  static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public  static final String EXTRA_FILENAME        = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    public  static final String EXTRA_FILES_RES_ID    = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID   = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String EXTRA_PLAYLIST_ID     = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    public  static final String EXTRA_STATUS          = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    public  static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS           = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Reassigned by each load and each save. Cancel and onDestroy act on whichever loader was
     * assigned last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is only the instance's copy. Other components read the stored copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance in the process and outlives a stopped service. It
     * is written by the worker thread and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, or 24 hours.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 1000L * 60 * 60 * 24;
}
