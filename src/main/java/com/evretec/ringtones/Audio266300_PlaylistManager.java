/*
 * Runs playlist work on the IntentService worker thread. Each load, expand or save intent is
 * routed by its action in onHandleIntent, and each outcome is announced as a local broadcast. The
 * current phase is kept as a PlaylistStatus both in a field and in private shared preferences, so
 * other components can query it through the static readStatus helpers. A loaded or expanded
 * playlist is kept in a static field: an expand works on whatever the last load or expand
 * produced, and a save writes that same playlist. Cancellation arrives through onStartCommand on
 * the main thread, which sets the volatile cancelled flag, cancels the current loader or expander
 * and stops the service.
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

// Loads, expands and saves playlists in the background and reports the outcome via local broadcasts.
public class Audio266300_PlaylistManager extends IntentService {

  private static final String prefix = "com.evretec.ringtones.Audio266300.PlaylistManager.";

  /**
   * Returns the prefix that the ACTION_ and BROADCAST_ names are built on.
   */
  public static String getPrefix() {
    return prefix;
  }

  /**
   * Name of the private preferences file that holds the persisted status under the key STATUS.
   */
  private static final String prefs_name = "com.evretec.ringtones.Audio266300.PlaylistManager";

  private static final String extra_prefix = "com.evretec.ringtones.PlaylistManager.extra.";

  private static final String broadcast_prefix = prefix + "broadcast.";

  public static final String action_prefix = prefix + "action.";
  public static final String ACTION_SAVE = action_prefix + "SAVE";
  public static final String ACTION_LOAD = action_prefix + "LOAD";
  public static final String ACTION_EXPAND = action_prefix + "EXPAND";
  public static final String ACTION_CANCEL = action_prefix + "CANCEL";

  public static final String BROADCAST_ERROR = broadcast_prefix + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = broadcast_prefix + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcast_prefix + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = broadcast_prefix + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = broadcast_prefix + "PLAYLIST_SAVED";

  private static final String extra_FILENAME = extra_prefix + "FILENAME";
  private static final String extra_MAX_AGE_MILLISECS = extra_prefix + "MAX_AGE_MILLISECS";
  private static final String extra_PLAYLIST_ID = extra_prefix + "PLAYLIST_ID";
  private static final String extra_FILES_RES_ID = extra_prefix + "FILES_RES_ID";
  private static final String extra_TITLES_RES_ID = extra_prefix + "TITLES_RES_ID";
  private static final String extra_DESCRIPTIONS_RES_ID = extra_prefix + "DESCRIPTIONS_RES_ID";
  private static final String extra_TRACK_TYPES_RES_ID = extra_prefix + "TRACK_TYPES_RES_ID";
  private static final String extra_SAVE_AFTER_EXPANDING = extra_prefix + "SAVE_AFTER_EXPANDING";
  /**
   * Public so receivers can read the status name that error and not-loaded broadcasts carry.
   */
  public static final String extra_STATUS = extra_prefix + "STATUS";

  /**
   * Set on the main thread by onStartCommand and read on the worker thread; volatile makes the
   * write visible there. It is never reset, so once set, later expand requests in this instance
   * stop early and later loads report CANCELLED_LOADING.
   */
  private volatile boolean cancelled;
  /**
   * Mirror of the last value passed to setStatus; it supplies the STATUS extra of broadcasts and
   * is checked by onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives a single service instance; holds the last loaded or expanded playlist
   * that EXPAND and SAVE work on.
   */
  private static Playlist loadedPlaylist;
  /**
   * Replaced on each load or save and kept in a field so onStartCommand and onDestroy, on the main
   * thread, can cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Audio266300_PlaylistManager() {
    super("Audio266300_PlaylistManager");
  }

  /**
   * Builds a load request with a maximum age of 0, which turns off the freshness check in
   * loadPlaylist, so a saved playlist is accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD,
        null,
        context,
        Audio266300_PlaylistManager.class
    );
    intent.putExtra(extra_FILENAME, filename);
    intent.putExtra(extra_MAX_AGE_MILLISECS, (long) 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist or null. Success sets FRESH and notifies AudioService; a missing
   * file sets NOT_FOUND, another I/O error ERROR_LOADING, and a too-old file STALE. If the loader
   * is cancelled or fails, null is returned and the status stays as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        loader.load(Audio266300_PlaylistManager.this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }
        // Example: with a max age of 86,400,000 ms and a file stamped 3,600,000 ms before now, the
        // age is 3,600,000 and the playlist is fresh. A stamp in the future gives a negative age
        // and counts as stale. A max age of 0 or less skips the check.
        long timeInMillisecs = now - loader.timestamp;
        if (maxAgeInMillisecs > 0 && (timeInMillisecs < 0 || timeInMillisecs > maxAgeInMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          // Unable to load as the saved playlist is not fresh enough.
          return playlist;
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * commit writes synchronously, so the status is stored before the worker continues and
   * readStatus elsewhere sees it.
   */
  private void putStatus(String statusName, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(statusName, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing is stored yet. A stored string that matches no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Every status change goes through here so the field and the persisted value stay equal.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }

  /**
   * Adds filename and playlist id only when they are not null; the status name tells receivers
   * which phase ended in error.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(extra_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(extra_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(extra_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(extra_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These checks read the persisted status rather than the field, so they work with any context
   * and need no service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING
        || playlistStatus == PlaylistStatus.EXPANDING
    );
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return playlistStatus == PlaylistStatus.SAVING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Otherwise a loading or saving loader gets its state
    // set to CANCELLED, and a running or pending expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        // Signal loader thread to exit if it's loading/saving.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // Runs on the IntentService worker thread, one intent at a time in arrival order.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        // Persisted first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(extra_FILENAME);
        // Without the extra, the age limit defaults to one day: 24*60*60*1000 = 86,400,000 ms.
        final long maxAgeInMillisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
          // Cancellation wins over a result, so a playlist that did load is dropped. The expander
          // check also catches an expansion cancelled earlier in this instance.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())
          ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Publishes the playlist for later EXPAND and SAVE before the broadcast goes out.
              loadedPlaylist = playlist;
              loadedIntent.putExtra(extra_FILENAME, filename);
              loadedIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // Reached when loadPlaylist returned null; the status extra distinguishes STALE,
            // NOT_FOUND and ERROR_LOADING, or is still LOADING when the loader failed.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(extra_STATUS, status.name());
            notLoadedIntent.putExtra(extra_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        boolean saveAfterExpand = false;
        String filename;

        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the shared loaded playlist; with none, ERROR_EXPANDING is
        // broadcast with no ids.
        Playlist playlist = getLoadedPlaylist();
        Playlist expandedPlaylist = null;
        String playlistId;
        if (playlist != null) {
          playlistId = playlist.id;
          // Each id defaults to 0, which names no resource, so getStringArray would throw
          // Resources.NotFoundException; all four ids must be supplied.
          int expandedFilesResId =
              intent.getIntExtra(extra_FILES_RES_ID, 0);
          int expandedTitlesResId =
              intent.getIntExtra(extra_TITLES_RES_ID, 0);
          int expandedDescrResId =
              intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
          int expandedTracktypesResId =
              intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(extra_FILENAME);
          // Example: a filename of "" gives false. A null or non-empty filename uses the
          // SAVE_AFTER_EXPANDING extra, default false; a null filename with the flag set then ends
          // in ERROR_SAVING from savePlaylist.
          saveAfterExpand = !"".equals(filename)
              ? intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false)
              : saveAfterExpand;
          // A cancel seen before work starts ends the request at once with CANCELLED_EXPANDING.
          if (cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] expandedFiles =
                    resources.getStringArray(expandedFilesResId);
                String[] expandedTitles =
                    resources.getStringArray(expandedTitlesResId);
                String[] expandedDescrs =
                    resources.getStringArray(expandedDescrResId);
                String[] expandedTrackTypes =
                    resources.getStringArray(expandedTracktypesResId);

                // Copies metadata from the source playlist so the built playlist keeps it
                // alongside the added tracks.
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.category = playlist.category;
                expander.artwork = playlist.artwork;
                expandedPlaylist = expander.addTracks(
                    expandedFiles, expandedTitles, expandedDescrs, expandedTrackTypes
                ).build();
              }
            }
          }
          // An expander cancelled from the main thread takes priority over any playlist it built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the shared playlist, so a later ACTION_SAVE writes the expanded version.
              loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Runs on this same worker thread after the broadcast, so EXPANDED is followed by
            // SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpand) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static playlist holds; if it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(extra_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Needs a playlist and a non-empty filename. Success sets SAVED and broadcasts the filename;
   * every other path, including an IOException, falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null
        && filename != null && !"".equals(filename)
    ) {
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces the field, so a cancel from onStartCommand reaches this save.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(Audio266300_PlaylistManager.this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          // Signal loader thread to exit.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          // Signal expander thread to exit.
          expander.cancel();
        }
        // Stops the service, which leads to onDestroy; the cancel intent is still passed to super
        // and queued, and onHandleIntent ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }


}
