package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread, so it can reach work already in progress. Each step's
 * status is persisted so other components can read it without binding.
 */
public class Audio266299_PlaylistManager extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread and read from onDestroy and the broadcasts. It is volatile so
     * the main thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and never reset. After a CANCEL, every later LOAD
     * or EXPAND handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // most recently loaded or expanded playlist, shared with other classes through static accessors
    private static Playlist currentPlaylist;

    /**
     * Differs per manager class, so two managers' actions and broadcasts never collide. Receivers
     * can filter on getActionPrefix().
     */
    private final static String ACTION_PREFIX = "com.evretec.ringtones.Audio266299.PlaylistManager.";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // extras share one prefix across all playlist managers
    private final static String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.extra.";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String PREFKEY_STATUS = "STATUS";
    // We store the current status in Shared Preferences because the current status may need to be read by other classes or activities
    private final static String SHARED_PREFERENCE_NAME = "com.evretec.ringtones.Audio266299.PlaylistManager";

    public Audio266299_PlaylistManager() {
        super("Audio266299_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio266299_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Nullable
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age is measured from when loading started, not from
                // when the read finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel or failure the status is left unchanged and null is returned, so the
                // caller still sees LOADING unless it overrides it.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // loading was cancelled or failed
                } else {
                    long age = now - playlistLoader.timestamp;// age of saved playlist in milliseconds
                    // With the default limit of 86,400,000 ms, a file saved 25 hours ago has age
                    // 90,000,000 and is STALE. A saved time in the future gives a negative age,
                    // which is rejected whenever a positive max age is set.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // if max age not specified or not reached
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);// tell AudioService about the new playlist
                    } else {
                        // playlist has expired
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the playlist status stored in shared preferences.
     *
     * @return Current playlist status of the audio.
     */
    static PlaylistStatus readStatus(@NonNull ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been persisted yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFKEY_STATUS)) {
                // get the status String from the shared preferences & convert it to a PlaylistStatus enum
                String defStatusAsString = PlaylistStatus.UNKNOWN.name();
                String statusAsString = sharedPreferences.getString(PREFKEY_STATUS, defStatusAsString);
                // valueOf accepts only an exact constant name and throws IllegalArgumentException
                // otherwise. Renaming a PlaylistStatus constant breaks reading values stored under
                // the old name.
                playlistStatus = PlaylistStatus.valueOf(statusAsString);
            }
        }
        return playlistStatus;
    }

    /**
     * @return Prefix that is common to all the broadcast receiving intent actions of this playlist manager
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @return Current playlist most recently loaded or expanded.
     */
    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so the playlist outlives each service instance and stays available until the process
     * ends or it is replaced.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when given a non-null playlist and a non-empty filename. Any other input, or an
     * IOException, ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(@Nullable Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                // create the playlist loader
                setStatus(PlaylistStatus.SAVING);
                // Stored in the shared field so a CANCEL arriving during the save can reach this
                // loader. onDestroy leaves it alone while SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Use this method to persist the audio's playlist status as well as to record it in memory
     *
     * @param playlistStatus Playlist Status of the audio
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The in-memory field is what broadcastError reads. Call setStatus before broadcastError
        // so the broadcast carries the matching status.
        status = playlistStatus;
        persistStatus(PREFKEY_STATUS, playlistStatus);
    }

    /**
     * Broadcast that the playlist was successfully saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Use this method to record a status in shared preferences, so that other
     * things such as objects belonging to other activities can read the current status from there.
     *
     * @param key    Key in the shared preferences table
     * @param value  Status associated with the key, stored by its name
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, value.name());// save the status
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error occurred regarding loading, expanding or saving the playlist.
     *
     * @param filename           Name of the file associated with the broadcast, omitted if <code>null</code>
     * @param playlistIdentifier Identifier of the playlist associated with the broadcast, omitted if <code>null</code>
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistIdentifier) {
        final Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistIdentifier != null) {
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
        }
        localBroadcastManager.sendBroadcast(playlistIntent);
    }

    /**
     * Utility method for obtaining status EXPANDING or not
     * @param contextWrapper Object from which we can get a context (e.g. an Activity)
     */
    static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
        // These helpers read the persisted value, not the live field. They reflect the last status
        // written, even if the service has since stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method for obtaining status LOADING or EXPANDING
     * @param contextWrapper Object from which we can get a context (e.g. an Activity)
     */
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Utility method for obtaining status SAVING or EXPANDING
     * @param contextWrapper Object from which we can get a context (e.g. an Activity)
     */
    static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not signalled, so a save in progress can finish writing. The
        // expander is signalled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // signal currently executing loader to finish
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // signal currently executing playlist expander to finish
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding is true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The product is computed in int: 86,400,000 fits, but 25 days (2,160,000,000)
                // would overflow before widening to long.
                final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;// 24 hours
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    // file name was not provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // report the result unless loading or expanding was cancelled
                    if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // playlist is loaded
                            if (playlist != null) {
                                final Intent playlistIntent = new Intent();
                                playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // share the loaded playlist via static field
                                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // Set before sending, so receivers that call getCurrentPlaylist on
                                // this broadcast get the new playlist.
                                Audio266299_PlaylistManager.setCurrentPlaylist(playlist);
                                localBroadcastManager.sendBroadcast(playlistIntent);
                            }
                        } else {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or still LOADING if the loader failed without
                            // throwing.
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // playlist either loaded or not, but not used due to something on the Intent service being cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by the last successful LOAD or EXPAND in this
                // process. With none, it ends in ERROR_EXPANDING with no identifiers.
                Playlist playlist = Audio266299_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Captured before expanding so the error broadcasts name the source playlist's
                    // id.
                    final String playlistID = playlist.id;
                    // All four resource IDs must name string arrays. A missing extra leaves 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    int fileResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descripResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A missing (null) filename keeps the
                    // requested flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        // Intent service cut short before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        // We have the playlist object already. Expand it with all resources.
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(fileResourceID);
                                    String[] titles = resources.getStringArray(titlesResourceID);
                                    String[] descriptions = resources.getStringArray(descripResourceID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                                    // The expanded playlist carries over the source playlist's
                                    // description, category, version and author.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.version = playlist.version;
                                    playlistExpander.author = playlist.author;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancel that arrives during expansion wins
                    // even if expand returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // the user cancelled in the middle of expanding the playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // playlist successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // playlist is expanded
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // share the expanded playlist via static field
                            Audio266299_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(playlistIntent);
                        }

                        // save the playlist if requested
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers see EXPANDED first,
                            // then SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before the current playlist is read, so isSavingOrExpanding
                // is true for the whole request.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio266299_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is already handled by onStartCommand() which is called before this
            } else {
                // UNIDENTIFIED ACTION, IGNORE
            }
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startID) {
        if (intent != null) {
            // Tell loading & expanding threads (if any are running) to cancel
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be inside onHandleIntent. The volatile
            // fields let a running load or expansion see the cancellation.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, still goes to super so it is queued and its start id
        // tracked. The queued CANCEL then reaches onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startID);
    }

}
