/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, picking
 * the work by the intent's action string and answering each with a broadcast through
 * LocalBroadcastManager. A successful load or expansion replaces the static loadedPlaylist, which
 * later EXPAND and SAVE requests work on, so a playlist must be loaded (or set through
 * setLoadedPlaylist) before expanding or saving. Every state change goes through setStatus, which
 * keeps the status field and a private SharedPreferences entry in step, so the static status
 * queries can read progress from any context. A CANCEL request is caught in onStartCommand on the
 * main thread, before it is queued, and flags the running loader or expander.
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

public class Audio266205_PlaylistManager extends IntentService
{
  // Loads, expands and saves playlists in the background and reports the results through local broadcasts.

  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy read these fields on the main thread while
   * onHandleIntent writes them on the worker thread; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read this field, so it must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the latest load or save; each call replaces it, so a CANCEL or onDestroy
   * reaches only the most recent one.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL request and never cleared, so it stays true for the rest of this service
   * instance: later LOAD requests with a file name end as CANCELLED_LOADING, later EXPAND requests
   * stop before expanding, and SAVE does not check it.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by every instance of this service and outlives the service; LOAD and
   * EXPAND replace it on success and SAVE writes it out.
   */
  private static Playlist loadedPlaylist; // There can be only one

  public Audio266205_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio266205_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent for this service with a max age of 0, so the file is accepted
   * however old it is, whereas a LOAD intent without that extra gets a one-day limit in
   * onHandleIntent.
   */
  static Intent newLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.evretec.ringtones.Audio266205.PlaylistManager.action.LOAD", null, context, Audio266205_PlaylistManager.class );
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
    return intent;
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the file is
   * fresh enough; every other outcome returns null and leaves the reason in status: STALE,
   * NOT_FOUND or ERROR_LOADING, or the caller's LOADING when the loader reports failure or
   * cancellation without throwing.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMillis )
  {
    Playlist result = null;
    playlistStore = new Playlist.PlaylistLoader();
    if ( playlistStore != null )
    {
      try
      {
        // The time is taken before loading, so the age is measured from when the request began,
        // not from when the read finished.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if ( playlistStore.isCancelled() || playlistStore.hasFailed())
          return result;
        long age = now - playlistStore.timestamp;
        // With maxAgeMillis of 86,400,000 (one day), a file stamped 90,000,000 ms before now gives
        // an age of 90,000,000, which exceeds the limit and is STALE; a stamp in the future gives
        // a negative age and is also rejected. A limit of 0 or less skips both checks.
        if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) )
        {
          setStatus(PlaylistStatus.STALE);
          return result;
        }
        result = playlistStore.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the new playlist before onHandleIntent stores it in loadedPlaylist
        // and broadcasts PLAYLIST_LOADED.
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
   * Reads the last status written by writeStatusPref from the same preferences file, so it works
   * from any context without a reference to the running service; with no stored entry it returns
   * UNKNOWN.
   */
  static PlaylistStatus readStatus( ContextWrapper contextWrapper )
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = contextWrapper.getSharedPreferences("com.evretec.ringtones.Audio266205.PlaylistManager", Context.MODE_PRIVATE);
    if ( pref != null )
    {
      if ( pref.contains("STATUS") )
        result = PlaylistStatus.valueOf( pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
    }
    return result;
  }

  /**
   * Returns the common start of this service's action and broadcast names; the extra keys use a
   * different prefix and do not begin with this one.
   */
  public static String getActionPrefix()
  {
    return "com.evretec.ringtones.Audio266205.PlaylistManager.";
  }

  /**
   * Lets other code set the playlist that later EXPAND and SAVE requests use, without going
   * through a LOAD.
   */
  static void setLoadedPlaylist( Playlist playlist )
  {
    loadedPlaylist = playlist;
  }

  /**
   * Writes the playlist through a new loader wrapping it; on success status becomes SAVED and
   * PLAYLIST_SAVED carries the file name. A null playlist, a null or empty file name or an
   * IOException all end as ERROR_SAVING with an ERROR broadcast, whose file name extra is left out
   * when the name is null.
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
   * Updates the field and the stored preference together, so the main-thread checks and the static
   * queries agree with what the worker is doing.
   */
  private void setStatus( PlaylistStatus status )
  {
    this.status = status;
    writeStatusPref( "STATUS", status );
  }

  private void broadcastSaved( String fileName )
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * commit writes synchronously, so the new status is stored before the worker moves on and
   * readStatus sees it at once.
   */
  private void writeStatusPref( String key, PlaylistStatus value )
  {
    SharedPreferences pref = getSharedPreferences("com.evretec.ringtones.Audio266205.PlaylistManager", Context.MODE_PRIVATE);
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
   * The STATUS extra carries the current status name, which is how receivers tell a cancel from a
   * load, expand or save error; null arguments are left out of the broadcast.
   */
  private void broadcastError( String fileName, String playlistId )
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.ERROR" );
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
   * EXPANDING also counts as loading here.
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
    // Every broadcast goes through this manager, so it must be set before onHandleIntent runs;
    // onCreate precedes any intent delivery.
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Tell worker to quit if running
    if ( status != PlaylistStatus.SAVING )
    {
      // A loader that is saving is left alone, so destroying the service does not mark a write in
      // progress as cancelled; only a pending or running load is marked cancelled.
      if (playlistStore != null)
      {
        if (playlistStore.isPending() || playlistStore.isRunning())
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status is.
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
      // LOAD sets LOADING first, then checks the file name; a missing or empty name fails at once
      // without creating a loader.
      if ("com.evretec.ringtones.Audio266205.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
        // This default applies only when the extra is missing; newLoadIntent always sets it to 0.
        long maxAgeMillis = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 ); // Default 1 day
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError( filename, null );
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loading, so a CANCEL that arrived before or during this
          // request wins over a successful result, and the playlist is then not stored.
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
              broadcast.setAction("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast is sent, so a receiver that calls getLoadedPlaylist
              // sees the new playlist.
              loadedPlaylist = playlist;
              broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename );
              broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
              localBroadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
            // or still LOADING.
            broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if ("com.evretec.ringtones.Audio266205.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND works on the static loadedPlaylist; when none is present it ends as
        // ERROR_EXPANDING with an ERROR broadcast carrying neither file name nor id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = loadedPlaylist;
        if (playlist != null)
        {
          final String playlistId = playlist.id;
          // The four resource IDs default to 0 when their extras are missing and are read below
          // with getStringArray; the expander receives files, titles, descriptions and types in
          // that order.
          final int titleRefResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int fileNameResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
          final int typeRefId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String saveToFile = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
          // A missing file name is not the empty string, so with SAVE_AFTER_EXPANDING set it still
          // asks for a save, which savePlaylist then reports as ERROR_SAVING.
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
              // Stored in the field before expanding so that onStartCommand or onDestroy can
              // cancel it from the main thread while expand runs.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null)
              {
                final String[] files = resources.getStringArray(fileNameResId);
                final String[] titles = resources.getStringArray(titleRefResId);
                final String[] descriptions = resources.getStringArray(descriptionResId);
                final String[] types = resources.getStringArray(typeRefId);
                // The expanded playlist keeps the source playlist's description, category, version
                // and author.
                expander.description = playlist.description;
                expander.category = playlist.category;
                expander.version = playlist.version;
                expander.author = playlist.author;
                expandedPlaylist = expander.expand( files, titles, descriptions, types ).build();
              }
            }
          }
          // A cancel during expand takes precedence even if a playlist was built, and that result
          // is then dropped.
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
              broadcast.setAction("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces loadedPlaylist, so a later SAVE writes the expanded
              // form.
              loadedPlaylist = expandedPlaylist;
              broadcast.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
              localBroadcastManager.sendBroadcast(broadcast);
            }
            // Saving starts after the EXPANDED broadcast is sent, so that broadcast is followed by
            // PLAYLIST_SAVED or ERROR.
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
      else if ("com.evretec.ringtones.Audio266205.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes whatever loadedPlaylist holds at this moment and ignores the cancelled flag.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
        savePlaylist(loadedPlaylist,filename);
      }
      else if ("com.evretec.ringtones.Audio266205.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
    // Intent will auto-stop
  }

  /**
   * Runs on the main thread when an intent is delivered, before IntentService queues it, so a
   * CANCEL reaches the worker while it is still busy with an earlier request. The CANCEL intent is
   * still passed to super and later reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // If a cancel command is received, set cancelled and exit. Otherwise use the default behavior.
    if (intent != null && "com.evretec.ringtones.Audio266205.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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
