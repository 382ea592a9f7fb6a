/*
 * Handles load, expand and save requests in sequence on the IntentService worker thread, choosing
 * the work from the intent's action and reporting each outcome as a LocalBroadcastManager
 * broadcast. The static loadedPlaylist links the steps: a successful LOAD or EXPAND replaces it,
 * and EXPAND and SAVE read it, so one of those (or setLoadedPlaylist) must come first. setStatus
 * mirrors each state into both the status field and a private preferences entry that the static
 * status queries read from any context. CANCEL is intercepted in onStartCommand on the main
 * thread, ahead of the queue, and marks the active loader or expander cancelled.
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

public class Audio266206_PlaylistManager extends IntentService
{
  // Loads, expands and saves playlists in the background and reports the results through local broadcasts.

  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Volatile since the main thread (onStartCommand, onDestroy) reads these fields while the worker
   * thread writes them; the error and PLAYLIST_NOT_LOADED broadcasts copy this value, so it has to
   * be updated before they go out.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The loader from the most recent load or save; each call creates a new one, so cancelling only
   * reaches the latest.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Becomes true on a CANCEL and is never reset for this instance: a later LOAD with a file name
   * reports CANCELLED_LOADING, a later EXPAND stops before expanding, and SAVE does not look at
   * it.
   */
  private volatile boolean cancelled;
  /**
   * Static, so all instances of this service share it and it survives the service; LOAD and EXPAND
   * overwrite it on success and SAVE persists it.
   */
  private static Playlist loadedPlaylist; // There can be only one

  public Audio266206_PlaylistManager()
  {
    // IntentService names its worker thread with this string.
    super("Audio266206_PlaylistManager");
  }

  /**
   * Creates an explicit LOAD intent with a max age of 0, so any file age is accepted; a LOAD
   * intent lacking that extra falls back to a one-day limit in onHandleIntent.
   */
  static Intent newLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.evretec.ringtones.Audio266206.PlaylistManager.action.LOAD", null, context, Audio266206_PlaylistManager.class );
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
    return intent;
  }

  /**
   * Gives back the playlist only if the loader did not fail or get cancelled and the file passes
   * the age check; otherwise it returns null with the reason left in status: STALE, NOT_FOUND,
   * ERROR_LOADING, or the caller's LOADING when the loader fails or is cancelled without an
   * exception.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMillis )
  {
    Playlist result = null;
    playlistStore = new Playlist.PlaylistLoader();
    if ( playlistStore != null )
    {
      try
      {
        // Sampled before the read, so age counts from the start of the request rather than from
        // the end of loading.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if ( playlistStore.isCancelled() || playlistStore.hasFailed())
          return result;
        long age = now - playlistStore.timestamp;
        // For a one-day limit of 86,400,000 ms and a timestamp 100,000,000 ms old, age is
        // 100,000,000, above the limit, so the result is STALE; a future timestamp makes age
        // negative and is refused too. A limit of 0 or below turns the check off.
        if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) )
        {
          setStatus(PlaylistStatus.STALE);
          return result;
        }
        result = playlistStore.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is notified before onHandleIntent stores the playlist and sends
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(result);
      }
      catch (FileNotFoundException e)
      {
        // Expected Exception
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return result;
  }

  /**
   * Reads the status last committed by writeStatusPref from the shared preferences file, so
   * callers need no handle on the service; UNKNOWN comes back when nothing has been stored yet.
   */
  static PlaylistStatus readStatus( ContextWrapper contextWrapper )
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = contextWrapper.getSharedPreferences("com.evretec.ringtones.Audio266206.PlaylistManager", Context.MODE_PRIVATE);
    if ( pref != null )
    {
      if ( pref.contains("STATUS") )
        result = PlaylistStatus.valueOf( pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
    }
    return result;
  }

  /**
   * The shared start of this service's action and broadcast strings; extra keys use another prefix
   * that does not begin with this one.
   */
  public static String getActionPrefix()
  {
    return "com.evretec.ringtones.Audio266206.PlaylistManager.";
  }

  /**
   * Replaces the playlist that later EXPAND and SAVE requests operate on, bypassing LOAD.
   */
  static void setLoadedPlaylist( Playlist playlist )
  {
    loadedPlaylist = playlist;
  }

  /**
   * Saves through a fresh loader built around the playlist; success sets SAVED and sends
   * PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an IOException
   * each lead to ERROR_SAVING and an ERROR broadcast, with no file name extra when the name is
   * null.
   */
  private void savePlaylist( Playlist playlist, String filename )
  {
    if ( playlist != null && filename != null && !"".equals(filename) )
    {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if ( playlistStore == null )
        return;
      try
      {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the in-memory field and the persisted value in step, so checks on the main thread and
   * the static queries match the worker's progress.
   */
  private void setStatus( PlaylistStatus status )
  {
    this.status = status;
    writeStatusPref( "STATUS", status );
  }

  private void broadcastSaved( String fileName )
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * commit is synchronous, so the status is stored before the worker continues and readStatus
   * reflects it immediately.
   */
  private void writeStatusPref( String key, PlaylistStatus value )
  {
    SharedPreferences pref = getSharedPreferences("com.evretec.ringtones.Audio266206.PlaylistManager", Context.MODE_PRIVATE);
    if ( pref != null )
    {
      SharedPreferences.Editor editor = pref.edit();
      if ( editor != null )
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers learn what went wrong from the STATUS extra holding the current status name; null
   * arguments simply leave their extras out.
   */
  private void broadcastError( String fileName, String playlistId )
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.ERROR" );
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
    if ( fileName != null )
      broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
    if ( playlistId != null )
      broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    localBroadcastManager.sendBroadcast(broadcast );
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding( ContextWrapper contextWrapper )
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Treats EXPANDING as loading as well.
   */
  static boolean isLoading( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = readStatus( contextWrapper );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = readStatus( contextWrapper );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // All broadcasts use this manager, so it has to exist before onHandleIntent runs; onCreate
    // always comes before any intent is delivered.
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Tell worker to quit if running
    if ( status != PlaylistStatus.SAVING )
    {
      // A loader in the middle of a save is not marked cancelled when the service is destroyed;
      // only a pending or running load is.
      if (playlistStore != null)
      {
        if (playlistStore.isPending() || playlistStore.isRunning())
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the current status.
    if ( expander != null )
    {
      if ( expander.isPending() || expander.isRunning() )
        expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // LOAD marks LOADING before checking the file name; a missing or empty name fails straight
      // away and no loader is made.
      if ("com.evretec.ringtones.Audio266206.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
        // Used only when the extra is absent; intents from newLoadIntent always carry 0.
        long maxAgeMillis = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 ); // Default 1 day
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError( filename, null );
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The cancel check comes after the load, so a CANCEL received before or during this
          // request overrides a successful result and nothing is stored.
          if ( cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
              (expander != null && expander.isCancelled()) )
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError( filename, null );
          }
          else if ( playlist != null )
          {
            if ( playlist != null )
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before sending, so a receiver calling getLoadedPlaylist finds the new
              // playlist.
              loadedPlaylist = playlist;
              broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename );
              broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
              localBroadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left behind: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING unchanged.
            broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if ("com.evretec.ringtones.Audio266206.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND operates on the static loadedPlaylist; if it is null the result is
        // ERROR_EXPANDING and an ERROR broadcast with no file name or id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = loadedPlaylist;
        if (playlist != null)
        {
          final String playlistId = playlist.id;
          // Each resource ID is 0 when its extra is missing; the arrays are fetched with
          // getStringArray and handed to expand as files, titles, descriptions, types.
          final int titleRefResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int fileNameResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
          final int typeRefId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String saveToFile = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
          // A null file name differs from the empty string, so SAVE_AFTER_EXPANDING still triggers
          // a save, which savePlaylist turns into ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(saveToFile) &&
              intent.getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          // Checked before any resources are read, so a cancelled service returns without creating
          // an expander.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if ( resources != null )
            {
              // Assigned to the field before expand runs so the main thread can cancel it through
              // onStartCommand or onDestroy.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null)
              {
                final String[] files = resources.getStringArray(fileNameResId);
                final String[] titles = resources.getStringArray(titleRefResId);
                final String[] descriptions = resources.getStringArray(descriptionResId);
                final String[] types = resources.getStringArray(typeRefId);
                // Metadata is copied from the source playlist so the expanded copy keeps
                // it.
                expander.description = playlist.description;
                expander.category = playlist.category;
                expander.version = playlist.version;
                expander.author = playlist.author;
                expandedPlaylist = expander.expand( files, titles, descriptions, types ).build();
              }
            }
          }
          // If the expander was cancelled, any playlist it built is dropped and a cancel is
          // reported instead.
          if ( expander != null && expander.isCancelled() )
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if ( expandedPlaylist != null )
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // From here on loadedPlaylist is the expanded playlist, which is what a following
              // SAVE writes.
              loadedPlaylist = expandedPlaylist;
              broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
              localBroadcastManager.sendBroadcast(broadcast);
            }
            // The save runs only after the EXPANDED broadcast is sent, so PLAYLIST_SAVED or ERROR
            // follows it.
            if ( saveAfterExpanding )
              savePlaylist( expandedPlaylist, saveToFile );
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.evretec.ringtones.Audio266206.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE persists the current loadedPlaylist and does not consult the cancelled flag.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
        savePlaylist(loadedPlaylist,filename);
      }
      else if ("com.evretec.ringtones.Audio266206.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
    // Intent will auto-stop
  }

  /**
   * Called on the main thread for each delivered intent before IntentService queues it, so a
   * CANCEL can flag work the worker is already doing. The CANCEL intent is then still handed to
   * super and reaches onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // If a cancel command is received, set cancelled and exit. Otherwise use the default behavior.
    if (intent != null && "com.evretec.ringtones.Audio266206.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (playlistStore != null)
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
