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
 * A basic playlist manager for managing operations on a playlist, such as loading, saving, and
 * expanding it.
 * 
 */
public class Audio266278_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts are built from this per-class prefix, so each manager class answers
     * only its own actions. The extra keys below share one prefix across both classes instead.
     */
    private static final String PACKAGE_NAME_PREFIX =
            "com.evretec.ringtones.Audio266278.PlaylistManager.";
    
    /**
     * Action: Load a saved playlist from the file named in {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD = PACKAGE_NAME_PREFIX + "action.LOAD";
    
    /**
     * Action: Expand the current Playlist with detailed information about each playable
     * audio file based on the string arrays of <br>
     * - file names<br>
     * - file titles<br>
     * - file descriptions<br>
     * - file track types<br>
     * whose resource ids are passed as extras.
     */
    static final String ACTION_EXPAND = PACKAGE_NAME_PREFIX + "action.EXPAND";
    
    /**
     * Action: Save the current Playlist to the file named in {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = PACKAGE_NAME_PREFIX + "action.SAVE";
    
    /**
     * Action: Cancel a running load or expansion and stop the service.
     */
    private static final String ACTION_CANCEL = PACKAGE_NAME_PREFIX + "action.CANCEL";
    
    /**
     * This key is read from load and save requests. It is echoed back in loaded, not-loaded, saved
     * and error broadcasts.
     */
    static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    
    /**
     * Put this extra as a long, as createLoadIntent does with 0l. A value of 0 or less skips the
     * age check, and when the extra is absent a one-day limit applies.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** Resource ids of the string arrays used for expanding the playlist. */
    static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Like the files id, a missing id reads as 0. All four arrays are fetched with getStringArray,
     * so every expand request needs all four ids.
     */
    static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Should the expanded playlist be saved to disk after being expanded?
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * This is assigned in onCreate, before any intent arrives. Every broadcast goes through it, so
     * only receivers in this process get them.
     */
    private LocalBroadcastManager broadcaster;
    
    private static final String BROADCAST_PREFIX =
            PACKAGE_NAME_PREFIX + "broadcast.";
    
    /**
     * Broadcast the fact that a playlist was saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Broadcast the fact that a playlist was not loaded, e.g. because it was stale or not found.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast the fact that a playlist was loaded and is now the current playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    /**
     * Broadcast the fact that a playlist was expanded and is now the current playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * Broadcast the fact that a playlist could not be saved, loaded, or expanded, or that the
     * operation was cancelled.
     */
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    
    /**
     * Key of the status extra in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    
    /**
     * Carried by loaded and expanded broadcasts, and by error broadcasts when a playlist was
     * involved.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    
    /** Loader used for both loading and saving operations. */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Replaced on every expansion. It is kept as a field so that onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * The playlist last loaded or expanded.
     */
    private static Playlist currentPlaylist;
    
    /** Set once a cancel action has arrived. */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The per-class file name keeps the stored statuses of the two manager classes apart.
     */
    private static final String SHARED_PREFERENCES_ID = "com.evretec.ringtones.Audio266278.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    public Audio266278_PlaylistManager()
    {
        // Names the worker thread on which onHandleIntent handles one intent at a time.
        super("Audio266278_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     * @param filename - the full filename we are hoping to load as a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this class, and 0l turns off the age check in
        // loadPlaylist.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio266278_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }
    
    /**
     * Loads the playlist from the given file synchronously.
     * 
     * Set <code>maxAgeMillis</code> to 0 to load any version of the Playlist past or present.
     * 
     * @return the loaded {@link Playlist}, or null if there was no playlist loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The loader is stored in the field before opening, so a cancel arriving in onStartCommand
        // can mark it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlistInstance = null;
        if (loader != null)
        {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed open returns null without changing the status, and
                // onHandleIntent then reports it.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // With the default limit of 86,400,000 ms, a file saved 90,000,000 ms ago has
                    // an age above the limit and is treated as STALE.
                    long age = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) // a negative age means the saved time lies in the future
                    {
                        setStatus(PlaylistStatus.STALE); // don't actually load, update status, return null
                    } else
                    {
                        playlistInstance = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlistInstance);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay above the IOException one, since FileNotFoundException is a
                // subclass and Java rejects the other order.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlistInstance;
    }
    
    /**
     * Reads the status stored in shared preferences.
     * 
     * @return the current {@link PlaylistStatus}.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
        {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant. Renaming PlaylistStatus constants therefore breaks reading values stored
            // earlier.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Only actions and broadcasts start with this prefix, not extra keys.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME_PREFIX;
    }
    
    /**
     * @param playlistInstance
     */
    static void setCurrentPlaylist(Playlist playlistInstance) {
        // The field is static, so the playlist outlives this service instance and is shared with
        // every caller of getCurrentPlaylist.
        currentPlaylist = playlistInstance;
    }
    
    /**
     * Save a playlist synchronously.
     * 
     * @param playlistInstance - the playlist instance we're intending to save to a file
     * @param filename - the filename where we will store this {@link Playlist}
     */
    private void savePlaylist(Playlist playlistInstance, String filename) {
        // A null playlist, null filename or empty filename falls through to ERROR_SAVING without
        // touching the loader.
        if (playlistInstance != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load, so onDestroy and a cancel then see the saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlistInstance);
            if (loader == null) {
                return;
            }
            try { 
                // the save call declares no IOException; this keeps the catch below valid
                if (false) {
                    throw (IOException) null;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Reached on missing arguments or on an IOException from saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Store the value persistently in Android SharedPreferences.
     * 
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance. The stored copy serves readStatus callers, including
        // after the service has stopped.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    
    /** Broadcast a message indicating successful save operation. */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * Stores the status under the given key in shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes before returning, so the status is stored when setStatus returns.
                // setStatus is called only from onHandleIntent paths, which run on the worker
                // thread.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus stored last, so callers set the error status
        // first.
        broadcast.putExtra(Audio266278_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist last loaded or expanded; does not load anything itself.
     * 
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Is the status of the manager set to EXPANDING?
     * @param contextWrapper
     * @return true if EXPANDING, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the stored value, which keeps the last status written even after the
        // service has stopped.
        return (Audio266278_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Is the status of the manager set to LOADING or EXPANDING?
     * @param contextWrapper
     * @return true if LOADING or EXPANDING, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio266278_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Is the status of the manager set to SAVING or EXPANDING?
     * @param contextWrapper
     * @return true if SAVING or EXPANDING, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio266278_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because every handler path may broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING)
        {
            // A loader still loading or saving is cancelled by setting its state directly, except
            // while the status says a save is running.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Pending or running expansions are cancelled so that expand can stop early.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // This runs on the worker thread, one queued intent at a time, so it cannot see a
            // cancel while another intent is running. onStartCommand handles cancels instead.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even a rejected request passes through
                // LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, and the l suffix makes the product a long.
                long defaultMaxAgeInMilliseconds = 24 * 60 * 60 * 1000l; // 1 day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        defaultMaxAgeInMilliseconds);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // load in the given playlist if it is fresh, synchronously
                Playlist playlistInstance = loadPlaylist(filename, maxAgeMillis);
                // The flag and both workers are fields. A cancel recorded earlier on this instance
                // therefore also marks this load as cancelled.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    if (playlistInstance != null) // loaded the playlist
                    {
                        if (playlistInstance != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before sending, so receivers calling getCurrentPlaylist
                            // get this playlist.
                            setCurrentPlaylist(playlistInstance);
                            broadcast.putExtra(Audio266278_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistInstance.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING if the open failed without an exception.
                        broadcast.putExtra(Audio266278_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist, so a load must have succeeded first.
                // Otherwise ERROR_EXPANDING is broadcast with no id.
                Playlist skeletalPlaylist = getCurrentPlaylist();
            	Playlist expandedPlaylist = null;
            	String playlistId = null;
            	
                if (skeletalPlaylist != null)
                {
                    playlistId = skeletalPlaylist.id;
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ("".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletalPlaylist.id);
                        return;
                    } else if (skeletalPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each request gets a fresh expander, given the skeletal playlist's
                            // metadata before expanding.
                            expander = new Playlist.PlaylistExpander(skeletalPlaylist.id, skeletalPlaylist.name);
                            if (expander != null) {
                                String[] fileStrings = resources
                                        .getStringArray(filesResId),
                                titleStrings = resources
                                        .getStringArray(titlesResId),
                                descriptionStrings = resources
                                        .getStringArray(descriptionsResId),
                                trackTypeStrings = resources
                                        .getStringArray(trackTypesResId);
                                expander.description = skeletalPlaylist.description;
                                expander.category = skeletalPlaylist.category;
                                expander.artwork = skeletalPlaylist.artwork;
                                expander.version = skeletalPlaylist.version;
                                
                                // This runs synchronously on the worker thread, and onStartCommand
                                // can cancel it meanwhile through the expander field.
                                expandedPlaylist = expander.expand(fileStrings, titleStrings,
                                        descriptionStrings, trackTypeStrings).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before sending, as with a load.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                        {
                            // This runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set before the arguments are checked, and savePlaylist replaces it with
                // ERROR_SAVING if they are missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistInstance = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistInstance, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while another intent is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service even if intents are still queued, and onDestroy then cancels
                // any remaining work.
                stopSelf();
            }
        }
        // super still passes the cancel intent on, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
