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
 * An {@link IntentService} subclass for managing playlist-related operations in a
 * background thread. The {@link #onHandleIntent onHandleIntent} method is the
 * main entry point for {@link IntentService}.<br>
 * <br>
 * The following actions are supported:<br>
 * <em>load playlist</em><br>
 * Load playlist from file system and set as current, i.e., the one referred to in {@link #currentPlaylist}.
 * <ul>
 * <li>use {@link #ACTION_LOAD}.</li>
 * <li>pass filename of playlist to load in extra {@link #EXTRA_FILENAME}.</li>
 * <li>pass maximum age allowed for playlist data to load (from when the data was saved) in milliseconds in extra
 * {@link #EXTRA_MAX_AGE_MILLISECS}.</li>
 * </ul>
 * <br>
 * <em>expand current playlist</em><br>
 * Expand current playlist with item data read from string array resources.
 * <ul>
 * <li>use {@link #ACTION_EXPAND}.</li>
 * <li>pass resource id of the String array of the items file names in extra
 * {@link #EXTRA_FILES_RES_ID}.</li>
 * <li>pass resource id of the String array of the items titles in extra
 * {@link #EXTRA_TITLES_RES_ID}.</li>
 * <li>pass resource id of the String array of the items descriptions in extra
 * {@link #EXTRA_DESCRIPTIONS_RES_ID}.</li>
 * <li>pass resource id of the String array of track/item types in extra
 * {@link #EXTRA_TRACK_TYPES_RES_ID}.</li>
 * <li>optionally add boolean extra {@link #EXTRA_SAVE_AFTER_EXPANDING} to save the expanded playlist and
 * also pass name of file in which to save expanded playlist as the value of {@link #EXTRA_FILENAME}.</li>
 * </ul>
 * <br>
 * <em>save playlist</em><br>
 * Save the current playlist to a file (i.e., the value of {@link #currentPlaylist} must not be <code>null</code>).
 * <ul>
 * <li>use {@link #ACTION_SAVE}.</li>
 * <li>pass filename in {@link #EXTRA_FILENAME}.</li>
 * </ul>
 * <br>
 * <em>cancel the operation in progress</em><br>
 * <ul>
 * <li>use {@link #ACTION_CANCEL}.</li>
 * </ul>
 * <br>
 * Results are sent with <code>LocalBroadcastManager</code> as broadcast intents with action
 * {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED},
 * {@link #BROADCAST_PLAYLIST_EXPANDED}, {@link #BROADCAST_PLAYLIST_SAVED} or {@link #BROADCAST_ERROR};
 * failures carry the status in extra {@link #EXTRA_STATUS}.
 */
public class Audio266253_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX  = "com.evretec.ringtones.Audio266253.PlaylistManager.";
  /**
   * Drops the trailing dot of ACTION_PREFIX, so this class keeps its status in a preferences file
   * of its own.
   */
  private static final String PREF_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

  /**
   * Action to be used to start an <code>Intent</code> to load a playlist from file system as the current playlist.
   */
  private static final String ACTION_LOAD                = ACTION_PREFIX + "action.LOAD";

  /**
   * Action to be used to start an <code>Intent</code> to expand items in the current playlist.
   */
  private static final String ACTION_EXPAND              = ACTION_PREFIX + "action.EXPAND";

  /**
   * Action to be used to start an <code>Intent</code> to save the current playlist to file system.
   */
  private static final String ACTION_SAVE                = ACTION_PREFIX + "action.SAVE";

  /**
   * Action to be used to start an <code>Intent</code> to cancel the playlist operation in progress and stop
   * the service.
   */
  private static final String ACTION_CANCEL              = ACTION_PREFIX + "action.CANCEL";

  /**
   * Broadcast action for notifying listeners of successful load.
   */
  private static final String BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast action for notifying listeners of unsuccessful load.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED  =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast action for notifying listeners of successful expansion.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast action for notifying listeners of successful save.
   */
  private static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Broadcast action for notifying listeners of a failed or cancelled operation.
   */
  private static final String BROADCAST_ERROR  = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Has no per-class part, unlike ACTION_PREFIX, so extra keys are identical across manager
   * classes.
   */
  private static final String EXTRA_PREFIX                    = "com.evretec.ringtones.PlaylistManager.extra.";

  /**
   * Extra to be used to specify filename for the playlist to load or save.
   */
  private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";

  /**
   * Extra to be used to specify resource id of the array of items filenames for the playlist to expand.
   */
  private static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "FILES_RES_ID";

  /**
   * Extra to be used to specify resource id of the array of items titles for the playlist to expand.
   */
  private static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "TITLES_RES_ID";

  /**
   * Extra to be used to specify resource id of the array of items descriptionss for the playlist to expand.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  /**
   * Extra to be used to specify resource id of the array of track types in the playlist to expand.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  /**
   * Extra to be used to specify maximum allowed age for playlist data in milliseconds.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  /**
   * Playlist ID for the playlist produced; output in broadcast intent after playlist loading or expansion.
   */
  private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";

  /**
   * Extra to specify whether to save playlist after expanding it, used with action {@link #ACTION_EXPAND}.
   * <br>
   * Note: if such saving is specified, then filename must be provided in extra {@link #EXTRA_FILENAME}.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING      =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Extra to specify status of last operation, used in broadcast intent.
   */
  private static final String EXTRA_STATUS                    =
      EXTRA_PREFIX + "STATUS";

  private static final String PREF_STATUS                     = "STATUS";


  /**
   * Static so the playlist outlives one service instance; load and expand write it on the worker
   * thread, expand and save read it.
   */
  private static  Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;


  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * changes these fields on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistLoader   loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by ACTION_CANCEL in onStartCommand; nothing in this class clears it again.
   */
  private volatile boolean cancelled;

  /**
   * A constructor is required, and must call the super <code>IntentService(String)</code>
   * constructor with a name for the worker thread.
   */
  public Audio266253_PlaylistManager() {
    super("Audio266253_PlaylistManager");
  }


  /**
   * Create an intent for loading playlist.
   *
   * @param packageContext - to use to create the explicit intent
   * @param filename - playlist file to load
   *
   * @return An appropriately initialized Intent instance.
   */
  static Intent createLoadIntent(Context packageContext, String filename) {

    Intent intent = new Intent(
        Audio266253_PlaylistManager.ACTION_LOAD, null, packageContext, Audio266253_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    
    // max age == 0 => any age is acceptable
    intent.putExtra(Audio266253_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
        (long)0);
    
    // Without the 0 above, onHandleIntent would apply its one-day default instead of accepting any
    // age.
    return intent;
  }

  /**
   * Load a playlist.<br>
   *
   * @return the loaded playlist; or
   * <code>null</code> if load failed; if the failure was because:
   * <ul>
   * <li>data was too old (i.e., more than <code>maxAgeMilliSecs</code> since last save), then
   * <code>status</code> is set to <code>STALE</code></li>
   * <li>the file wasn't found, then <code>status</code> is set to <code>NOT_FOUND</code></li>
   * <li>reading failed, then <code>status</code> is set to <code>ERROR_LOADING</code></li>
   * </ul>
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

    Playlist playlist = null;

    // Kept in a field, not a local, so cancel and onDestroy can mark this loader cancelled while
    // it runs.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      // The FileNotFoundException handler must stay before the IOException one; it is a subclass
      // and the reverse order does not compile.
      try {
        // Taken before loading so time spent reading the file does
        // not count toward the data's age.
        long currentTimeMillis = System.currentTimeMillis();

        loader.load(this, filename);

        // No status is set here, so it stays as the caller left it, LOADING when called from
        // onHandleIntent.
        if (loader.isCancelled() || loader.isFailed()) {
          // nothing loaded
          return null;
        }

        long ageMilliSecs = currentTimeMillis - loader.timestamp;

        // A limit of 0 or less disables the check. A negative age, a timestamp after the start
        // time, also counts as stale. Example: limit 86,400,000, timestamp 1,000, now 86,401,002
        // gives age 86,400,002, so STALE.
        if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
          // data was too old
          setStatus(PlaylistStatus.STALE);

          return null;
        }

        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // FRESH is committed before AudioService is told, so a status read from there already sees
        // it.
        AudioService.onPlaylistLoaded(playlist);

      } catch (FileNotFoundException fnfEx) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }
  
  /**
   * Get status of current/last playlist operation.
   * 
   * @param packageContext - to use to get the status
   * 
   * @return Playlist status, if available in shared preferences; else, <code>UNKNOWN</code>.
   */
  static PlaylistStatus getStatus(ContextWrapper packageContext) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences = packageContext
        .getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

    if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
      // Stored values come only from putStatus as enum names; valueOf throws on any other string,
      // so nothing else may write this key.
      playlistStatus = PlaylistStatus.valueOf(
          sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return playlistStatus;
  }

  /**
   * Get the action prefix
   * @return A String containing the action prefix
   */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * @param packageContext
   * @return <code>true</code> if playlist is being expanded, <code>false</code> otherwise
   */
  static boolean isExpanding(ContextWrapper packageContext) {
    // Reads preferences, not the status field, so callers need no service instance; the value
    // survives the service being destroyed.
    return getStatus(packageContext) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * @param packageContext
   * @return <code>true</code> if playlist is being loaded or expanded, <code>false</code> otherwise
   */
  static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
    PlaylistStatus status = getStatus(packageContext);
    
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * @param packageContext
   * @return <code>true</code> if playlist is being saved or expanded, <code>false</code> otherwise
   */
  static boolean isSavingOrExpanding(ContextWrapper packageContext) {
    PlaylistStatus status = getStatus(packageContext);
    
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader is not marked cancelled, so a running save is left to
    // finish.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && 
          (loader.isLoading() || loader.isSaving())) {

        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && 
        (expander.isRunning() || expander.isPending())) {

      expander.cancel();
    }
    super.onDestroy();
  }
  
  private void setStatus(PlaylistStatus status) {
    // The field feeds EXTRA_STATUS of the next broadcast; the preference feeds getStatus and its
    // callers.
    this.status = status;

    putStatus(PREF_STATUS, status);
  }
  
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

      if (editor != null) {
        editor.putString(key, status.name());

        // commit writes synchronously, so the status is stored before any broadcast sent after
        // this call.
        editor.commit();
      }
    }
  }
  
  /**
   * @param filename
   */
  private void broadcastPlaylistSaved(String filename) {
    // notify saved
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
    // with an error broadcast.
    if (playlist != null && 
        filename != null && !"".equals(filename)) {

      // Set here as well as by ACTION_SAVE because a save after expanding arrives with status
      // EXPANDED.
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Skips the error path below; an IOException falls through to it.
        return;
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
        
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * @param filename
   * @param playlistID
   */
  private void broadcastError(String filename, String playlistID) {
    // notify error
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status set just before the call, so every caller must call setStatus first.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      
    }
    if (playlistID != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      // Runs on the main thread as the intent arrives, so cancel reaches a loader or expander that
      // onHandleIntent is still running instead of waiting in the queue behind it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {

          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {

          expander.cancel();
        }
        // Stopping the service lets onDestroy cancel whatever is still loading or expanding.
        stopSelf();
      }
    }

    // Every intent, ACTION_CANCEL included, is still queued for onHandleIntent, which ignores the
    // cancel action.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * From {@link IntentService}.<br>
   * <em>Parameter(s)</em>
   * <br><code>intent</code>: An intent describing the task to be performed.
   * <br>
   * <em>Return value</em>: <em>none</em>
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
        // load playlist
        setStatus(PlaylistStatus.LOADING);
        
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default of 86,400,000 ms, one day, applies only when the extra is absent;
      // createLoadIntent always puts 0.
      long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          1000 * 60 * 60 * 24);

        if (filename != null && !"".equals(filename)) {
        
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          
          // Checked before the result, so a playlist loaded as cancel arrived is dropped and not
          // made current. The expander test also sees an expander left from an earlier expand in
          // this instance.
          if (cancelled ||
              loader != null && loader.isCancelled() ||
              expander != null && expander.isCancelled()) {
            
            // loading was cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
            
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending so receivers calling getCurrentPlaylist see the new playlist.
              Audio266253_PlaylistManager.setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // notify not loaded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
            // failure without throwing.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
          
        } else {
          // loading failed
          setStatus(PlaylistStatus.ERROR_LOADING);

          // Reached when the filename extra is null or empty.
          broadcastError(filename, null);
        }
        
      } else if (ACTION_EXPAND.equals(action)) {
        // expand playlist
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        Playlist loadedPlaylist = Audio266253_PlaylistManager.getCurrentPlaylist();
        // Taken before expansion so error broadcasts name the playlist that was current.
        String playlistID = loadedPlaylist != null ? loadedPlaylist.id : null;

        if (loadedPlaylist != null) {
          // some playlist has been loaded
          int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Only "" is excluded here; a null filename still enables saving and ends in
          // ERROR_SAVING from savePlaylist.
          boolean saveAfterExpanding = 
              !"".equals(saveToFilename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            // expansion was cancelled before it started
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          } else if (loadedPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {

                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

              if (expander != null) {

                // Each of the four array ids must be supplied; a missing extra reads as 0, which
                // names no resource.
                String[] filenames = resources.getStringArray(filenamesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The expanded playlist takes these settings from the current one, so they are
                // copied before expand.
                expander.description = loadedPlaylist.description;
                expander.category = loadedPlaylist.category;
                expander.version  = loadedPlaylist.version;
                expander.author = loadedPlaylist.author;

                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
              }              
            }
          }

          // Checked after expansion, so a cancelled run neither replaces the current playlist nor
          // saves.
          if (expander != null && expander.isCancelled()) {
            // expansion cancelations
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
          }

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            
            if (playlist != null) {
              // notify expanded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before sending so receivers see the expanded playlist.
              Audio266253_PlaylistManager.setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
            
            // Runs after the EXPANDED broadcast, so listeners get that first, then SAVED or an
            // error; the stored status ends as SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, saveToFilename);
            }

          } else {
            // expansion failed
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          // no playlist has been loaded
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // No current playlist, so the error carries neither filename nor playlist id.
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // save playlist
        setStatus(PlaylistStatus.SAVING);
        
        // Uses whatever playlist an earlier load or expand left; null ends in ERROR_SAVING.
        Playlist playlist = Audio266253_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        /*
         * cancellations are handled in method onStartCommand
         */
      }
      
    }
  }
  
}
