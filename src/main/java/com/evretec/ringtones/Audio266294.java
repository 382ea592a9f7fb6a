/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound playback service,
 * and lets the user set a track as ringtone, notification or alarm sound, share it or view its
 * info. The playlist is either built straight from resource arrays in onCreate or requested from
 * the playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the playback service and registers the receivers,
 * playbackConnection and setPlaylist reconcile the service's playlist with this one, and onStop
 * saves, unbinds and unregisters. Setting a sound goes through a write-settings check, then a
 * storage permission check, then SetRingtoneService, with pendingRequestType and
 * pendingRingtoneType carrying the request across dialogs and system callbacks. Track info is
 * fetched by an async task started from onPrepareDialog and shown in a second managed dialog.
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
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

public class Audio266294 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Builds the share text for an item: the title, then any of artist, album and year in
   * parentheses, then the url for web links, all passed as the argument of the listening_to
   * string. A null item, or one with neither title nor url, formats an empty title into that
   * string.
   */
  private String describeItem(final AudioItem item) {
    String title = "";
    if (item != null) {
      final String track = item.title;
      if (track != null && track.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        String expanded;
        // With none of the optional parts present the title stands alone, with no empty "()" after
        // it.
        if (!hasArtist && !hasAlbum && !hasYear) {
          expanded = track;
        } else {
          // Parts appear in the order artist, album, year, and only the first present part goes in
          // without a leading comma; for example title "Bell", no artist, album "Tones", year
          // "2001" gives "Bell (Tones, 2001)".
          expanded = track + " (";
          if (hasArtist) {
            expanded += artist;
            if (hasAlbum) {
              expanded += ", " + album;
            }
            if (hasYear) {
              expanded += ", " + year;
            }
          } else if (hasAlbum) {
            expanded += album;
            if (hasYear) {
              expanded += ", " + year;
            }
          } else if (hasYear) {
            expanded += year;
          }
          expanded += ")";
        }
        // For web links the url follows the text after a single space; the length check matters
        // only when the text is empty, and here it always holds the non-empty title.
        if (item.isWebLink()) {
          if (expanded.length() > 0) {
            expanded += " ";
          }
          title = expanded + item.url;
        } else {
          title = expanded;
        }
      } else {
        // Without a title the url alone is used, and with neither the title stays empty.
        final String url = item.url;
        if (url != null && url.length() > 0) {
          title = item.url;
        }
      }
    }
    // The built text is the format argument, so callers get the full listening_to sentence rather
    // than the bare title.
    return getString(R.string.listening_to, title);
  }

  /**
   * Returned as the analytics activity type and lowercased by eventName, which gives
   * "soundboard_event".
   */
  private static final String EVENT_CATEGORY = "Soundboard";

  /**
   * Shared preference file holding the repeat and shuffle modes, stored under REPEAT_KEY and
   * SHUFFLE_KEY as enum constant names.
   */
  private static final String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
  private static final String REPEAT_KEY = "REPEAT_MODE";
  private static final String SHUFFLE_KEY = "SHUFFLE_MODE";
  /**
   * Keys for the saved instance state; each is written in onSaveInstanceState and read back in
   * onCreate, so a key must stay the same on both sides.
   */
  private static final String LAST_ERROR_KEY = "LastBad7Html";
  private static final String PENDING_GETINFO_KEY = "GettingTrackInfo";
  private static final String SHOWING_INFO_KEY = "ShowingTrackInfo";
  private static final String INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String INFO_YEAR_KEY = "TrackInfoYear";
  private static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String INFO_SCROLLY_KEY = "TrackInfoScrollY";
  private static final String REFRESH_PROGRESS_KEY = "StartProgressWhenActionReady";
  private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";

  /**
   * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen; it stays clear of the permission request
   * codes 1 to 3 used by handleStoragePermission, so onActivityResult and
   * onRequestPermissionsResult can tell them apart.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  private static String eventName() {
    return EVENT_CATEGORY.toLowerCase() + "_event";
  }

  /**
   * Static, so every instance of the activity shares the same checker used by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  private boolean shareOnActionBar = false;

  /**
   * Each flag gates both adding the matching context menu entry and acting on it in
   * onContextItemSelected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = false;
  /**
   * Track info fields filled by showTrackInfo or the TrackInfoCallback and read by onPrepareDialog
   * when the info dialog is shown; all are saved and restored across recreation.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched; it is saved with the state, and a restored non-null
   * value makes onCreate reload the cached playlist with a maximum age of zero.
   */
  AudioItem pendingItem;
  /**
   * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask activeTask;
  /**
   * Url of the last live stream whose info fetch reported code -3 or -1; hasNewError compares
   * against it so the same stream is not fetched again.
   */
  volatile String lastErrorHtml;
  /**
   * Last text written by setTitleText, kept so it can be put back after recreation.
   */
  private String statusText;
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  private View trackInfoView;

  private Playlist playlist;
  /**
   * Both are -1 when no sound-setting request is pending; pendingRequestType is 1, 2 or 3 for
   * ringtone, notification or alarm, and pendingRingtoneType holds the list position of the chosen
   * item.
   */
  private int pendingRequestType = -1;
  private int pendingRingtoneType = -1;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * serviceBinding stops onStart from binding twice while a bind is under way; serviceBound is set
   * once the connection reports in, and onStop clears both after unbinding.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  private boolean cacheBound;
  /**
   * Display rotation when the activity was created; onPause compares it with the current rotation
   * to tell a rotation from leaving the screen.
   */
  private int startRotation = -1;
  /**
   * Track to play once a playlist and the service are both ready, taken from the launching intent;
   * it is reset to -1 after its first use, so it fires once.
   */
  private int autoPlayTrack = -1;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private final Handler handler = new Handler();

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  /**
   * Set when a configuration change keeps a non-configuration instance, so onDestroy and
   * onUserLeaveHint leave playback running; onPause clears it again.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheSyncTask cacheSyncTask;
  private int toolbarColorValue;
  /**
   * -1 means no accent colour yet; onCreate fills it in from the theme.
   */
  int accentColor = -1;
  private Toast toast = null;
  private int lastLayoutFlags = -536870913;
  private int lastSavedFlags = -536870913;
  boolean showingTrackInfo;
  /**
   * refreshNeeded decides whether the refresh menu item is kept, refreshInProgress asks for the
   * progress view once the menu exists, and refreshPending makes the next list refresh or service
   * connection start track 0.
   */
  private boolean refreshNeeded, refreshInProgress, refreshPending;
  /**
   * Current phase of the blink; the blinker flips it on every tick.
   */
  private boolean blinkVisible = false;

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className,
                                         final IBinder service) {
      final ServiceBinder binder = (ServiceBinder) service;
      // The binder carries a reference to the service object itself, so the activity calls the
      // service directly from here on.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      if (playlist != null && audioService != null) {
        //Reuse the service's playlist if it is the same one, otherwise hand this one to the service
        final Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, simply takes this activity's list; each
        // handover also sets player type 1 and turns auto-advance off.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoAdvance(false);
        } else {
          // When both lists are the same, the activity adopts the service's instance so both share
          // one current index and state, and the adapter is pointed at it; a different, non-empty
          // service list is left alone.
          if (playlist.isSame(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending auto-play track wins over a pending refresh, and both flags are cleared after
        // playing, so neither fires a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className,
                                         final IBinder service) {
      final ServiceBinder binder = (ServiceBinder) service;
      // Same binder pattern as the playback connection, giving direct access to the cache service
      // object.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // The shared file is selected first, then mergeAndDelete is called with this activity's own
      // cache file name.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio266294_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      cacheBound = false;
      // The cached loader is dropped together with the cache service binding.
      cacheHelper = null;
    }
  };

  private PlaylistLoader cacheHelper;

  //Toggles the visibility of the current time text
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  //Updates the seek bar and current time once a second while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
          // A position of -1 still goes to the seek bar as is, but the text falls back to "0:00"
          // instead of formatting -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Receives the playback service's local broadcasts; everything is ignored unless the service is
   * playing this activity's own playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) return;

      if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.evretec.ringtones.extra.STATE");
        intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
        // A state change can alter any row's play indicator, so the whole list is redrawn.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 when it is absent.
          final int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
        // The error message goes through setTitleText, which also stores it in statusText, so it
        // survives recreation.
        String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Receives the playlist manager's local broadcasts and installs a loaded or expanded playlist,
   * expands from resources when nothing could be loaded, and hides the refresh progress on
   * expansion or expansion error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Worked out before playlist is replaced, since the test compares the service's list with
        // the old one; a service holding no list counts as a match.
        final boolean useServiceList;
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          useServiceList = (servicePlaylist == null || servicePlaylist.isSame(playlist));
        } else {
          useServiceList = false;
        }
        // The saved repeat and shuffle preferences override whatever modes the loaded file held.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedList = Audio266294_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylist(playlist);
          refreshList();
          // A loaded list is saved straight back; the expanded branch below skips this because
          // expandPlaylist already asked the manager to save after expanding.
          savePlaylist();
          if (useServiceList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Nothing usable was loaded, so the list is rebuilt from the resource arrays, which in
        // turn shows the refresh progress.
        expandPlaylist();
      } else if ("com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        final boolean useServiceList;
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          useServiceList = (servicePlaylist == null || servicePlaylist.isSame(playlist));
        } else {
          useServiceList = false;
        }
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedList = Audio266294_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylist(playlist);
          refreshList();
          if (useServiceList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        hideRefreshProgress();
      } else if ("com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        final String statusKey = intent.getStringExtra(
            "com.evretec.ringtones.PlaylistManager.extra.STATUS");
        if (statusKey != null) {
          // valueOf throws IllegalArgumentException for a name that is no PlaylistStatus constant;
          // of the known ones, only ERROR_EXPANDING has an effect here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  //Carries the service's current track over to the newly loaded playlist and hands it to the service
  private void setPlaylist(final Playlist loadedList) {
    // Nothing happens without a bound service and a loaded list. If the service holds a list that
    // matches neither the activity's list nor loadedList, the service keeps its own list
    // untouched. Otherwise the service's current track is located in loadedList, its playback state is
    // copied over, and loadedList is handed to the service.
    if (audioService != null && loadedList != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSame(loadedList)) {
            return;
          }
          // The service's current index is kept when the loaded list holds the same item at that
          // position; otherwise the current item is searched for, first as an item and then by
          // url.
          int playlistIndex = servicePlaylist.getCurrentIndex();
          if (playlistIndex == -1 ||
              !AudioItem.areSame(loadedList.getItem(playlistIndex), audioService.getCurrentItem())) {
            //The active item has changed or there is no current index to update
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              playlistIndex = loadedList.indexOf(currentItem);
              // The url lookup finds the track when the item itself is not found; for example, a
              // track the service plays at index 3 that now sits at index 5 in the reloaded list
              // ends up with index 5.
              if (playlistIndex == -1) {
                playlistIndex = loadedList.indexOfUrl(currentItem.url);
              }
            } else {
              playlistIndex = -1;
            }
          }
          // An index of -1 or out of range leaves the loaded list's own current index as it was.
          if (loadedList.isValidIndex(playlistIndex)) {
            loadedList.setCurrentIndex(playlistIndex);
          }
        }
        // Copying the playback state keeps the service going across the swap.
        loadedList.playbackState = audioService.getPlaybackState();
      }
      // Reached whenever the service list matches the activity's list or the loaded one, and also
      // when the service had no list at all.
      audioService.setPlaylist(loadedList);
      audioService.playerType = 1;
    }
  }

  /**
   * Records the request, then takes one of three paths: if storage permission is missing, show a
   * rationale dialog or ask directly, using requestType as the request code so
   * onRequestPermissionsResult can map it back; if it is granted, act at once.
   */
  private void handleStoragePermission(final int requestType, final int tag) {
    Audio266294.this.pendingRequestType = requestType;
    Audio266294.this.pendingRingtoneType = tag;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Declining drops the pending request so a later callback does nothing.
                    pendingRequestType = -1;
                    Audio266294.this.pendingRingtoneType = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is read from the field at click time, which
                    // handleStoragePermission set just before showing the dialog.
                    ActivityCompat.requestPermissions(Audio266294.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                    break;
                  case DialogInterface.BUTTON_NEUTRAL:
                  default:
                    pendingRequestType = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }}, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            Audio266294.this.pendingRingtoneType = -1;
          }});
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    } else {
      // Types map 1 to ringtone, 2 to notification and 3 to alarm, the same numbers used as
      // context menu group ids; any other type does nothing but still clears the pending request.
      switch (requestType) {
        case 1:
          setRingtoneForItem(tag, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneForItem(tag, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneForItem(tag, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      Audio266294.this.pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file, accepting it only if it is younger
   * than millisecsOldCache; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast.
   */
  private void loadPlaylist(final long millisecsOldCache) {
    final Intent loadIntent = new Intent("com.evretec.ringtones.Audio266294.PlaylistManager.action.LOAD",
        null, this, Audio266294_PlaylistManager.class);
    loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
        "Audio266294_playlist.json");
    //Load the cached playlist only if it is not older than this
    loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
        millisecsOldCache);
    startService(loadIntent);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Sets the playlist's current index, then, if the adapter has an item at that position and the
   * service is connected, hands the list to the service and starts its play action for that index;
   * the index is changed even when nothing plays.
   */
  private void playTrack(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is looked up through the adapter, so nothing plays before refreshList has set an
    // adapter.
    final AudioItem selItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
    if (selItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoAdvance(false);
      final Intent queueIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      queueIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
      startService(queueIntent);
      titleView = null; //Not part of layout, may cause issues to keep an old reference
      // A play request made while unbound also binds, so the connection callback can reconcile
      // playlists.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(queueIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
   * the saved scroll position and, if the service is connected, starts an auto-play track or a
   * pending refresh.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio266294));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
        // && binds tighter than ||, so this plays when the service is stopped, or paused on a
        // different list; a service paused on this same list is not restarted.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        // Cleared whether or not the track was started, so an auto-play request is tried only
        // once.
        autoPlayTrack = -1;
      } else {
        // Without a pending refresh the method returns before touching refreshPending.
        if (!refreshPending) {
          return;
        }
        final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      refreshPending = false;
    }
  }

  /**
   * False without a cache service or with a null or empty name; otherwise true only if the file at
   * the service's path for that name exists.
   */
  private boolean cachedFileExists(final String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Looks the view up lazily and does nothing if the layout has no such view.
   */
  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a click on a row that is no longer bound, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item id
   * carries the list position; onContextItemSelected decodes both.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices that can place calls.
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
   * manager counts as a phone.
   */
  private boolean isPhoneDevice() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }
    return false;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * the item is no live stream, and a ringtone is not being set on a device without telephony;
   * only then does SetRingtoneService get the item, folder and type, and each failed check shows
   * its own toast.
   */
  private void setRingtoneForItem(final int position, final int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem selItem = playlist.isValidIndex(position) ?
            playlist.getItem(position) : null;
        if (selItem != null) {
          if (selItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", selItem);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have labels; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(final int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return EVENT_CATEGORY;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio266294_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with the "material" argument.
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected void onToolbarSwatchReady(final int color, final int textColor) {
    // -1 means no colour, so the previous value is kept.
    if (color != -1) {
      toolbarColorValue = color;
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private void expandPlaylist() {
    // The application context is used for the intent because the manager service works
    // independently of this activity.
    final Intent expandIntent = new Intent(
        "com.evretec.ringtones.Audio266294.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio266294_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
        this);
    expander.name = "Audio266294/playlist_94";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    // The skeleton playlist (name, modes, id) is handed over through a static field before the
    // service is started, so the manager finds it when it handles EXPAND.
    Audio266294_PlaylistManager.setCurrentPlaylist(expander.build());
    // The four resource ids name parallel arrays of files, titles, descriptions and track types,
    // and the manager saves the result to the playlist file after expanding.
    expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio266294_track_files);
    expandIntent
        .putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio266294_track_titles);
    expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio266294_track_descriptions);
    expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio266294_track_types);
    expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
        "Audio266294_playlist.json");
    expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(expandIntent);
    // The progress stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
    // ERROR_EXPANDING, hides it.
    showRefreshProgress();
  }

  /**
   * Stores the text even when the view is missing, so onSaveInstanceState can still save it.
   */
  private void setTitleText(final String title) {
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Coming back from the system write-settings screen, the stored request resumes with the
    // storage permission step if the permission was granted; otherwise it is dropped.
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingRingtoneType != -1) {
            handleStoragePermission(pendingRequestType, pendingRingtoneType);
          }
        } else {
          pendingRequestType = -1;
          pendingRingtoneType = -1;
        }
        break;
    }
    // Every result, handled or not, is still passed to the base class.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
        // Play hands this playlist to the service and starts it at the list's current index, or 0
        // without a list; without a connected service the button does nothing.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            final Intent queueIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            queueIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ?
                playlist.getCurrentIndex() : 0);
            queueIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            startService(queueIntent);
            eventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(stopIntent);
          }
          break;
        case R.id.prev: {
          // While the service plays this list it moves tracks itself; otherwise only the local
          // current index moves and the rows are redrawn.
          if (isPlaylistPlaying()) {
            final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                audioService.getClass());
            startService(prevIntent);
          } else if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
          break;
        }
        case R.id.next:
          if (isPlaylistPlaying()) {
            final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                audioService.getClass());
            startService(nextIntent);
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
          break;
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, each change confirmed by a toast.
        case R.id.indicator_shuffle:
          final Playlist.ShuffleMode shuffle = getShuffleMode();
          if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
          } else {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeat = getRepeatMode();
          // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
          switch (repeat) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the list position; -1 is passed straight to the base class.
    final int itemId = item.getItemId();
    if (itemId != -1) {
      final int groupId = item.getGroupId();
      Intent intent;
      switch (groupId) {
        // Groups 1 to 3 need the write-settings permission first, then storage permission, then
        // the sound is set for the item.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(1, itemId);
            } else {
              requestWriteSettings(1, itemId);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(2, itemId);
            } else {
              requestWriteSettings(2, itemId);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(3, itemId);
            } else {
              requestWriteSettings(3, itemId);
            }
          }
          break;
        case 4:
          if (shareEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem selItem = playlist.getItem(itemId);
              if (selItem != null) {
                String title = describeItem(selItem);
                // An empty description falls back to the listening_to text built around the app
                // name.
                if (title.length() == 0) {
                  String msg = getString(R.string.listening_to,
                      ThemeHelper.getAppName(this, accentColor));
                  title = msg;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG)
                  .show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Groups 14 and 15 play the track straight away.
        case 14:
        case 15:
          playTrack(itemId);
          eventName();
          getActivityTitleForAnalytics();
          break;
        // Group 11 downloads a remote, non-live track into the cache and plays it once available.
        case 11:
          if (playlist != null) {
            AudioItem selItem = playlist.getItem(itemId);
            if (selItem != null && selItem.isRemote() && !selItem.type.isLiveStream()) {
              if (playAsync(itemId, selItem)) {
                eventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        // Group 12 only downloads; without a bound cache service it starts that service with a
        // DOWNLOAD action and auto-play off.
        case 12:
          if (playlist != null) {
            AudioItem selItem = playlist.getItem(itemId);
            if (selItem != null && selItem.isRemote() && !selItem.type.isLiveStream()) {
              final Intent cacheIntent;
              if (audioCacheService == null) {
                cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                    selItem.url);
                cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                startService(cacheIntent);
              } else {
                audioCacheService.downloadFile(selItem.url);
              }
            }
          }
          break;
        case 13:
          if (playlist != null && audioCacheService != null) {
            final AudioItem selItem = playlist.getItem(itemId);
            if (selItem != null) {
              audioCacheService.cancelDownload(selItem.url);
            }
          }
          break;
        // Groups 16 and 17 pause or stop only when the chosen row is the service's current track
        // in this same list.
        case 16:
          if (audioService != null && playlist != null
              && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case 17:
          if (audioService != null && playlist != null
              && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(stopIntent);
          }
          break;
        // Group 18 resets the service when the row is its current track and sets the item's cache
        // size to 0; for other rows it needs the cache service, and the list is redrawn only if
        // something was done.
        case 18:
          if (audioService != null && playlist != null) {
            boolean success = false;
            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
              audioService.playerType = 1;
              audioService.setAutoAdvance(false);
              audioService.reset();
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
              }
              success = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
              success = true;
            }
            if (success) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Group 19 deletes the cached file, through a DELETE intent when the cache service is not
        // bound.
        case 19:
          if (playlist != null) {
            AudioItem selItem = playlist.getItem(itemId);
            if (selItem != null) {
              final Intent cacheIntent;
              if (audioCacheService == null) {
                cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                    selItem.url);
                startService(cacheIntent);
              } else {
                audioCacheService.deleteCachedFile(selItem.url);
              }
            }
          }
          break;
        // Group 6 remembers the item and opens the progress dialog; onPrepareDialog then starts
        // the info fetch.
        case 6:
          if (playlist != null) {
            AudioItem selItem = playlist.getItem(itemId);
            if (selItem != null) {
              pendingItem = selItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Unknown groups go to the base class; every handled group returns true, even when its
        // checks stopped it from acting.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so the result is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Stores the request and asks for confirmation; accepting opens the system write-settings screen
   * for this package, and its result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettings(final int requestType, final int tag) {
    Audio266294.this.pendingRequestType = requestType;
    Audio266294.this.pendingRingtoneType = tag;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestType = -1;
                Audio266294.this.pendingRingtoneType = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent writeSettingsIntent =
                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSettingsIntent.setData(Uri.parse("package:com.evretec.ringtones"));
                startActivityForResult(writeSettingsIntent,
                    REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEUTRAL:
              default:
                pendingRequestType = -1;
                pendingRingtoneType = -1;
                break;
            }
          }}, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        Audio266294.this.pendingRingtoneType = -1;
      }});
  }

  /**
   * One click listener serves both buttons and tells them apart by the which argument; no neutral
   * button is set.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener dialogClickListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogClickListener)
        .setNegativeButton(android.R.string.cancel, dialogClickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Restores the saved state, reads the auto-play track on a fresh launch, then gets a playlist:
   * if the manager is idle, an expandable list is loaded from its cache and any other list is
   * built from the resource arrays; if the manager is busy, the result is left to its broadcasts.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(
        this);
    setToolbarTitle(R.string.Audio266294_activity_title);
    recyclerView = findViewById(R.id.recycler);
    //Improve performance if changes in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = ThemeHelper.getThemeColor(this);
    }
    boolean restoreInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO_KEY);
      lastErrorHtml = savedInstanceState.getString(LAST_ERROR_KEY);
      pendingItem = savedInstanceState
          .getParcelable(PENDING_GETINFO_KEY);
      if (pendingItem != null) {
        restoreInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLLY_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTitleText(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean(REFRESH_PROGRESS_KEY);
      refreshNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    }
    final Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // Read only on a fresh launch, so recreation after rotation does not play the track again.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Reset here, so after creation only the receiver and connection paths can set a pending
    // refresh.
    refreshPending = false;
    if (!Audio266294_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this,
              R.array.Audio266294_track_types,
              R.array.Audio266294_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        final boolean reloadNeeded = showingTrackInfo || restoreInfo;
        // A maximum age of 0 forces fresh data when a track info dialog is being restored;
        // otherwise a cache up to DAY_IN_MILLIS old, 86,400,000 ms, is accepted.
        loadPlaylist(reloadNeeded ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio266294/playlist_94";
        final Playlist.PlaylistExpander loaded = pe.addTracks(Audio266294.this,
            R.array.Audio266294_track_files,
            R.array.Audio266294_track_titles,
            R.array.Audio266294_track_descriptions,
            R.array.Audio266294_track_types);
        // A list built directly from resources gets the saved modes and the class name as its id,
        // the same values expandPlaylist gives the manager.
        loaded.source = Playlist.PlaylistSource.MANUAL;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.playlistId = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this,
                R.array.Audio266294_track_types,
                R.array.Audio266294_track_files);
        // After recreation these come from the saved state instead, so they are only worked out on
        // a fresh launch.
        refreshNeeded = playlistExpandable;
      }
      if (Audio266294_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // The rotation at creation is the baseline onPause compares against.
      startRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll position; OK and cancel both clear
      // showingTrackInfo.
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling while a task runs cancels it and removes the dialog, so the next showDialog
        // builds a fresh one through this method.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (activeTask != null) {
              activeTask.cancel(true);
              activeTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);
    // The share action is forced onto the action bar with its icon when shareOnActionBar is set,
    // and removed otherwise.
    if (shareOnActionBar) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        final int showAlways = 2; //MenuItem.SHOW_AS_ACTION_ALWAYS
        shareItem.setShowAsAction(showAlways);
        if (shareItem != null) {
          shareItem.setShowAsAction(showAlways);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable lists, and a progress request that came before
    // the menu existed is shown now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Expanding the refresh item's action view shows the progress; before the menu exists,
   * refreshInProgress records the request for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    } else {
      refreshInProgress = true; //Shown once the menu is created
    }
  }

  /**
   * The flag is cleared even when the menu item is missing, so no deferred progress appears later.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout adLayout =
        findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Stops playback unless the activity is only being recreated for a configuration change, then
   * cancels any info task and drops the service reference.
   */
  @Override
  public void onDestroy() {
    if (audioService != null && !retainingConfig) {
      if (audioService.isPlaying()) {
        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(stopIntent);
      }
    }
    if (activeTask != null) {
      activeTask.cancel(true);
      activeTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Repeat items without a playlist fall through to super.onOptionsItemSelected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean processed = true;
    switch (itemId) {
      // Repeat and shuffle items need a playlist; without one they fall through to the base class,
      // and a null message means no toast.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
        } else {
          processed = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
        } else {
          processed = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
        } else {
          processed = false;
        }
        break;
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          setShuffleMode(shuffleMode, null);
        } else {
          processed = false;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          setShuffleMode(shuffleMode, null);
        } else {
          processed = false;
        }
        break;
      }
      // This item only shows a toast that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        break;
      // The scroll position is saved before expanding, so refreshList can put it back when the new
      // list arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.share:
        String title = "";
        // While the service is active, the share text uses its now-playing title, skipping the
        // no_track placeholder, and appends the url for web links; otherwise it describes the
        // playlist's current item, and an empty result falls back to the app name.
        if (audioService != null && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingTitle();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string
                .listening_to, trackTitle);
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isWebLink()) {
            if (title.length() > 0) {
              title += " ";
            }
            title += currentItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          final AudioItem selectedItem = playlist.getCurrentItem();
          title = describeItem(selectedItem);
        }
        if (title.length() == 0) {
          String msg = getString(R.string.listening_to,
              ThemeHelper.getAppName(this, accentColor));
          title = msg;
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(sharingIntent);
        break;
      default:
        processed = false;
        break;
    }
    // Unhandled items, and repeat or shuffle items without a playlist, go to the base class.
    return processed || super.onOptionsItemSelected(item);
  }

  /**
   * Applies the mode to the service and the local list, saves it as a preference for
   * getRepeatMode, and shows the message in a single reused Toast, so quick taps replace the text
   * instead of queueing toasts.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    saveRepeatModePref(mode);
    if (message != null && message.length() > 0) {
      if (message != null &&
          message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Same steps as setRepeatMode, for the shuffle mode.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
    if (audioService != null) {
      audioService.setShuffleMode(mode);
    }
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    saveShuffleModePref(mode);
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Reads the index from this activity's own preferences, defaulting to 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row; -1, when no row is fully visible, is stored as 0, and
   * commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          editor.commit();
        }
      }
    }
  }

  /**
   * A missing key yields OFF; a stored name that is no RepeatMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatModePref() {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_KEY,
        Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * A missing key yields SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleModePref() {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_KEY,
        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Stops playback when the rotation is unchanged, treating a changed rotation as a configuration
   * change; for example, created at ROTATION_0 and paused at ROTATION_90 keeps playing. The scroll
   * position is saved either way.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (audioService != null && audioService.isPlaying()) {
      //Stop playback unless the pause comes from a rotation
      final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        final int curRotation = display.getRotation();
        if (startRotation == curRotation) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(stopIntent);
        }
      }
    }
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section, whether artist, album, year, stream info or description, is shown with its
        // heading and divider only when its text is non-empty, and hidden entirely otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView text = trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            String message;
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              message = trackInfoTitle;
            } else {
              message = getString(R.string.track_has_no_title);
            }
            text.setText(message);
          }
          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          text = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          text = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          text = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          text = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          text = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new text has been laid out and the
                // saved offset can be reached.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = pendingItem;
        if (item != null) {
          // For a live stream, info is fetched only if its url is not the last one that failed; a
          // repeated failed url shows empty info at once.
          if (item.type.isLiveStream()) {
            if (hasNewError(item.url)) {
              pendingItem = item;
              final StreamInfoTask streamTask = new StreamInfoTask(
                  new StreamInfoTask.MetadataCallback() {
                    @Override
                    public void onMetadata(TrackInfo2 info) {
                      showTrackInfo(item, info);
                    }

                    @Override
                    public void onError(String url, int errorCode) {
                      // Only these two error codes record the url, so the next request for that
                      // stream skips the fetch.
                      if (errorCode == -3 || errorCode == -1) {
                        lastErrorHtml = url;
                      }
                    }
                  });
              activeTask = streamTask;
              streamTask.execute(new String[]{item.url});
            } else {
              showTrackInfo(item, TrackInfo2.empty());
            }
          } else {
            pendingItem = item;
            final TrackInfoCallback tiCallback = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo tagInfo) {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                pendingItem = null;
                trackInfoTitle = item.title;
                if (tagInfo != null) {
                  trackInfoArtist = tagInfo.artist;
                  trackInfoAlbum = tagInfo.album;
                  trackInfoYear = tagInfo.year;
                } else {
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                }
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                activeTask = null;
                showDialog(DIALOG_TRACK_INFO);
              }
            };
            // Asset files are opened from the assets, with the playlist folder as prefix when it
            // is set; for example folder "tones" and url "a.mp3" open "tones/a.mp3".
            if (item.isAsset()) {
              final AssetInfoTask taskLoader = new AssetInfoTask(tiCallback);
              activeTask = taskLoader;
              try {
                String fileName = item.url;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                taskLoader.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                activeTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      pendingItem = null;
                      activeTask = null;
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
              final RemoteInfoTask fileTask = new RemoteInfoTask(tiCallback);
              activeTask = fileTask;
              fileTask.execute(new String[]{item.url});
            }
          }
        } else {
          // Without a pending item the progress dialog is removed through a posted runnable,
          // outside this prepare call, and a toast reports the failure.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(Audio266294.this, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Clears the task and pending item at once, then on the handler's thread fills the info fields
   * from the stream metadata and swaps the progress dialog for the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    activeTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String shoutcastInfo;
          // The empty sentinel is recognised by identity and gives just the item title with no
          // stream section.
          if (info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
          } else if (info != null) {
            String lineBreak = System.getProperty("line.separator");
            // A non-empty song title is shown under the item title after a blank line, for example
            // "Radio", a blank line, then "Song".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            String statusLabel;
            // Any non-zero status counts as online; the stream summary then lists status, current
            // and unique listeners, peak, maximum and bitrate, one per line.
            if (info.status != 0) {
              statusLabel = getString(R.string.metadata_status_online);
            } else {
              statusLabel = getString(R.string.metadata_status_offline);
            }
            shoutcastInfo = statusLabel + lineBreak;
            String currentListeners = getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            shoutcastInfo += currentListeners + lineBreak;
            String peakListeners = getString(R.string.metadata_peak_listeners,
                info.peakListeners);
            shoutcastInfo += peakListeners + lineBreak;
            String maxListeners = getString(R.string.metadata_max_listeners,
            info.maxListeners);
            shoutcastInfo += maxListeners + lineBreak;
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcastInfo += bitrate;
          } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
          }
          trackInfoShoutcast = shoutcastInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewError(item.url);
        }
      });
    }
  }

  /**
   * True when the url is non-null and differs from the last failed one; a null url gives false.
   */
  private boolean hasNewError(final String error) {
    return error != null && !error.equals(lastErrorHtml);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry for the current repeat mode; any mode other than ONE_TRACK or
    // ALL_TRACKS checks the off entry.
    MenuItem item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem sub = submenu.findItem(id);
        if (sub != null) {
          sub.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The preference wins; the playlist, the service and SEQUENTIAL are used only when no
   * preferences object is returned, since a missing key already yields SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleModePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode: preference first, then playlist, service and OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatModePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * The list goes to the manager through its static setter before the service starts, so the SAVE
   * action finds it.
   */
  private void savePlaylist() {
    final Intent saveIntent = new Intent(
        "com.evretec.ringtones.Audio266294.PlaylistManager.action.SAVE", null,
        this, Audio266294_PlaylistManager.class);
    saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
        "Audio266294_playlist.json");
    Audio266294_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void saveRepeatModePref(final Playlist.RepeatMode mode) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_KEY, mode.name());
        editor.commit();
      }
    }
  }

  private void saveShuffleModePref(final Playlist.ShuffleMode mode) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SHUFFLE_KEY, mode.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                         final int[] grantResults) {
    // Codes 1 to 3 come from handleStoragePermission, and pendingRingtoneType supplies the list
    // position; a denied permission does nothing.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, including codes passed to the base class.
    pendingRequestType = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable lists, an EXPANDED status expands again and a SAVED status reloads a cache up
    // to a day old; other statuses do nothing.
    if (playlistExpandable) {
      AdManager.reset();
      final PlaylistStatus status =
          Audio266294_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a non-configuration instance is being kept, so onDestroy leaves playback running.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(PENDING_GETINFO_KEY, pendingItem);
    }
    outState.putString(LAST_ERROR_KEY, lastErrorHtml);
    outState.putBoolean(SHOWING_INFO_KEY, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is left out and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt(INFO_SCROLLY_KEY, trackInfoScrollY);
      }
    }
    outState.putString(INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(INFO_YEAR_KEY, trackInfoYear);
    outState.putString(INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(REFRESH_PROGRESS_KEY, refreshInProgress);
    outState.putBoolean(REFRESH_ACTION_KEY, refreshNeeded);
    outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Read on each start from PodcastPreferences.
    streamType = PodcastPreferences.getPlayerType(this);
    // Binds the soundboard service with player type 1 unless a bind is already done or under way;
    // playbackConnection completes it.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Intent startIntent = new Intent(
          "com.evretec.ringtones.soundboard.action.START", null, this,
          SoundboardService.class);
      startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
      bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null, and onStop nulls the fields, so
    // each start registers them once.
    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.evretec.ringtones.broadcast.STATE_CHANGED");
      filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
      filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
      filter.addAction("com.evretec.ringtones.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(
            audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.evretec.ringtones.Audio266294.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable &&
        !Audio266294_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Only a completed bind is undone; after this the next onStart binds again.
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(
          ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // View references are dropped so a later lookup finds the views afresh.
    titleView = null; //Not part of layout, may cause issues to keep an old reference
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
    //Stop playback when the activity is moved to the background
    if (audioService != null && !retainingConfig && audioService.isPlaying()) {
      final Intent stopIntent = new Intent(audioService.getStopAction(),
          null, this, audioService.getClass());
      startService(stopIntent);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  //Downloads the item into the cache and plays it once available. Returns false if the
  //play intent could not be created.
  private boolean playAsync(final int position, final AudioItem selected) {
    // Two separate request codes keep the play and load PendingIntents apart, since PendingIntents
    // with the same code and equal intents would be reused.
    final int requestCode = RequestCodes.next();
    final Playlist cachePlaylist = playlist;
    final String title = selected.title;
    final Intent playIntent = new Intent(
        "com.evretec.ringtones.audio.action.PLAY", null, this,
        AudioService.class);
    playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
    playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
    if (cachePlaylist != null) {
      playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
          cachePlaylist.id);
    }
    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
        Audio266294_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      playIntent.putExtra("com.evretec.ringtones.extra.TITLE",
          title);
    }
    final Intent loadIntent = Audio266294_PlaylistManager
        .createLoadIntent(this,
            "Audio266294_playlist.json");
    // The play intent carries a PendingIntent that reloads the saved playlist file, along with the
    // list id and manager prefix.
    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(this, RequestCodes.next(), loadIntent,
            0));
    final PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent,
        0);
    if (pi != null) {
      // A bound cache service downloads directly with the play PendingIntent; otherwise the cache
      // service is started with a DOWNLOAD action, auto-play on and the same PendingIntent.
      if (audioCacheService != null) {
        audioCacheService.download(selected.url, false, true, pi);
      } else {
        final Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);
        cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
            selected.url);
        cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
        cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pi);
        startService(cacheIntent);
      }
      return true;
    }
    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
        Toast.LENGTH_LONG).show();
    return false;
  }

  //Brings the cache states of the playlist items in line with the cached files and the service
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads it without a null check.
     */
    Audio266294 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {
      boolean changed = false;
      // Needs both a playlist and a bound cache service; each pass can stop early on cancellation,
      // and the result tells onPostExecute whether anything changed.
      if (activity.playlist != null && activity.audioCacheService != null) {
        final boolean keepCache = CacheSettings.isCacheEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          final boolean isPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
          // When the service plays another list, every item is compared against AudioItem.empty()
          // instead of a real current item.
          final AudioItem serviceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) break;
            AudioItem cacheItem = activity.playlist.getItem(i);
            if (cacheItem != null) {
              String url = cacheItem.url;
              boolean matches = cacheItem.matches(serviceItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem item = activity.audioCacheService.getCacheItem(url);
                // A pinned entry whose file is gone, or with caching off, is unpinned; an unpinned
                // DOWNLOADED entry is pinned if its file exists and otherwise reset to NONE.
                if (item.pinned) {
                  final boolean exists = keepCache && activity.cachedFileExists(item.fileName);
                  if (!exists) {
                    activity.audioCacheService.setItemPinned(url, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean exists = keepCache && activity.cachedFileExists(item.fileName);
                  if (exists) {
                    activity.audioCacheService.setItemPinned(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = item.state;
                // With auto-download on, queued remote, non-live items are downloaded; PLAYING or
                // STREAMING entries that are not the service's current item in this list become
                // STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(cacheItem.url);
                  }
                } else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaying || !matches) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The service's current item in this list is marked STREAMING, PLAYING or PAUSED to
              // match the service.
              if (isPlaying && matches) {
                if (activity.audioService.isPlaying()) {
                  changed = true;
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  changed = true;
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                }
              }
            }
          }
        } else {
          // Without the playback service only the pin and DOWNLOADED checks run.
          final int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.pinned) {
                  final boolean exists = keepCache && activity.cachedFileExists(cacheItem.fileName);
                  if (!exists) {
                    activity.audioCacheService.setItemPinned(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean exists = keepCache && activity.cachedFileExists(cacheItem.fileName);
                  if (exists) {
                    activity.audioCacheService.setItemPinned(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(final Object result) {
      final boolean changed = (Boolean) result;
      // Rows are redrawn only when the pass changed something and was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Used to send prev and next to the service and to filter the service's broadcasts.
   */
  private boolean isPlaylistPlaying() {
    //True if the service is playing this activity's playlist
    return audioService != null &&
        playlist != null && playlist.isSame(audioService.getPlaylist());
  }

}
