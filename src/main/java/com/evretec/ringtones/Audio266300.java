/*
 * Shows a track list built from resource arrays, plays it through a bound player service, and lets
 * the user set a track as ringtone, notification or alarm sound, share it, view its details, or
 * manage its cached download. On first launch, onCreate either builds the playlist in memory or
 * asks the playlist manager service to load or expand it. The manager reports back through local
 * broadcasts, and PlaylistManagerReceiver installs the result in the playlist field, the adapter
 * and, when it is the same list, the player service. onStart binds the player and registers three
 * receivers; onStop unbinds them, unregisters them and saves the playlist. Setting a sound runs in
 * a fixed order: write-settings permission, then storage permission, then setTrackAs, with
 * pendingRequestType and pendingTrackIndex carrying the choice across each system callback.
 */
package com.evretec.ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evretec.ringtones.Playlist.AdvanceReason;
import com.evretec.ringtones.Playlist.PlaylistExpander;
import com.evretec.ringtones.Playlist.PlaylistSource;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is passed three times as `this` to the PlaylistAdapter constructor in refreshList:
 * once as context, and once each as the row click listener and the row context menu listener. The
 * same instance also handles the transport buttons through onClick.
 */
public class Audio266300 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static final String TAG = "Audio266300";

  // Data
  private static final String ACTIVITY_KEY = "Soundboard";

  // AppCompatActivity stuff
  private static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;

  // Activity parent hierarchy must be handled carefully
  private static ParentChecker sActivityHelper = new ParentChecker();

  /**
   * Read in onCreate only on a fresh launch. It holds a track index that is played once the
   * service connects or the list refreshes, whichever comes first. After use it is reset to -1.
   */
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /**
   * These bundle keys are written in onSaveInstanceState and read back in onCreate. They let the
   * track info dialogs and the status line be rebuilt after the activity is recreated.
   */
  private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVE_LAST_ERROR_MESSAGE = "LastBad7Html";
  private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  /**
   * These keys save refresh-spinner and playlist-source flags across recreation. A refresh
   * requested before the options menu exists is then still shown once the menu is created.
   */
  private static final String SAVE_START_PROGRESS_WHEN_ACTION_READY =
      "StartProgressWhenActionReady";
  private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String SAVE_STATUS_TEXT = "StatusText";

  /**
   * Repeat and shuffle modes live in this named preferences file. The list scroll index goes to
   * the activity's own getPreferences file instead, so the two are stored separately.
   */
  private static final String PREF_FILENAME = "com.evretec.ringtones.SoundBoardActivity";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";
  private static final String PREF_LIST_INDEX = "listIndex";

  /**
   * Resolves to "Audio266300_playlist.json". The same name is passed to the playlist manager for
   * load, save and expand requests, so all three refer to the same saved file.
   */
  private static final String FILENAME_PLAYLIST = TAG + "_playlist.json";

  /**
   * These dialog IDs drive showDialog, onCreateDialog and onPrepareDialog. Preparing
   * DIALOG_GET_TRACK_INFO is what starts the background lookup, and DIALOG_TRACK_INFO shows the
   * result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * These values serve three purposes: permission request codes, context menu group IDs through
   * MENU_ID_RINGTONE to MENU_ID_ALARM, and the type argument of requestStorageThenSet.
   * REQUEST_WRITE_SETTINGS is used only with startActivityForResult.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * These are the values sent to SetRingtoneService as the ringtone type and accepted by
   * getSetTypeName. They do not match the request codes one to one: REQUEST_SET_ALARM is 3 but
   * maps to TYPE_ALARM_SOUND, which is 4.
   */
  private static final int TYPE_RINGTONE = 1;
  private static final int TYPE_NOTIFICATION_SOUND = 2;
  private static final int TYPE_ALARM_SOUND = 4;

  /**
   * Context menu entries use these constants as their group ID and the track position as their
   * item ID. onContextItemSelected switches on the group to pick the action and uses the item ID
   * as the playlist index.
   */
  private static final int MENU_ID_RINGTONE = REQUEST_SET_RINGTONE;
  private static final int MENU_ID_NOTIFICATION = REQUEST_SET_NOTIFICATION;
  private static final int MENU_ID_ALARM = REQUEST_SET_ALARM;
  private static final int MENU_ID_SHARE = 4;
  private static final int MENU_ID_TRACK_INFO = 6;

  /**
   * Context menu groups for cache and playback actions, dispatched by onContextItemSelected. Their
   * values must stay distinct from the groups 1, 2, 3, 4 and 6 above, or two actions would share a
   * branch.
   */
  private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_ID_DOWNLOAD = 12;
  private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
  private static final int MENU_ID_PLAY_FROM_CACHE = 14;
  private static final int MENU_ID_PLAY_FROM_STREAM = 15;
  private static final int MENU_ID_FILE_PAUSE = 16;
  private static final int MENU_ID_FILE_STOP = 17;
  private static final int MENU_ID_FILE_CACHE_CANCEL = 18;
  private static final int MENU_ID_FILE_CACHE_DELETE = 19;

  /**
   * Appended to the playlist name in onCreate and expandPlaylist, giving
   * "Audio266300/playlist_100". Both places must build the same name.
   */
  private static final String NUMBER = "100";

  private static boolean sLoggingEnabled = true;

  /**
   * Handles the playlist manager's broadcasts. A load or expansion result replaces the playlist
   * field with the manager's copy, reapplies the current repeat and shuffle modes, and hands the
   * copy to the player service. An expansion error only stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This must be computed before the playlist field is replaced, because it compares against
        // the old list. It is true when the service is bound and either holds no playlist or holds
        // one that isSamePlaylist with ours.
        boolean isPlaylistPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService
            .getPlaylist().isSamePlaylist(playlist)));
        // Modes are read before the swap because getRepeatMode and getShuffleMode fall back to the
        // old playlist's values if the preferences cannot be read.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        // The manager passes the result through a static slot rather than in the intent. A null
        // result leaves the current playlist and adapter unchanged.
        Playlist playlistCopy = Audio266300_PlaylistManager.getLoadedPlaylist();
        if (playlistCopy != null) {
          playlist = playlistCopy;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before refreshList so the copy's current index is already aligned with the
          // service when the adapter draws the rows.
          applyLoadedQueue(playlist);
          refreshList();

          // Only the load path saves here. The expand path asked the manager to save by itself
          // through SAVE_AFTER_EXPANDING in expandPlaylist.
          savePlaylistFile();

          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so the list is rebuilt from the resource arrays. That
        // request ends in PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      } else if ("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlaylistPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService
            .getPlaylist().isSamePlaylist(playlist)));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist playlistCopy = Audio266300_PlaylistManager.getLoadedPlaylist();
        if (playlistCopy != null) {
          playlist = playlistCopy;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyLoadedQueue(playlist);
          refreshList();

          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }

        // Balances the startRefreshProgress call made in expandPlaylist. It runs even when the
        // manager returned no playlist.
        stopRefreshProgress();
      } else if ("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is a PlaylistStatus constant name. A name that matches no constant
        // makes valueOf throw IllegalArgumentException. Only ERROR_EXPANDING has an effect here.
        String statusStr = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }

    /**
     * Installs playlistCopy in the service while keeping the service's current track. If the
     * service holds a different, non-equal playlist, it returns and changes nothing. Otherwise it
     * checks whether the old current index still points at the same item in the copy, then
     * searches by item, then by uri. For example, with the service on index 3 and that item now at
     * 5 in the copy, getItem(3) differs, indexOf gives 5 and setCurrentIndex(5) runs. With no
     * service playlist, the copy is installed as is.
     */
    private void applyLoadedQueue(Playlist playlistCopy) {
      if ((audioService != null) && (playlistCopy != null)) {
        Playlist initialPlaylist = audioService.getPlaylist();
        if (initialPlaylist != null) {
          // Handle track continuity
          Playlist.prepare();
          // Both callers assign the copy to the playlist field before calling, so this compares
          // the service's playlist with the copy. When they are equal, the index search is skipped
          // and only the playback state is carried over.
          if (!initialPlaylist.isEqualTo(playlist)) {
            // A playlist of another identity is left playing. Neither setPlaylist nor the
            // playback-state copy runs on this path.
            if (!initialPlaylist.isSamePlaylist(playlistCopy)) {
              return;
            }
            int trackIndex = initialPlaylist.getCurrentIndex();
            // An index of -1, or an item at that index that no longer matches the service's
            // current item, forces a search for the item's new position.
            if ((trackIndex == -1) || (!AudioItem.areSame(playlistCopy.getItem(trackIndex), audioService.getCurrentItem()))) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null) {
                trackIndex = playlistCopy.indexOf(currentItem);
                if (trackIndex == -1) {
                  // When no item in the copy compares equal, the current item is matched by its
                  // uri string alone.
                  trackIndex = playlistCopy.indexOfUri(currentItem.uri);
                }
              } else {
                trackIndex = -1;
              }
            }
            // A search result of -1, or any index outside the copy, keeps the copy's own current
            // index.
            if (playlistCopy.isValidIndex(trackIndex)) {
              playlistCopy.setCurrentIndex(trackIndex);
            }
          }

          // The copy takes the service's playback state so swapping the playlist does not change it.
          playlistCopy.playbackState = audioService.getPlaybackState();
        }

        // Also reached when the service had no playlist. The copy then becomes the service's
        // playlist with no index search.
        audioService.setPlaylist(playlistCopy);
        audioService.playerType = 1;
      }
    }
  }

  /**
   * Reacts to player broadcasts only while the service plays this activity's playlist. Broadcasts
   * for any other list are dropped on entry.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // See if our playlist is loaded in the service
      if (!isPlayingThisPlaylist()) {
        return;
      }

      // A state change can alter how every row is drawn, so the whole adapter is refreshed, not a
      // single row.
      if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.evretec.ringtones.extra.STATE");
        intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

        // Update the list entry
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
        // Change progress bar
        if (seekBar != null) {
          // A missing position extra counts as 0. The seek bar and the time text are updated
          // together so they stay in step.
          final int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);

          // Get and update current time text
          if (currentTimeView == null) {
            // Looked up lazily because the view may not be found yet. Unlike titleView and
            // seekBar, this reference is not cleared in onStop.
            currentTimeView = findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(seekPosition));
          }
        }
      } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
        // The error text goes through setTrackTitle, which also stores it in statusText. It
        // therefore survives recreation through SAVE_STATUS_TEXT.
        String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Set by playerConnection once binding completes and cleared in onDestroy. Every use checks it
   * for null, because clicks and broadcasts can arrive before the bind finishes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Cancelled and dropped in onStop so it cannot update the list while the activity is stopped.
   */
  private CacheSyncTask cacheSyncTask;
  private boolean cacheServiceBound;
  /**
   * Filled by cacheConnection. When it is null, the download and delete menu actions start
   * AudioCacheService with intents instead of calling it directly.
   */
  private AudioCacheService cacheService;
  /**
   * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its scroll
   * position while the dialog is showing.
   */
  private View trackInfoView;
  /**
   * Content of the track info dialog. It is kept in fields and saved in the bundle so
   * onPrepareDialog can refill the dialog after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched. If it is non-null after a restore, onCreate treats
   * the progress dialog as active.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * Written by the stream lookup's error callback and read by isNewError. It is volatile so a
   * write made on another thread is seen by the UI thread.
   */
  volatile String lastErrorMessage;
  /**
   * True when the resource arrays need the playlist manager. It decides whether the refresh action
   * exists, whether onRestart reloads, and whether onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * Always reset to false in onCreate. When set, the next service connection or refreshList starts
   * the first track.
   */
  private boolean pendingAutoPlay;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
   * onDestroy and onUserLeaveHint leave playback running.
   */
  private boolean retainingInstance;
  int themeIndex = -1;

  // User Interface
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu is built, or when refreshing is not offered. startRefreshProgress
   * checks it to decide whether to expand now or defer.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner start requested before the menu existed. onCreateOptionsMenu replays the
   * request once the item is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
   * is expandable.
   */
  private boolean refreshActionNeeded;
  /**
   * True while the track info dialog is open. Both of the dialog's close paths clear it, and
   * onCreate uses it to decide how old a saved playlist may be.
   */
  boolean showingTrackInfo;

  /**
   * The list model shared with the adapter. It is also shared with the player service when the
   * service holds the same playlist.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  /**
   * Last text put in the title view. It is saved in the bundle and restored in onCreate.
   */
  private String statusText;
  private int toolbarColor;

  /**
   * -1 means no pending request. These hold the chosen action and track while a permission prompt
   * or the settings screen is open, because those callbacks do not return the track index.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from preferences in every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * One Toast is reused so quick mode toggles replace the visible text instead of queueing several
   * messages.
   */
  private Toast toast = null;

  private int initialFlags = 0xDFFFFFFF;
  private int initialMask = 0xDFFFFFFF;

  // AudioService
  private boolean serviceBound = false;
  /**
   * Prevents a second bindService while the first bind is still pending. onStop clears it together
   * with serviceBound.
   */
  private boolean serviceStartRequested = false;

  /**
   * These flags decide which context menu entries are added, and whether a selected entry acts.
   * Share starts disabled.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = false;
  private boolean shareActionVisible = false;

  /**
   * Flips on each blink tick. Starting from false, the first tick hides the time text and the
   * second shows it again.
   */
  private boolean titleVisible = false;

  /**
   * Created with the activity on the main thread. Work posted from background callbacks runs
   * there, so dialogs and views are touched only on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Recorded in onCreate. onPause compares it with the current rotation to tell a rotation apart
   * from leaving the screen.
   */
  private int initialRotation = -1;
  private int autoPlayTrack = -1;

  /**
   * Takes the service from the binder once bound. The service either receives this playlist, or
   * its matching copy replaces ours so both share one current index. Any pending autoplay then
   * starts.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder must be a ServiceBinder. A null reference from serviceRef is allowed for by the
      // check below.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      if ((playlist != null) && (audioService != null)) {
        // Find out if we have a fully loaded queue
        Playlist initialQueue = audioService.getPlaylist();
        // A service with no queue, or an empty one, is given this activity's playlist without
        // starting playback.
        if ((initialQueue == null) || (initialQueue.size() == 0)) {
          // Player has no set queue, give it ours
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        } else {
          // If the service already holds our playlist, use its copy
          if (playlist.isSamePlaylist(initialQueue)) {
            // Adopting the service's instance keeps the list and the player on the same object and
            // current index. The adapter is pointed at it too.
            playlist = initialQueue;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Set the adapter here in case it was set before the service
            // was set up
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(initialQueue);
            }
          }
        }

        // Check if we have autoplay track
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio266300_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };

  /**
   * Each tick sets the current time view's visibility from titleVisible and then flips the flag,
   * so the text alternates between shown and hidden.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Polls the player position into the seek bar and time text. It posts itself again after 1000 ms
   * only while the service reports playing, so the loop ends by itself when playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            if (currentTimeView == null) {
              currentTimeView = findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText(TimeFormatter.format(seekPosition));
            }
          } else {
            // A position of -1 means there is none. The time text shows "0:00" in that case.
            seekBar.setProgress(seekPosition);
            if (currentTimeView == null) {
              currentTimeView = findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText("0:00");
            }
          }

          // Keep updating while playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds a share line of the form "title (artist, album, year)", with empty parts and their
   * commas left out. For example, title "Song", no artist, album "Alb" and year "1999" give "Song
   * (Alb, 1999)". A web link appends a space and the uri. Without a title, the uri alone is used.
   * The result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    // Now playing: <title> (<artist>, <album>, <year>) [url]
    String nowPlayingText = "";
    if (audioItem != null) {
      // Standard name is the title
      String titleString = audioItem.title;
      if ((titleString != null) && (titleString.length() > 0)) {
        String artistString = audioItem.artist;
        String albumString = audioItem.album;
        String yearString = audioItem.year;
        // See if we have artist, album and year to display
        final boolean hasArtist;
        final boolean hasAlbum;
        final boolean hasYear;

        hasArtist = artistString != null && artistString.length() > 0;
        hasAlbum = albumString != null && albumString.length() > 0;
        hasYear = yearString != null && yearString.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText = titleString + " (";

          if (hasArtist) {
            nowPlayingText += artistString;
            if (hasAlbum) {
              nowPlayingText += ", " + albumString;
            }
            if (hasYear) {
              nowPlayingText += ", " + yearString;
            }
          } else {
            if (hasAlbum) {
              nowPlayingText += albumString;
              if (hasYear) {
                nowPlayingText += ", " + yearString;
              }
            } else {
              if (hasYear) {
                nowPlayingText += yearString;
              }
            }
          }
          nowPlayingText += ")";
        } else {
          nowPlayingText = titleString;
        }

        // Check for shoutcast and modify text if necessary
        if (audioItem.isWebLink()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.uri;
        }
      } else {
        // Use the url
        String urlString = audioItem.uri;
        if ((urlString != null) && (urlString.length() > 0)) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * The storage permission step of setting a sound. The choice is stored first. If permission is
   * missing, the request is sent with the request code equal to type, so
   * onRequestPermissionsResult can map it back. If permission is already granted, setTrackAs runs
   * at once and the stored choice is cleared.
   */
  private void requestStorageThenSet(int type, int trackIndex) {
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // showConfirmDialog gives this one listener to both buttons, so only BUTTON_POSITIVE
            // sends the request. Every other button clears the pending choice.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio266300.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestType);
                break;
              default:
                // Clear the pending request
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // Go ahead and save the file
      switch (type) {
        // The type here is a request code (1, 2 or 3) and is converted to the matching TYPE_ value
        // (1, 2 or 4) for setTrackAs.
        case REQUEST_SET_RINGTONE:
          setTrackAs(trackIndex, TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION:
          setTrackAs(trackIndex, TYPE_NOTIFICATION_SOUND);
          break;
        case REQUEST_SET_ALARM:
          setTrackAs(trackIndex, TYPE_ALARM_SOUND);
          break;
      }

      // Clear the pending request
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager to read the saved playlist with the given maximum age. The outcome arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.evretec.ringtones.Audio266300.PlaylistManager.action.LOAD", null, this, Audio266300_PlaylistManager.class);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Receives stream metadata, which may arrive off the main thread. All dialog and field work is
   * posted to handler. The title gets the stream's song title after two line separators when one
   * is present, and the status text lists online state, listeners, peak, maximum and bitrate.
   * Artist, album and year are cleared so onPrepareDialog hides those sections.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);

          String statusInfo = "";
          // The comparison uses !=, that is by reference. Only the exact instance returned by
          // TrackInfo2.empty() counts as having no details.
          if ((info != null) && (info != TrackInfo2.empty())) {
            String line_sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + line_sep + line_sep + info.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }

            // A status of 0 selects the offline text. Any other value selects the online text.
            statusInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_sep +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_sep +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + line_sep +
                getString(R.string.metadata_max_listeners, info.maxListeners) + line_sep +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
          }

          trackInfoShoutcast = statusInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewError(audioItem.uri);
        }
      });
    }
  }

  /**
   * False for a null service or an empty or null name. Otherwise it checks that the service's path
   * for that name exists on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Below API 23 the permission is treated as granted. From API 23, Settings.System.canWrite
   * decides.
   */
  private boolean canWriteSettings() {
    boolean canSet = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canSet = Settings.System.canWrite(this);
    }
    return canSet;
  }

  /**
   * Stores the choice, then on OK opens the system write-settings screen for this package.
   * onActivityResult with REQUEST_WRITE_SETTINGS then retries requestStorageThenSet using the
   * stored values.
   */
  private void requestWriteSettings(int type, int trackIndex) {
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.evretec.ringtones"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          default:
            // Clear the pending request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The same click listener serves OK and Cancel, so callers must switch on the button. The cancel
   * listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener listenerCancel) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(listenerCancel)
        .create()
        .show();
  }

  /**
   * True only for a non-null message that differs from lastErrorMessage. For example, with
   * lastErrorMessage null, "a" gives true and null gives false.
   */
  private boolean isNewError(String message) {
    boolean isNew = false;
    if (message != null) {
      isNew = !message.equals(lastErrorMessage);
    }
    return isNew;
  }

  /**
   * The text is kept in statusText as well as shown, so it survives recreation.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  /**
   * Sets the index on the local playlist first, so the service receives the list already pointing
   * at the track. Playback is requested only when the adapter yields an item and the service is
   * bound. It also binds with the play intent if no binding exists yet.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

    if ((audioItem != null) && (null != audioService)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Cleared so the next setTrackTitle looks the view up again.
      titleView = null;

      // Make sure player service starts and keeps updates coming
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
   * and a phone for ringtones. Then it asks SetRingtoneService to set the item, passing the
   * playlist folder and the TYPE_ value. Each failed check shows its own toast.
   */
  private void setTrackAs(int trackIndex, int type) {
    // Get the current external storage state
    boolean writable = isStorageMounted();
    if (writable) {
      // Get the item based on passed trackIndex
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            String typeName = getSetTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                Toast.LENGTH_LONG).show();
          } else if (!hasPhone() && type == TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getSetTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only TYPE_ values. A request code such as 3 reaches the default branch and throws
   * IllegalArgumentException.
   */
  private String getSetTypeName(int type) {
    int resId = 0;
    switch (type) {
      case TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case TYPE_NOTIFICATION_SOUND:
        resId = R.string.notification_sound;
        break;
      case TYPE_ALARM_SOUND:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Applies the mode to the service, the playlist and the preferences. commit writes
   * synchronously, so a later getRepeatMode sees the value. Callers from the options menu pass
   * null and get no toast.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      if ((toastMessage != null) && (toastMessage.length() > 0)) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(toastMessage);
          toast.show();
        }
      }
    }
  }

  /**
   * Same flow as setRepeatMode for shuffle: service, playlist, the preferences file, then an
   * optional toast.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
    if (audioService != null) {
      audioService.setShuffleMode(shuffleMode);
    }
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as having
   * none.
   */
  private boolean hasPhone() {
    TelephonyManager telManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Resolves to "soundboard_event".
   */
  private static String buildEventName() {
    return ACTIVITY_KEY.toLowerCase() + "_event";
  }

  /**
   * Seeds the manager's static slot with an empty playlist that carries the name, source, modes
   * and class name. It then sends the four resource array IDs and asks the manager to save after
   * expanding. The refresh spinner starts here, and PLAYLIST_EXPANDED or an expanding error stops
   * it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.evretec.ringtones.Audio266300.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio266300_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.name = "Audio266300/playlist_" + NUMBER;
    expander.source = PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio266300_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio266300_track_files);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio266300_track_titles);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio266300_track_descriptions);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio266300_track_types);

    // Save playlist after expanding
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
        FILENAME_PLAYLIST);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
   * scroll position. Autoplay starts only if the service is stopped, or paused on a different
   * playlist. For example, when the service is paused on this playlist, nothing restarts, yet
   * autoPlayTrack is still cleared.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    PlaylistAdapter adapter;
    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio266300);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore saved list index position
    restoreListPosition();

    if ((playlist != null) && (null != audioService)) {
      if (autoPlayTrack >= 0) {
        // See if we need to start playback if it is not already at passed track index
        boolean ourPlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylistSet)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      } else if (pendingAutoPlay) {
        // See if we need to start playback if it is not already playing
        boolean ourPlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || ((audioService.isPaused()) && !ourPlaylistSet)) {
          playTrackAt(0);
        }
        pendingAutoPlay = false;
      }

    }
  }

  /**
   * loadRepeatMode returns a value whenever the preferences object exists, defaulting to OFF. The
   * playlist, service and OFF fallbacks below apply only if that object is null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      // Get saved mode from audio player
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Mirrors getRepeatMode. A null result from loadShuffleMode falls back to the playlist, then the
   * service, then SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      // Get saved mode from audio player
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * A missing key yields OFF. A stored name that matches no RepeatMode constant makes valueOf
   * throw IllegalArgumentException.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      repeatMode =
          RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  /**
   * A missing key yields SEQUENTIAL.
   */
  private ShuffleMode loadShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode =
          ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  /**
   * Reads the index from the activity's own preferences, defaulting to 0, and scrolls there only
   * if the layout manager exists.
   */
  private void restoreListPosition() {

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int firstVisible = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
      }
    }
  }

  /**
   * Stores the first fully visible row. NO_POSITION, which happens when no row is fully visible,
   * is saved as 0.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, firstVisible);
          editor.commit();
        }
      }
    }
  }

  /**
   * False when the service or playlist is missing, or when the service holds a playlist of another
   * identity.
   */
  private boolean isPlayingThisPlaylist() {
    return ((null != audioService && (playlist != null)) && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Expands the refresh item's action view if the menu exists. Otherwise it sets
   * startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Publishes the current playlist through the manager's static slot before starting the SAVE
   * request, so the manager has the list to write.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.evretec.ringtones.Audio266300.PlaylistManager.action.SAVE", null, this, Audio266300_PlaylistManager.class);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
    Audio266300_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the row menu with the track position as every item's ID. The ringtone entry appears
   * only on devices with telephony, and share only when enabled. Invalid positions get an empty
   * menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhone()) {
          menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
          menu.add(MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
          menu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
          menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio266300_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return HANDLE_CUSTOM_WINDOW_COLOR;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sActivityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Handles the return from the write-settings screen. If permission is now granted and a full
   * pending choice exists, the storage step is retried. Otherwise the choice is cleared. super is
   * always called afterwards.
   */
  @Override
  public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          // Try perform the set again
          if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
            requestStorageThenSet(pendingRequestType, pendingTrackIndex);
          }
        } else {
          // Clear the pending request
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    // Let parent do its thing
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport controls. Play hands the playlist to the service and starts its current index, or 0
   * without a playlist. Prev and next go to the service when it plays this list. Otherwise they
   * move the local index and redraw the rows.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
          startService(intent);

          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          // Playlist is loaded by service, so send it the previous command
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          // Go to previous track
          playlist.previous();
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          // Playlist is loaded by service, so send it the next command
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          // Go to next track
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          shuffleMode = ShuffleMode.SHUFFLE;
          String message = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(shuffleMode, message);
        } else {
          shuffleMode = ShuffleMode.SEQUENTIAL;
          String message = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(shuffleMode, message);
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
        // each step.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatMode = RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Items with ID -1 go to super. For the rest, the group selects the action and the item ID is
   * the playlist index set in onCreateItemContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    int group = item.getGroupId();
    if (group == MENU_ID_TRACK_INFO) {
      // Show the track's Shoutcast stream info
      if (playlist != null) {
        final AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null) {
          pendingItem = audioItem;
          showDialog(DIALOG_GET_TRACK_INFO);
        }
      }
    } else {
      switch (group) {
        case MENU_ID_RINGTONE:
          // Save the file as the ringtone
          if (ringtoneMenuEnabled) {
            // The write-settings check comes before the storage permission, so a missing
            // write-settings permission is requested first.
            if (canWriteSettings()) {
              requestStorageThenSet(REQUEST_SET_RINGTONE, id);
            } else {
              requestWriteSettings(REQUEST_SET_RINGTONE, id);
            }
          }
          break;
        case MENU_ID_NOTIFICATION:
          // Save the file as the notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageThenSet(REQUEST_SET_NOTIFICATION, id);
            } else {
              requestWriteSettings(REQUEST_SET_NOTIFICATION, id);
            }
          }
          break;
        case MENU_ID_ALARM:
          // Save the file as the alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageThenSet(REQUEST_SET_ALARM, id);
            } else {
              requestWriteSettings(REQUEST_SET_ALARM, id);
            }
          }
          break;
        case MENU_ID_SHARE:
          // Share the current track's title
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem);
                // A fallback to the app name that uses the same listening_to format.
                if (text.length() == 0) {
                  // Replace with default text
                  text = getString(R.string.listening_to,
                      ThemeHelper.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Only remote, non-live items are downloaded. Others are consumed with no action. A
        // PendingIntent that plays the chosen index is given to the cache service to fire once the
        // download completes, either by a direct call or through an intent. It also carries a load
        // intent so the player can read the saved playlist file if it lacks it.
        case MENU_ID_DOWNLOAD_AND_PLAY: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null)) {
              if (!audioItem.isRemote()) {
                return true;
              }
              if (audioItem.type.isLiveStream()) {
                return true;
              }
              // Add intent that adds a playlist set to autoitem and selects the
              // specified item from the queue
              int requestId = RequestCodes.next();
              Playlist newPlaylist = playlist;
              String itemTitle = audioItem.title;

              // Create intent to load and play the user selected track by its index
              Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
              if (newPlaylist != null) {
                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", newPlaylist.id);
              }
              playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio266300_PlaylistManager.getPrefix());
              if (itemTitle != null && !itemTitle.isEmpty()) {
                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", itemTitle);
              }

              // Handle case where service needs to load the playlist from storage
              Intent loadIntent = Audio266300_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
              playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this,
                      RequestCodes.next(),
                      loadIntent,
                      0));

              // Create the pending action intent
              PendingIntent pendingIntent = PendingIntent.getService(this,
                  requestId,
                  playIntent,
                  0);
              if (pendingIntent != null) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri,
                      false,
                      true,
                      pendingIntent);
                } else {
                  // We'll need to start the service before accessing it
                  Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                      audioItem.uri);

                  // Specify that download should play when it becomes available
                  downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                      pendingIntent);
                  startService(downloadIntent);
                }

                buildEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }

              // Note: the player service (already running or started for download)
              // will play the track when it has been downloaded
            }
          }
        }
        break;
        // Same eligibility checks as download-and-play, but with autoplay off and no play intent.
        case MENU_ID_DOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null)) {
              if (!audioItem.isRemote()) {
                return true;
              }
              if (audioItem.type.isLiveStream()) {
                return true;
              }

              if (cacheService == null) {
                // We'll need to start the service before accessing it
                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                    audioItem.uri);
                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                cacheService.downloadFile(audioItem.uri);
              }
            }
          }
        }
        break;
        // Needs a bound cache service. Without one the selection is consumed silently.
        case MENU_ID_CANCEL_DOWNLOAD: {
          if ((playlist != null) && (cacheService != null)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;
        case MENU_ID_PLAY_FROM_CACHE:
        case MENU_ID_PLAY_FROM_STREAM: {
          playTrackAt(id);

          buildEventName();
          getActivityTitleForAnalytics();
        }
        break;
        // Pauses only when this playlist is in the service and the chosen index is its current
        // track. Any other row does nothing.
        case MENU_ID_FILE_PAUSE: {
          if (audioService != null) {
            // Check if this item is currently playing in audio service
            if (playlist != null) {
              boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean trackIndexMatches = playlistMatches ? playlist.isCurrentIndex(id) : false;
              if (playlistMatches && trackIndexMatches) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              }
            }
          }
        }
        break;
        case MENU_ID_FILE_STOP: {
          if (audioService != null) {
            // Check if this item is currently playing in audio service
            if (playlist != null) {
              boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean trackIndexMatches = playlistMatches ? playlist.isCurrentIndex(id) : false;
              if (playlistMatches && trackIndexMatches) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              }
            }
          }
        }
        break;
        // If the chosen track is the one loaded in the player, the player is reset before its
        // cache size is zeroed. Other tracks only have their size zeroed, and only when the cache
        // service is bound. The list redraws whenever something changed.
        case MENU_ID_FILE_CACHE_CANCEL: {
          if ((audioService != null) && (playlist != null)) {
            boolean updatedCache = false;

            // Stop the player service if this item is playing or paused
            boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackIndexMatches = playlistMatches ? playlist.isCurrentIndex(id) : false;
            if (playlistMatches && trackIndexMatches) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              audioService.reset();
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(id), 0);
              }
              updatedCache = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(id), 0);
              updatedCache = true;
            }

            if (updatedCache) {
              RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
        case MENU_ID_FILE_CACHE_DELETE: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              if (cacheService == null) {
                Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                    audioItem.uri);
                startService(deleteIntent);
              } else {
                cacheService.deleteCachedFile(audioItem.uri);
              }
            }
          }
        }
        break;
        // Unknown groups are passed to super instead of being consumed.
        default:
          return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  /**
   * Sets up the list, then restores dialog and status state, then reads autoplay on a fresh launch
   * only. Next it picks the playlist source: if the manager is already loading or expanding, it
   * waits for its broadcasts; if the playlist is expandable, it requests a load; otherwise it
   * builds the playlist in memory and shows it at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio266300_activity_title);

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      themeIndex = ThemeHelper.getThemeColor(this);
    }
    boolean showingStatus = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
      lastErrorMessage = savedInstanceState.getString(SAVE_LAST_ERROR_MESSAGE);
      // A non-null restored item means the progress dialog was active. showingStatus then prevents
      // the saved playlist from being treated as stale.
      pendingItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
      if (pendingItem != null) {
        showingStatus = true;
      }
      trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
      refreshActionNeeded = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
    }

    // Get intent if it exists
    Intent intent = getIntent();
    // Skipped on recreation so a rotation does not trigger autoplay a second time.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    pendingAutoPlay = false;

    // See if we have an existing playlist
    boolean hasPlaylist = Audio266300_PlaylistManager.isLoadingOrExpanding(this);
    if (!hasPlaylist) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio266300_track_types,
          R.array.Audio266300_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        // With neither dialog active, a saved playlist up to one day old is accepted. For example,
        // when the track info dialog was open before a rotation, stale is false and 0 is passed as
        // the maximum age.
        boolean stale = !showingTrackInfo && !showingStatus;
        loadPlaylist(stale ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio266300/playlist_" + NUMBER;
        PlaylistExpander filledExpander = expander.addTracks(this,
            R.array.Audio266300_track_files,
            R.array.Audio266300_track_titles,
            R.array.Audio266300_track_descriptions,
            R.array.Audio266300_track_types);
        filledExpander.source = PlaylistSource.MANUAL;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = getRepeatMode();
        filledExpander.className = getClass().getName();
        this.playlist = filledExpander.build();
        refreshList();
      }
    } else {
      // After recreation these flags were already restored from the bundle, so they are recomputed
      // only on a fresh launch.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio266300_track_types,
            R.array.Audio266300_track_files);
        refreshActionNeeded = playlistExpandable;
      }

      // An expansion still running from before gets its spinner back.
      if (Audio266300_PlaylistManager.isExpanding(this)) {
        // Playlist is being updated, listen for updates and watch progress
        startRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    // The rotation at creation time, used as the baseline that onPause compares against.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
  }

  /**
   * Builds the two dialogs once. The info dialog keeps its inflated view in trackInfoView, and
   * both of its close paths clear showingTrackInfo. Cancelling the progress dialog cancels the
   * lookup and removes the dialog, so the next showDialog builds it again and prepares it anew.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
      break;
      case DIALOG_GET_TRACK_INFO: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
      }
      break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    // With the share action visible, the item is pinned to the toolbar with its icon. Otherwise
    // the item is removed.
    if (shareActionVisible) {
      MenuItem item
          = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needed. A spinner start deferred by startRefreshProgress
    // is applied now that the item exists.
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Let parent handle its options
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

  /**
   * Stops playback unless the activity is being recreated with a retained instance. It cancels any
   * info lookup and drops the service and pending references before super runs.
   */
  @Override
  public void onDestroy() {
    // Make sure service knows we are going away to prevent a leak
    if ((audioService != null) && (!retainingInstance)) {
      if (audioService.isPlaying()) {
        // Stop playback in the player service
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Repeat and shuffle items count as handled only when a playlist exists; otherwise super handles
   * them. Refresh saves the scroll position before expanding, so refreshList can restore it.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    switch (id) {
      case R.id.stop: {
        handled = true;
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      break;
      case R.id.refresh: {
        handled = true;
        saveListPosition();
        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();
      }
      break;
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
      }
      break;
      case R.id.repeat_mode_off: {
        RepeatMode repeatMode = RepeatMode.OFF;
        if (playlist != null) {
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;
      case R.id.repeat_mode_single: {
        RepeatMode repeatMode = RepeatMode.ONE_TRACK;
        if (playlist != null) {
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;
      case R.id.repeat_mode_all: {
        RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
        if (playlist != null) {
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;
      case R.id.shuffle_mode_off: {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          setShuffleMode(shuffleMode, null);
          handled = true;
        }
      }
      break;
      case R.id.shuffle_mode_on: {
        ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        if (playlist != null) {
          setShuffleMode(shuffleMode, null);
          handled = true;
        }
      }
      break;
      case R.id.share: {
        handled = true;
        String nowPlayingText = "";
        // An active service supplies the title, unless it equals the no_track string. A web link
        // appends the uri. Without an active service, the playlist's current item is used, and an
        // empty result falls back to the app name.
        if ((audioService != null) && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingTitle();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, trackTitle);
          }

          // Check for shoutcast and modify text if necessary
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isWebLink()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0) {
          // Replace default text
          nowPlayingText = getString(R.string.listening_to,
              ThemeHelper.getAppName(this, themeIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Stops playback when the screen is left, unless the rotation changed. For example, with an
   * initial rotation of 0 and a current rotation of 1, playback continues. The list position is
   * always saved, and retainingInstance is reset so only a retain during this teardown counts.
   */
  @Override
  public void onPause() {
    super.onPause();

    // Stop playback when leaving, unless only the rotation changed
    if (audioService != null) {
      if (audioService.isPlaying()) {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
          int rotation = display.getRotation();
          if (initialRotation == rotation) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
      }
    }

    // Always save current playlist position
    saveListPosition();

    retainingInstance = false;
  }

  /**
   * For the info dialog, each section (artist, album, year, stream status, description) is shown
   * only when its text is non-empty. For the progress dialog, preparing it starts the lookup that
   * fills those fields.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {
        if ((showingTrackInfo) && (trackInfoView != null)) {
          TextView titleView = trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String title = getString(R.string.track_has_no_title);
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
              title = trackInfoTitle;
            }
            titleView.setText(title);
          }

          View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineLayout = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeadingLayout != null) {
              artistHeadingLayout.setVisibility(View.VISIBLE);
            }
            if (artistLineLayout != null) {
              artistLineLayout.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingLayout != null) {
              artistHeadingLayout.setVisibility(View.GONE);
            }
            if (artistLineLayout != null) {
              artistLineLayout.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }

          View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
          View albumLineLayout = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeadingLayout != null) {
              albumHeadingLayout.setVisibility(View.VISIBLE);
            }
            if (albumLineLayout != null) {
              albumLineLayout.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingLayout != null) {
              albumHeadingLayout.setVisibility(View.GONE);
            }
            if (albumLineLayout != null) {
              albumLineLayout.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }

          View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
          View yearLineLayout = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeadingLayout != null) {
              yearHeadingLayout.setVisibility(View.VISIBLE);
            }
            if (yearLineLayout != null) {
              yearLineLayout.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingLayout != null) {
              yearHeadingLayout.setVisibility(View.GONE);
            }
            if (yearLineLayout != null) {
              yearLineLayout.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeadingLayout != null) {
              shoutcastHeadingLayout.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineLayout != null) {
              shoutcastLineLayout.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingLayout != null) {
              shoutcastHeadingLayout.setVisibility(View.GONE);
            }
            if (shoutcastLineLayout != null) {
              shoutcastLineLayout.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }

          View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineLayout = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeadingLayout != null) {
              descriptionHeadingLayout.setVisibility(View.VISIBLE);
            }
            if (descriptionLineLayout != null) {
              descriptionLineLayout.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting delays the scroll until the view is laid out, so the restored
                // trackInfoScrollY is applied.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeadingLayout != null) {
              descriptionHeadingLayout.setVisibility(View.GONE);
            }
            if (descriptionLineLayout != null) {
              descriptionLineLayout.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
      }
      break;
      case DIALOG_GET_TRACK_INFO: {
        final AudioItem item = pendingItem;
        if (item != null) {
          final boolean isStream = item.type.isLiveStream();
          if (isStream) {
            // The stream uri is compared with lastErrorMessage through isNewError. If they are
            // equal, no lookup runs and the dialog shows TrackInfo2.empty() instead.
            if (isNewError(item.uri)) {
              pendingItem = item;

              StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                @Override
                public final void onMetadata(TrackInfo2 metadata) {
                  showTrackInfo(item, metadata);
                }

                @Override
                public final void onError(String message, int code) {
                  // Only error codes -3 and -1 are remembered as lastErrorMessage.
                  if ((code == -3) || (code == -1)) {
                    lastErrorMessage = message;
                  }
                }
              };

              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] {item.uri});
            } else {
              showTrackInfo(item, TrackInfo2.empty());
            }
          } else {
            // File item
            pendingItem = item;
            // A file lookup fills artist, album and year from the result, or empties them for a
            // null result. It then swaps the progress dialog for the info dialog.
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public final void onTrackInfo(TrackInfo trackInfo) {
                removeDialog(DIALOG_GET_TRACK_INFO);
                pendingItem = null;
                trackInfoTitle = item.title;
                if (trackInfo != null) {
                  trackInfoArtist = trackInfo.artist;
                  trackInfoAlbum = trackInfo.album;
                  trackInfoYear = trackInfo.year;
                } else {
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                }
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                trackInfoTask = null;
                showDialog(DIALOG_TRACK_INFO);
              }
            };

            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String trackPath = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // A playlist folder is prefixed to the asset path. For example, folder "sounds"
                // and uri "a.mp3" open "sounds/a.mp3".
                if ((folder != null) && !"".equals(folder)) {
                  trackPath = folder + "/" + trackPath;
                }
                task.execute(new AssetFileDescriptor[] {getAssets().openFd(trackPath)});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GET_TRACK_INFO);
                      pendingItem = null;
                      trackInfoTask = null;
                      trackInfoTitle = item.title;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] {item.uri});
            }
          }
        } else {
          // With no pending item, the progress dialog is removed and a toast reports the failure.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                Toast.makeText(Audio266300.this, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
      break;
    }
  }

  /**
   * Checks the repeat submenu radio item that matches the current mode. OFF, and any mode not
   * listed, selects repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set the radio button for repeat mode
    MenuItem item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int itemId = R.id.repeat_mode_off;
        RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = submenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code equals the REQUEST_SET_ value used when asking, which picks the TYPE_ value
   * for setTrackAs. The pending choice is cleared in every branch, including a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(pendingTrackIndex, TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_SET_NOTIFICATION: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
        }
        break;
      }
      case REQUEST_SET_ALARM: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(pendingTrackIndex, TYPE_ALARM_SOUND);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear the pending request
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When the playlist is expandable, this resets the AdManager and acts on the manager's stored
   * status. EXPANDED runs a fresh expansion, SAVED loads a saved file up to one day old, and other
   * statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.reset();
      // See if we have expanded playlist
      PlaylistStatus playlistStatus = Audio266300_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is being retained, so onDestroy leaves playback running.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll position is saved only while the info dialog is showing. Otherwise the key is
   * absent and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
    }

    outState.putString(SAVE_LAST_ERROR_MESSAGE, lastErrorMessage);

    outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      // Save current scroll position if track info is showing
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(SAVE_NEED_REFRESH_ACTION, refreshActionNeeded);
    outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(SAVE_STATUS_TEXT, statusText);
  }

  /**
   * Binds the player service only if no bind exists or is pending, and registers each receiver
   * only once. onStop undoes all of this, so every onStart starts from a clean state.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Make sure anything needing preferences perform its setup
    playerMode = PodcastPreferences.getPlayerType(this);

    // Make sure service starts and keeps updates going
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;

      Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Start listening for changes from the service
    if (audioServiceReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
      iFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
      }
    }

    // Start listening for changes from the SetRingtone service
    if (setRingtoneReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
      }
    }

    // Start listening for changes from the PlaylistManager
    if (playlistManagerReceiver == null) {
      IntentFilter iFilter = new IntentFilter("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.evretec.ringtones.Audio266300.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
      }
    }
  }

  /**
   * Saves the playlist only when it is expandable and the manager is not already saving or
   * expanding. It then unbinds and resets both bind flags so the next onStart binds again, and
   * unregisters and clears each receiver.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Save the playlist to disk
    if (playlistExpandable && (!Audio266300_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistFile();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }

    // Unregister for audio service updates
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Unregister for setRingtone service updates
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // Unregister for playlist manager updates
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Null these to force updating if changed by service
    titleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    // A color of -1 is treated as no color and leaves toolbarColor unchanged.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // Stop playback when the user leaves the activity
    if ((audioService != null) && !retainingInstance) {
      if (audioService.isPlaying()) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Brings the cache state of every playlist item in line with the files and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute. It is read from the background thread in doInBackground.
     */
    Audio266300 activity;

    /**
     * Walks every playlist item and brings its cache entry in line with the files on disk, the
     * cache settings and the player. It returns whether any entry changed, boxed as a Boolean for
     * onPostExecute. With no player bound, only pinned and downloaded entries are reconciled.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // A pinned entry is unpinned when caching is off or its file no longer exists.
                if (cacheItem.pinned) {
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemPinned(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemPinned(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, a queued remote non-live item is started here. The loop
                // itself does not wait for the download.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playlistMatches || !isCurrent)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item gets STREAMING, PLAYING or PAUSED from the player. A stopped
              // player skips it, leaving its state as set above.
              if (playlistMatches && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player, only pin reconciliation runs. Each item that needs no change is
          // skipped with continue, so changed stays accurate.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemPinned(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemPinned(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The list is redrawn only if the task was not cancelled and reported a change.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
