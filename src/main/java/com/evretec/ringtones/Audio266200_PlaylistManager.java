/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * selected by the action of each incoming Intent. Every step records a status both in a field and
 * in private SharedPreferences, so other components can poll it through the static read helpers
 * without binding to the service. Results go out as local broadcasts, and the loaded or expanded
 * playlist is stored in a static field, which later expand and save requests read. A cancel Intent
 * is acted on in onStartCommand on the main thread, because onHandleIntent would only reach it
 * after all earlier work.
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
 * An {@link IntentService} subclass for handling asynchronous playlist management tasks
 * on a separate handler thread.
 */
public class Audio266200_PlaylistManager extends IntentService
{
  /**
   * SharedPreferences file that holds the last status under STATUS_KEY, so the static helpers can
   * read it with only a ContextWrapper.
   */
  private static final String PREFERENCES_NAME = "com.evretec.ringtones.Audio266200.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Volatile because these are created on the worker thread and cancelled from onStartCommand and
   * onDestroy on the main thread.
   */
  private volatile Playlist.PlaylistLoader    loader;
  private volatile Playlist.PlaylistExpander  expander;
  /**
   * Static, so it outlives a single service instance; only the broadcast helpers set it from this
   * class, and expand and save read it.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by the cancel action and never reset in this class; it is checked after loading and
   * before expanding.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status written, which is also put into the not-loaded and error
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio266200_PlaylistManager()
  {
    super("Audio266200_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return ActionPrefixes.playlistManager;
  }

  static Intent createLoadIntent(Context     context,
                                 String      filename)
  {
    Intent intent = new Intent(getActionPrefix() + Actions.load, null, context,
        Audio266200_PlaylistManager.class);

    intent.putExtra(ExtraNames.FILENAME, filename);
    // A max age of 0 means no age limit in loadPlaylist; an Intent without this extra gets the
    // 24-hour default in onHandleIntent instead.
    intent.putExtra(ExtraNames.MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader field holds the loader created by savePlaylist, so it is not marked
    // cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isStarted() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the age check
   * passes; otherwise it returns null. When the loader fails or is cancelled without an exception,
   * no status is set here, so status stays LOADING from onHandleIntent.
   */
  private Playlist loadPlaylist(String         filename,
                                long           maxAgeMillis)
  {
    Playlist loadedPlaylist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // The clock is read before loading, so age is measured from when the request started.
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);

        if (! loader.isCancelled() && ! loader.isFailed())
        {
          long playlistAge = currentTimeMillis - loader.timestamp;

          // && binds tighter than ||: with maxAge 86,400,000 and a timestamp 2 hours old, the age
          // is 7,200,000 and the playlist is FRESH, while a timestamp in the future gives a
          // negative age and is STALE unless maxAge is 0 or less.
          if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis)
          {
            loadedPlaylist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
          else setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences =
        cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

    // A missing key yields UNKNOWN; the stored string comes from name(), so valueOf matches it
    // back to a constant.
    if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
      status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Each status change is written through to preferences on the calling thread.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus(STATUS_KEY, status);
  }

  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences sharedPreferences =
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

    if (sharedPreferences != null)
    {
      SharedPreferences.Editor spEditor = sharedPreferences.edit();

      if (spEditor != null)
      {
        spEditor.putString(key, status.name());

        // commit writes synchronously, so a reader that polls after this call returns sees the new
        // status.
        spEditor.commit();
      }
    }
  }

  @Override
  protected void onHandleIntent(Intent workIntent)
  {
    // Gets data from the incoming Intent
    if (workIntent != null)
    {
      String intentAction = workIntent.getAction();

      if (intentAction != null)
      {
        switch(intentAction)
        {
          case ActionPrefixes.playlistManager + Actions.load:
          {
            setStatus(PlaylistStatus.LOADING);

            String filename     = workIntent.getStringExtra(ExtraNames.FILENAME);
            // The 24-hour default applies only when the extra is absent; createLoadIntent always
            // puts 0.
            long   maxAgeMillis = workIntent.getLongExtra(ExtraNames.MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

            if (filename != null && ! "".equals(filename))
            {
              Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

              // Cancellation is checked after loading; any of the three flags reports
              // CANCELLED_LOADING, replacing a FRESH status set by loadPlaylist.
              if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
              {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
              }
              else if (loadedPlaylist != null)
              {
                // Only here does a loaded playlist become current, through
                // broadcastPlaylistLoaded.
                broadcastPlaylistLoaded(loadedPlaylist, filename);
              }
              else broadcastNotLoaded(filename);
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_LOADING);
              broadcastError(filename, null);
            }

            break;
          }
          case ActionPrefixes.playlistManager + Actions.expand:
          {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the static current playlist, so a load or an earlier expansion
            // must already have set it.
            Playlist expandPlaylist     = getCurrentPlaylist();

            if (expandPlaylist == null)
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);

              break;
            }

            String   playlistId         = expandPlaylist.id;
            // Each of the four IDs must name a string-array resource; the 0 default names none,
            // and getStringArray throws Resources.NotFoundException for it.
            int      filesResId         = workIntent.getIntExtra(ExtraNames.FILES_RES_ID, 0);
            int      titlesResId        = workIntent.getIntExtra(ExtraNames.TITLES_RES_ID, 0);
            int      descriptionsResId  = workIntent.getIntExtra(ExtraNames.DESCRIPTIONS_RES_ID, 0);
            int      trackTypesResId    = workIntent.getIntExtra(ExtraNames.TRACK_TYPES_RES_ID, 0);
            String   filename           = workIntent.getStringExtra(ExtraNames.FILENAME);
            // A null filename passes the empty-string check, so with the flag set savePlaylist
            // runs and reports ERROR_SAVING.
            boolean  saveAfterExpanding = ! "".equals(filename) && workIntent.getBooleanExtra(ExtraNames.SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }
            else if (expandPlaylist != null)
            {
              Resources resources = getResources();

              if (resources != null)
              {
                expander = new Playlist.PlaylistExpander(expandPlaylist.id,
                    expandPlaylist.name);

                if (expander != null)
                {
                  String[] files        = resources.getStringArray(filesResId);
                  String[] titles       = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes   = resources.getStringArray(trackTypesResId);

                  // The source playlist's metadata is copied onto the expander before the tracks
                  // are added and build() runs.
                  expander.name = expandPlaylist.name;
                  expander.description = expandPlaylist.description;
                  expander.source  = expandPlaylist.source;
                  expander.category = expandPlaylist.category;

                  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }

            // A cancel that arrived during addTracks wins over a built result.
            if (expander != null && expander.isCancelled())
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // The status then moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING
              // when saving is requested.
              AudioService.onPlaylistExpanded(expandedPlaylist);

              broadcastPlaylistExpanded(expandedPlaylist);

              if (saveAfterExpanding)
              {
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }

            break;
          }
          case ActionPrefixes.playlistManager + Actions.save:
          {
            // This local shadows the static field; whatever playlist is current is saved, and
            // savePlaylist reports a null one as ERROR_SAVING.
            Playlist currentPlaylist   = getCurrentPlaylist();
            String   filename       = workIntent.getStringExtra(ExtraNames.FILENAME);

            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, filename);

            break;
          }
          case ActionPrefixes.playlistManager + Actions.cancel:
          {
            // Cancelling is handled in onStartCommand()
            break;
          }
        }

      }
    }
  }

  private void savePlaylist(Playlist playlist,
                            String                filename)
  {
    // A null playlist or a null or empty filename is reported as ERROR_SAVING, with the filename
    // if there is one.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field, so a cancel or onDestroy during a save acts on this saving
      // loader.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null)
      {
        try
        {
          loader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();

          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent,
                            int    flags,
                            int    startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the Intent is queued, so this reaches a load
      // or expansion that onHandleIntent is running at that moment.
      if ((ActionPrefixes.playlistManager + Actions.cancel).equals(action))
      {
        cancelled = true;

        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastNotLoaded(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BroadcastActionPrefixes.playlistManager +
        BroadcastActions.playlistNotLoaded);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(ExtraNames.STATUS, status.name());
    broadcastIntent.putExtra(ExtraNames.FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistLoaded(Playlist playlist,
                                       String   filename)
  {
    if (playlist != null)
    {
      Intent playlistLoadedIntent = new Intent();
      playlistLoadedIntent.setAction(BroadcastActionPrefixes.playlistManager +
          BroadcastActions.playlistLoaded);
      playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist becomes current just before the broadcast, so receivers that call
      // getCurrentPlaylist see it.
      setCurrentPlaylist(playlist);
      playlistLoadedIntent.putExtra(ExtraNames.FILENAME, filename);
      playlistLoadedIntent.putExtra(ExtraNames.PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(playlistLoadedIntent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
  {
    if (expandedPlaylist != null)
    {
      Intent playlistExpandedIntent = new Intent();
      playlistExpandedIntent.setAction(BroadcastActionPrefixes.playlistManager +
          BroadcastActions.playlistExpanded);
      playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // As with loading, the expanded playlist replaces the current one before receivers are told.
      setCurrentPlaylist(expandedPlaylist);
      playlistExpandedIntent.putExtra(ExtraNames.PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast(playlistExpandedIntent);
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent playlistSavedIntent = new Intent();
    playlistSavedIntent.setAction(BroadcastActionPrefixes.playlistManager +
        BroadcastActions.playlistSaved);
    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistSavedIntent.putExtra(ExtraNames.FILENAME, filename);
    broadcastManager.sendBroadcast(playlistSavedIntent);
  }

  private void broadcastError(String filename,
                              String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BroadcastActionPrefixes.playlistManager +
        BroadcastActions.error);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers learn the cause from the status name, such as ERROR_SAVING or CANCELLED_LOADING.
    errorIntent.putExtra(ExtraNames.STATUS, status.name());

    // Filename and playlist ID are added only when non-null, so receivers must handle either one
    // being absent.
    if (filename != null) errorIntent.putExtra(ExtraNames.FILENAME, filename);
    if (playlistId != null) errorIntent.putExtra(ExtraNames.PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(errorIntent);
  }

  private interface ActionPrefixes
  {
    /**
     * Action strings join this prefix with an Actions value; both are compile-time constants, so
     * onHandleIntent can use the joined strings as switch labels.
     */
    String playlistManager = "com.evretec.ringtones.Audio266200.PlaylistManager.";
    /**
     * Extra names use this separate prefix, not the action prefix.
     */
    String extras          = "com.evretec.ringtones.PlaylistManager.";
  }

  private interface Actions
  {
    String load   = "action.LOAD";
    String expand = "action.EXPAND";
    String save   = "action.SAVE";
    String cancel = "action.CANCEL";
  }

  private interface ExtraNames
  {
    String FILENAME                = ActionPrefixes.extras + "extra.FILENAME";
    String STATUS                  = ActionPrefixes.extras + "extra.STATUS";
    String MAX_AGE_MILLISECS       = ActionPrefixes.extras + "extra.MAX_AGE_MILLISECS";
    String SAVE_AFTER_EXPANDING    = ActionPrefixes.extras + "extra.SAVE_AFTER_EXPANDING";
    String PLAYLIST_ID             = ActionPrefixes.extras + "extra.PLAYLIST_ID";
    String FILES_RES_ID            = ActionPrefixes.extras + "extra.FILES_RES_ID";
    String TITLES_RES_ID           = ActionPrefixes.extras + "extra.TITLES_RES_ID";
    String DESCRIPTIONS_RES_ID     = ActionPrefixes.extras + "extra.DESCRIPTIONS_RES_ID";
    String TRACK_TYPES_RES_ID      = ActionPrefixes.extras + "extra.TRACK_TYPES_RES_ID";
  }

  private interface BroadcastActionPrefixes
  {
    /**
     * Broadcast actions are this prefix followed by a BroadcastActions value, for example the
     * prefix plus ERROR.
     */
    String playlistManager = "com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.";
  }

  private interface BroadcastActions
  {
    String playlistNotLoaded = "PLAYLIST_NOT_LOADED";
    String playlistLoaded   = "PLAYLIST_LOADED";
    String playlistExpanded = "PLAYLIST_EXPANDED";
    String playlistSaved    = "PLAYLIST_SAVED";
    String error             = "ERROR";
  }
}
