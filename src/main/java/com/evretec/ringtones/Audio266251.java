/*
 * Shows a list of audio tracks taken from resource arrays, plays them through a bound playback
 * service, and lets the user set a track as ringtone, notification or alarm sound. When the track
 * list is marked expandable, a separate playlist manager service loads, expands and saves it, and
 * reports back through local broadcasts. Otherwise onCreate builds the list directly. Playback
 * commands go out as intents whose actions and class come from the bound service object. Receivers
 * registered in onStart and removed in onStop feed playback state back into the list. Track info
 * dialogs run background lookups and keep their text across recreation through the saved instance
 * state.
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
import android.support.v4.view.MenuItemCompat;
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

import com.evretec.ringtones.CacheItem.CacheState;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item click and context menu listener, which is why refreshList
 * passes this three times when it creates the PlaylistAdapter.
 */
public class Audio266251 extends AndromoActivity implements
                                                View.OnClickListener,
                                                PlaylistAdapter.ItemClickListener,
                                                PlaylistAdapter.ContextMenuListener {

  /**
   * -1 means the theme colour has not been read yet. onCreate fills it from ThemeHelper, and the
   * share fallbacks pass it when looking up the app name.
   */
  int themeId = -1;

  private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Soundboard";
  private static final int ACTIVITY_TITLE_RES_ID = R.string.Audio266251_activity_title;

  /**
   * Ids for the legacy showDialog mechanism. onCreateDialog builds the dialog for each id, and
   * onPrepareDialog fills it or starts the lookup behind it.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_STATUS = 3;

  /**
   * Request code sent with the system write-settings screen. onActivityResult matches on it to
   * resume a save that was waiting for that permission.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Written into the audio service's playerType and into play intents each time this activity
   * hands its playlist to the service.
   */
  private static final int PLAYER_TYPE = 1;
  /**
   * These values are used as menu group ids, and each entry's item id is the track index.
   * onContextItemSelected therefore reads the action from the group and the track from the item
   * id. The ringtone, notification and alarm values also serve as permission request codes, so
   * onRequestPermissionsResult can tell which sound type to set.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_INFO = 6;
  private static final int CONTEXT_MENU_STREAM = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_FORCE_PLAY = 14;
  private static final int CONTEXT_MENU_PLAY = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESET = 18;
  private static final int CONTEXT_MENU_DELETE_CACHE = 19;
  /**
   * Shared preferences file that holds the repeat and shuffle modes. The list scroll position goes
   * to the activity's own getPreferences file instead.
   */
  private static final String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";
  private static final String PREF_SCROLL_POSITION = "listIndex";
  private static final String STATUS_TEXT = "StatusText";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String LAST_BAD7_HTML = "LastBad7Html";
  private static final String BLANK = "";
  /**
   * The four arrays are parallel per track: files, titles, descriptions and types. They are given
   * both to the direct builder in onCreate and to the manager's expand request.
   */
  private static final int PLAYLIST_RESOURCE_ID = R.array.Audio266251_track_files;
  private static final int PLAYLIST_TITLE_ID = R.array.Audio266251_track_titles;
  private static final int PLAYLIST_DESCRIPTION_ID = R.array.Audio266251_track_descriptions;
  private static final int PLAYLIST_TYPE_ID = R.array.Audio266251_track_types;
  /**
   * Name of the JSON file that the playlist manager loads in loadPlaylist and writes in
   * savePlaylist.
   */
  private static final String PLAYLIST_FILE_NAME = "Audio266251_playlist.json";
  private static final String PLAYLIST_ID = "Audio266251/playlist_51";
  private static final RepeatMode DEFAULT_REPEAT_MODE = RepeatMode.OFF;
  private static final ShuffleMode DEFAULT_SHUFFLE_MODE = ShuffleMode.SEQUENTIAL;
  /**
   * Actions handled by PlaylistManagerReceiver. The manager service reports each load, save,
   * expand or error outcome through one of them.
   */
  private static final String PLAYLIST_LOADED
                                      = "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED
                                      = "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED
                                      = "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED
                                      = "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR
                                      = "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.ERROR";
  /**
   * Result actions from SetRingtoneService. SetRingtoneReceiver listens for them.
   */
  private static final String RINGTONE_SET = "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET";
  private static final String RINGTONE_ERROR = "com.evretec.ringtones.SetRingtoneService.ERROR";
  /**
   * Broadcasts from the audio service handled by AudioServiceReceiver. The EXTRA_ keys below name
   * the values carried in them.
   */
  private static final String BROADCAST_STATE_CHANGED
                                      = "com.evretec.ringtones.broadcast.STATE_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED
                                      = "com.evretec.ringtones.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_CHANGED
                                      = "com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED
                                      = "com.evretec.ringtones.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR
                                      = "com.evretec.ringtones.broadcast.ERROR";
  private static final String EXTRA_POSITION = "com.evretec.ringtones.extra.SEEK_POSITION";
  private static final String EXTRA_TRACK_INDEX = "com.evretec.ringtones.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.evretec.ringtones.extra.PLAYER_TYPE";
  private static final String EXTRA_ERROR_MESSAGE = "com.evretec.ringtones.extra.ERROR_MESSAGE";
  private static final String EXTRA_STATE = "com.evretec.ringtones.extra.STATE";

  /**
   * Obtained in onCreate. It is needed by onStart and onStop to register and unregister all three
   * receivers.
   */
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * When false, onCreateOptionsMenu removes the share item from the options menu.
   */
  private boolean shareActionShown = false;
  /**
   * Cancelled and dropped in onStop so a running cache scan does not outlive the visible activity.
   */
  private CacheSyncTask cacheTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True while the track info dialog is meant to be visible. It is saved and restored, and the
   * dialog's OK and cancel handlers clear it. While it is set, onCreate asks for a playlist of
   * maximum age zero instead of one day.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Scroll offset of the track info text. onSaveInstanceState reads it from the live view, and
   * onPrepareDialog reapplies it.
   */
  int trackInfoScrollY;
  /**
   * Text shown in the track info dialog. refreshTrackInfo or the lookup callbacks fill it, and
   * onPrepareDialog reads it. An empty value hides that section.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private String statusText;

  /**
   * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
   * Whichever of onServiceConnected or refreshList first has both a playlist and a service plays
   * it, then clears it so it fires only once.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * refreshNeeded decides whether the refresh menu item is kept. progressWhenReady remembers that
   * the refresh spinner should be expanded once the menu exists.
   */
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  private boolean progressWhenReady;

  /**
   * Display rotation at creation. onPause compares the current rotation against it before it stops
   * playback.
   */
  private int initialRotation = -1;

  // Last stream URL whose metadata lookup failed.
  volatile String lastFailedUrl;

  private static boolean sFirstRunFlag = true;

  /**
   * Static, so every instance of this activity shares one checker when isParentReachable asks
   * about "material".
   */
  private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
  /**
   * The save action and track waiting for a permission answer, with -1 meaning nothing is pending.
   * Every outcome (grant, denial, cancel, failure) resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * bindRequested stops onStart from binding again while an earlier bind has not connected yet.
   * onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private PlaylistLoader playlistLoader;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is being
   * recreated for a configuration change. onDestroy and onUserLeaveHint then leave playback
   * running. onPause clears the flag for the next cycle.
   */
  private boolean configChanging;

  private Playlist playlist;

  private boolean cacheConnected;

  private TextView titleView;
  private TextView currentTimeView;   // current time position
  // scrub bar
  private SeekBar seekBar;

  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int cachedDuration = -536870913;
  private int cachedPosition = -536870913;
  private int toolbarSwatchColor;
  /**
   * These flags decide which context menu entries onCreateItemContextMenu adds.
   * onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = false;
  private boolean timeToggle = false;

  /**
   * Created when the activity is constructed, so the runnables posted to it from the lookup
   * callbacks run on that thread's looper.
   */
  private final Handler handler = new Handler();

  TrackInfoTask trackInfoTask;
  AudioItem trackInfoItem;

  private final ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      // The binder is cast to ServiceBinder and the service instance is taken from serviceRef. The
      // result may be null, so the block below checks audioService before using it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      serviceBound = true;
      // An empty service receives this activity's playlist. If the service already holds the same
      // playlist, the activity adopts the service's instance and points the adapter at it, so list
      // and player share one current index and playback state. A different, non-empty playlist in
      // the service is left untouched.
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = PLAYER_TYPE;
          audioService.setAutoPlay(false);
          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit track from the launch intent takes precedence over a pending start at track
        // 0. Both flags are cleared so a reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared. audioService keeps its reference until onDestroy drops it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheConnected = true;
      // Selects "audio_cache.dat" as the cache file, then calls mergeAndDelete with this
      // activity's own cache file name.
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio266251_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      cacheConnected = false;
      playlistLoader = null;
    }
  };

  // Blinks the current time view
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeToggle) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeToggle = !timeToggle;
      }
    }
  });

  // Updates the scrub bar and current time once a second while playing
  private Runnable progressUpdater = new Runnable() {
    // It reschedules itself every 1000 ms only while the service reports playing, so the loop ends
    // on its own once playback pauses or stops. A position of -1 is shown as "0:00".
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        final int position = audioService.getCurrentPosition();
        seekBar.setProgress(position);
        if (position != -1) {
          showCurrentTime(TimeFormatter.format(position));
        }
        else {
          showCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000L);
        }
      }
    }
  };

  /**
   * Only the fully mounted state counts. A card mounted read-only returns false, and setRingtone
   * then refuses to save.
   */
  static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Builds the share label from title, artist, album and year, skipping empty parts. For example,
   * title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Web links get a
   * space and their uri appended. With no title the uri alone is used. The result is always
   * wrapped in the listening_to string resource.
   */
  private String formatTrackLabel(final AudioItem track) {
    String listeningTo = BLANK;
    if (track != null) {
      final String title = track.title;
      if (title != null && title.length() > 0) {
        final String artist = track.artist;
        final String album = track.album;
        final String year = track.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        String result = title;
        if (hasArtist || hasAlbum || hasYear) {
          result = title + " (";
          if (hasArtist) {
            result += artist;
            if (hasAlbum) {
              result += ", " + album;
              if (hasYear) {
                result += ", " + year;
              }
            }
            else if (hasYear) {
              result += ", " + year;
            }
          }
          else if (hasAlbum) {
            result += album;
            if (hasYear) {
              result += ", " + year;
            }
          }
          else if (hasYear) {
            result += year;
          }
          result += ")";
        }
        // Web link tracks are shared with their address, so the receiver can open the stream.
        if (track.isWebLink()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += track.uri;
        }
        listeningTo = result;
      }
      else {
        // An untitled track falls back to its uri. If the uri is also empty, the label stays
        // BLANK.
        final String filename = track.uri;
        if (filename != null && filename.length() > 0) {
          listeningTo = track.uri;
        }
      }
    }

    return getString(R.string.listening_to, listeningTo);
  }

  /**
   * Before API 23 (M) the write-settings permission is granted at install time, so older devices
   * always pass this check.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Second gate of a save, after write settings. If storage permission is missing, the request is
   * made either directly or after a rationale dialog, and the answer arrives in
   * onRequestPermissionsResult under the same request code. If storage permission is already
   * granted, the code maps straight to a RingtoneManager type and setRingtone runs at once. Codes
   * other than ringtone, notification and alarm only clear the pending state.
   */
  private void saveWithPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final String message = getString(R.string.file_save_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // showConfirmDialog routes both buttons to this listener, so a cancel press also ends
            // up here and discards the pending save.
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio266251.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        // Dismissing with back or a tap outside the dialog also forgets the pending save, so a
        // later grant cannot act on a stale track.
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                };
        showConfirmDialog(message, clickListener, cancelListener);
      }
      else {
        // The request uses the caller's code. onRequestPermissionsResult relies on it matching a
        // context menu id.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      // The permission is already held, so the matching sound type is set without prompting.
      switch (requestCode) {
        case CONTEXT_MENU_RINGTONE:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case CONTEXT_MENU_NOTIFICATION:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXT_MENU_ALARM:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Explains why the write-settings permission is needed, then opens the system screen for this
   * package. The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS. There the
   * stored pending code and track rerun saveWithPermission, which may still ask for storage
   * access.
   */
  private void requestWriteSettings(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    final String message = getString(R.string.write_settings_permission_request);
    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.evretec.ringtones"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            };
    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Asks the manager service to read the saved playlist file, accepting it only if it is no older
   * than maxAgeMillis. The result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
   * latter makes the receiver expand from resources. A value of 0 effectively forces expansion.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    final Intent intent = new Intent("com.evretec.ringtones.Audio266251.PlaylistManager.action.LOAD", null,
            this, Audio266251_PlaylistManager.class);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", Audio266251.PLAYLIST_FILE_NAME);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Lower-cases the analytics type, giving "soundboard_event".
   */
  private static String getEventName() {
    return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
  }

  /**
   * The positive and negative buttons share one click listener, which tells them apart by the
   * which argument. The cancel listener covers dismissal without a button.
   */
  private void showConfirmDialog(final String question,
                                                          final DialogInterface.OnClickListener yesListener,
                                                          final DialogInterface.OnCancelListener cancelListener) {

    final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(android.R.string.ok, yesListener)
            .setNegativeButton(android.R.string.cancel, yesListener)
            .setOnCancelListener(cancelListener)
            .create();
    dialog.show();
  }

  /**
   * Needs a connected cache service and a non-empty value. The value is resolved to a path by the
   * cache service before the file system is checked.
   */
  private boolean cachedFileExists(final String uri) {
    return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * The current index is set first, so the playlist handed to the service already points at the
   * chosen track. The play intent also carries the index. titleView is cleared so the next status
   * text looks the view up again. Without an adapter item or a connected service, only the index
   * changes. If the service is not bound yet, the same intent is used to bind.
   */
  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
      startService(intent);
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Stored preferences come first. loadRepeatMode returns null only when no preferences object is
   * returned, so only then does the order fall back to the playlist, then the service, then OFF.
   */
  private RepeatMode currentRepeatMode() {
    RepeatMode result = loadRepeatMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      }
      else {
        if (audioService != null) {
          result = audioService.getRepeatMode();
        }
        else {
          result = DEFAULT_REPEAT_MODE;
        }
      }
    }
    return result;
  }

  /**
   * Same order as currentRepeatMode: stored preference, then playlist, then service, then
   * SEQUENTIAL.
   */
  private ShuffleMode currentShuffleMode() {
    ShuffleMode result = loadShuffleMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          result = audioService.getShuffleMode();
        }
        else {
          result = DEFAULT_SHUFFLE_MODE;
        }
      }
    }

    return result;
  }

  /**
   * A missing key yields OFF through the getString default. A stored name that no longer matches a
   * constant makes valueOf throw IllegalArgumentException.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode mode = null;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
              RepeatMode.OFF.name()));
    }

    return mode;
  }

  private ShuffleMode loadShuffleMode() {
    ShuffleMode mode = null;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      mode = ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
              ShuffleMode.SEQUENTIAL.name()));
    }

    return mode;
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, not a live
   * stream, and not a ringtone on a device without telephony. Each failure shows its own toast.
   * Otherwise the item, the playlist folder and the sound type go to SetRingtoneService, whose
   * outcome is broadcast as RINGTONE_SET or RINGTONE_ERROR.
   */
  private void setRingtone(final int trackIndex, final int ringtoneType) {
    if (Audio266251.isExternalStorageMounted()) {
      final AudioItem track;
      if (playlist != null) {
        AudioItem result = null;
        if (playlist.isValidIndex(trackIndex)) {
          result = playlist.getItem(trackIndex);
        }
        track = result;
        if (track != null) {
          if (track.type.isLiveStream()) {
            // A live stream cannot be saved
            Toast.makeText(this, getString(R.string
                            .unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
          }
          else {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                      getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
              .show();
    }
  }

  /**
   * Any other type throws. Every call in this class passes one of the three RingtoneManager
   * constants.
   */
  private String getRingtoneTypeName(final int ringtoneType) {
    int typeNameId = -1;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeNameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeNameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeNameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(typeNameId);
  }

  /**
   * A device with no TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE returns
   * false, which hides the ringtone entry and blocks ringtone saves.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType()
            != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  public final void onItemClick(final int trackIndex) {
    // A negative index, such as RecyclerView.NO_POSITION, is ignored instead of reaching
    // playTrack.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
    // Each entry uses the action as its group and the track index as its item id, which
    // onContextItemSelected decodes. The header falls back to a generic title when the playlist
    // returns no item for the index.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      final AudioItem track = playlist.getItem(trackIndex);
      if (track != null) {
        menu.setHeaderTitle(track.title);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setRingtone.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(CONTEXT_MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(CONTEXT_MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(ACTIVITY_TITLE_RES_ID);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ACTIVITY_TYPE_FOR_ANALYTICS;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int swatchType) {
    // -1 means no swatch colour was found, so the earlier colour is kept.
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
    }
  }

  private boolean isNewFailure(final String htmlUrl) {
    // True only for a non-null URL that differs from the last failed one, so a null URL never
    // triggers a metadata query.
    final boolean result = htmlUrl != null && !htmlUrl.equals(lastFailedUrl);
    return result;
  }

  private void showStatusText(final String text) {
    // The text is stored even when the view is missing, so onSaveInstanceState can keep it and
    // onCreate can show it again.
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void showCurrentTime(final String text) {
    // The view lookup is cached. Callers reach it from the progress loop and from position
    // broadcasts.
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Called when shoutcast metadata has been found
   */
  private void onTrackInfoReady(final AudioItem item, final TrackInfo2 streamInfo) {
    // The task and item are cleared before posting, so a late cancel of the status dialog finds no
    // task to cancel. The dialog swap is posted to handler, so it runs on the handler's thread
    // whichever thread delivered the metadata.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_STATUS);
          refreshTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewFailure(item.uri);
        }
      });
    }
  }

  /**
   * For a stream with metadata, the title becomes the item title, two line separators and the song
   * title, for example "Radio" and "Song" give "Radio\n\nSong". The stream section lists online or
   * offline (status non-zero means online), listeners, peak, maximum and bitrate, one per line.
   * Artist, album and year are always blanked, and the description always comes from the item.
   */
  private void refreshTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
    String shoutcast = "";
    // empty() is compared by identity. That instance, like null, leaves the stream section empty.
    if (streamInfo != null && streamInfo != TrackInfo2.empty()) {
      trackInfoTitle = item.title;
      final String lineSeparatorString = System.getProperty("line.separator");
      if (streamInfo.getSongTitle().length() > 0) {
        trackInfoTitle = trackInfoTitle + lineSeparatorString + lineSeparatorString + streamInfo
                .getSongTitle();
      }
      shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string
              .metadata_status_offline) + lineSeparatorString + getString(R.string
              .metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
              + lineSeparatorString + getString(R.string.metadata_peak_listeners,
              streamInfo.peakListeners) + lineSeparatorString + getString(R.string.metadata_max_listeners,
              streamInfo.maxListeners) + lineSeparatorString + getString(R.string.metadata_bitrate,
              streamInfo.bitrate);
    }
    else {
      trackInfoTitle = item.title;
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = BLANK;
    trackInfoAlbum = BLANK;
    trackInfoYear = BLANK;
    trackInfoDescription = item.description;
  }

  /**
   * Hands the loaded playlist to the audio service, keeping the service's current track selected.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Playlist.prepare() is called before the matches check. When the service's playlist does not
    // match the activity's current one and is not the same playlist either, the method returns
    // without installing anything, so the service keeps its own list.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's current index is trusted only if the new list's item there still
          // equals the service's current item. Otherwise the item is searched in the new list
          // by equality, then by filename, and -1 means no match.
          int itemTrackIndex = servicePlaylist.getCurrentIndex();
          if (itemTrackIndex == -1 || !AudioItem.areSame(newPlaylist
                  .getItem(itemTrackIndex), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              itemTrackIndex = newPlaylist.indexOf(currentItem);
              if (itemTrackIndex == -1) {
                itemTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              itemTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(itemTrackIndex)) {
            newPlaylist.setCurrentIndex(itemTrackIndex);
          }
        }
        // The playback state is copied from the service so it survives the swap.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE;
    }
  }

  /**
   * Compares playlist identity only. It does not check whether anything is actually playing.
   */
  private boolean isPlayingOwnPlaylist() {
    boolean result = false;
    if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())) {
      result = true;
    }

    return result;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // After the user returns from the settings screen, the permission is checked again. If
    // granted, the pending save continues to the storage step. If denied, the pending save is
    // dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          saveWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      // Play asks the service to start at the playlist's current index, or 0 without a playlist,
      // after handing over the playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // If the service runs this playlist, previous and next go through the service. Otherwise
        // only the local index moves and the list redraws, without starting playback.
        if (isPlayingOwnPlaylist()) {
          final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingOwnPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
        // on and switches to SEQUENTIAL.
        ShuffleMode mode = currentShuffleMode();
        String message;
        if (mode == ShuffleMode.SEQUENTIAL) {
          mode = ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        }
        else {
          mode = ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
        setShuffleMode(mode, message);
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step shows its own toast through
        // setRepeatMode.
        final RepeatMode repeatMode = currentRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }

  }


  private void restoreScrollPosition() {
    // Reads this activity's private preferences, defaulting to position 0, and scrolls the list
    // there.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int position = prefs.getInt(PREF_SCROLL_POSITION, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveScrollPosition() {
    if (layoutManager != null) {
      // Stores the first fully visible row, or 0 when no row is fully visible. commit writes
      // synchronously, so the value is on disk before the activity stops.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor edit = prefs.edit();

        if (edit != null) {
          edit.putInt(PREF_SCROLL_POSITION, position);
          edit.commit();
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      // The dialog is created once and reused. The OK and cancel handlers clear showingTrackInfo,
      // so the dialog is not reopened after recreation.
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface di, final int which) {
                    showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialog) {
                    showingTrackInfo = false;
                  }

                }).create();
        break;
      case DIALOG_STATUS:
        // Indeterminate spinner shown while a lookup runs. Cancelling it interrupts the task and
        // removes the dialog, so the next showDialog builds a fresh one.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_STATUS);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    // This runs on each showDialog. For the track info dialog it fills the fields. For the status
    // dialog it starts the lookup itself.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each of the five sections below shows its heading, divider and text only when its text
        // is non-empty, and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView view;
          View heading;
          View line;

          view = trackInfoView.findViewById(R.id.title_text);
          if (view != null) {
            view.setText(trackInfoTitle != null && trackInfoTitle
                        .length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
          }
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          view = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoArtist);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          view = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoAlbum);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          view = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoYear);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          view = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoShoutcast);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          view = trackInfoView
                  .findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoDescription);
              view.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView
                      .findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it is applied after the newly set text has been laid
                // out. An immediate scrollTo could be clamped to the old height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }

                });
              }
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_STATUS:
        // The lookup depends on the track. Live streams query stream metadata, assets are read
        // from the app's assets, and anything else is read remotely through its uri. With no item,
        // the spinner is closed and a toast shown.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            final StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {

              @Override
              public void onMetadata(final TrackInfo2 trackInfo) {
                onTrackInfoReady(item, trackInfo);
              }

              @Override
              public void onError(final String url, final int errorCode) {
                // Only error codes -3 and -1 record the URL. Other errors leave lastFailedUrl
                // unchanged, so that stream is queried again next time.
                if (errorCode == -3 || errorCode == -1) {
                  lastFailedUrl = url;
                }
              }
            };
            // A stream whose URL equals lastFailedUrl is not queried again. Its dialog opens with
            // TrackInfo2.empty(), which shows no stream section.
            if (isNewFailure(item.uri)) {
              trackInfoItem = item;
              final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            }
            else {
              onTrackInfoReady(item, TrackInfo2.empty());
            }
          }
          else {
            trackInfoItem = item;
            final TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(final TrackInfo info) {
                removeDialog(DIALOG_STATUS);
                trackInfoItem = null;
                trackInfoTitle = item.title;
                if (info != null) {
                  trackInfoArtist = info.artist;
                  trackInfoAlbum = info.album;
                  trackInfoYear = info.year;
                }
                else {
                  trackInfoArtist = BLANK;
                  trackInfoAlbum = BLANK;
                  trackInfoYear = BLANK;
                }
                trackInfoShoutcast = BLANK;
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                trackInfoTask = null;
                showDialog(DIALOG_TRACK_INFO);
              }

            };

            if (item.isAsset()) {
              final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              trackInfoTask = assetInfoTask;
              final AssetFileDescriptor assetFileDescriptor;

              try {
                final String path;
                final String filename = item.uri;
                // The asset path joins the playlist folder and the file name, for example "sounds"
                // and "a.mp3" give "sounds/a.mp3". A null or empty folder uses the file name
                // alone.
                if (playlist == null || playlist.folder == null || BLANK.equals(playlist.folder)) {
                  path = filename;
                }
                else {
                  path = playlist.folder + '/' + filename;
                }

                assetFileDescriptor = getAssets().openFd(path);
                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
              }
              catch (final IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {

                    @Override
                    public void run() {
                      removeDialog(DIALOG_STATUS);
                      trackInfoItem = null;
                      trackInfoTask = null;
                      trackInfoTitle = item.title;
                      trackInfoArtist = BLANK;
                      trackInfoAlbum = BLANK;
                      trackInfoYear = BLANK;
                      trackInfoShoutcast = BLANK;
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }

                  });
                }
              }
            }
            else {
              final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{item.uri});
            }
          }
        }
        else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_STATUS);
                Toast.makeText(Audio266251.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                        .show();
              }
            });
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    AudioItem track;

    // The item id carries the track index. -1 goes straight to super, as does an unknown group.
    // Known groups return true even when their guards skip the action.
    final int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case CONTEXT_MENU_INFO:
          if (playlist != null) {
            track = playlist.getItem(trackIndex);
            if (track != null) {
              trackInfoItem = track;
              showDialog(DIALOG_STATUS);
            }
          }
          break;
        case CONTEXT_MENU_RINGTONE:
          if (this.ringtoneMenuEnabled) {
            // The write-settings permission is checked first. saveWithPermission then handles
            // storage access.
            if (canWriteSettings()) {
              saveWithPermission(CONTEXT_MENU_RINGTONE, trackIndex);
            } else {
              requestWriteSettings(CONTEXT_MENU_RINGTONE, trackIndex);
            }
          }
          break;
        case CONTEXT_MENU_NOTIFICATION:
          if (this.notificationMenuEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(CONTEXT_MENU_NOTIFICATION, trackIndex);
            } else {
              requestWriteSettings(CONTEXT_MENU_NOTIFICATION, trackIndex);
            }
          }
          break;
        case CONTEXT_MENU_ALARM:
          if (this.alarmMenuEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(CONTEXT_MENU_ALARM, trackIndex);
            } else {
              requestWriteSettings(CONTEXT_MENU_ALARM, trackIndex);
            }
          }
          break;
        case CONTEXT_MENU_SHARE:
          if (this.shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              track = playlist.getItem(trackIndex);
              if (track != null) {
                String shareMessage = formatTrackLabel(track);
                // Falls back to the app name when the formatted label is empty.
                if (shareMessage.length() == 0) {
                  shareMessage = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                      .show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case CONTEXT_MENU_STREAM:
          if (playlist != null) {
            track = playlist.getItem(trackIndex);
            // Streaming is offered only for downloadable tracks that are not live streams. A play
            // intent naming this playlist, its manager prefix, the title and a pending reload
            // intent is wrapped in a PendingIntent. The cache service fires it once the track is
            // ready. Each PendingIntent gets a fresh code from RequestCodes.next(), so an earlier
            // pending play is not reused for a different track.
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              final int intentId = RequestCodes.next();
              final Playlist itemPlaylist = playlist;
              final String caption = track.title;
              final Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                      null, this,
                      AudioService.class);
              playIntent.putExtra(EXTRA_TRACK_INDEX,
                      trackIndex);
              playIntent.putExtra(EXTRA_PLAYER_TYPE,
                      PLAYER_TYPE);
              if (itemPlaylist != null) {
                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
                        itemPlaylist.id);
              }
              playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio266251_PlaylistManager.getActionPrefix());
              if (caption != null && !caption.isEmpty()) {
                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", caption);
              }
              final Intent loadIntent = Audio266251_PlaylistManager
                      .newLoadIntent(this, Audio266251.PLAYLIST_FILE_NAME);
              playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, RequestCodes.next(),
                              loadIntent, 0));
              final PendingIntent startIntent = PendingIntent.getService(this, intentId, playIntent, 0);
              if (startIntent != null) {
                // A bound cache service is called directly. Otherwise the cache service is started
                // with a DOWNLOAD intent carrying the autoplay extras.
                if (cacheService != null) {
                  cacheService.download(track.uri, false, true, startIntent);
                }
                else {
                  final Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.uri);
                  intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                  intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", startIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                        .show();
              }
            }
          }
          break;
        case CONTEXT_MENU_DOWNLOAD:
          if (playlist != null) {
            track = playlist.getItem(trackIndex);
            // Same eligibility as streaming. The download is started without autoplay, either by
            // direct call or by intent.
            if (track != null && track.isDownloadable() && !track.type.isLiveStream())
            {
              if (cacheService == null) {
                final Intent intent = new Intent(
                        "com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.uri);
                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                startService(intent);
              }
              else {
                cacheService.downloadFile(track.uri);
              }
            }
          }
          break;
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            track = playlist.getItem(trackIndex);
            if (track != null) {
              cacheService.cancelDownload(track.uri);
            }
          }
          break;
        case CONTEXT_MENU_FORCE_PLAY:
        case CONTEXT_MENU_PLAY:
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case CONTEXT_MENU_PAUSE:
          if (audioService != null) {
            // Pause and stop act only when the service runs this playlist and the pressed track is
            // its current one.
            final boolean ownPlaylistPlaying = isPlayingOwnPlaylist()
                    && playlist.isCurrentIndex(trackIndex);
            if (ownPlaylistPlaying) {
              audioService.playerType = PLAYER_TYPE;
              audioService.setAutoPlay(false);
              final Intent intent = new Intent(audioService.getPauseAction(), null,
                      this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case CONTEXT_MENU_STOP:
          if (audioService != null) {
            final boolean ownPlaylistPlaying = isPlayingOwnPlaylist()
                    && playlist.isCurrentIndex(trackIndex);
            if (ownPlaylistPlaying) {
              audioService.playerType = PLAYER_TYPE;
              audioService.setAutoPlay(false);
              final Intent intent = new Intent(audioService.getStopAction(), null,
                      this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case CONTEXT_MENU_RESET:
          // Sets the cached size of the track to 0. If that track is the one the service is
          // currently on, the service is reset first. The list redraws only when something
          // changed.
          if (audioService != null && playlist != null) {
            boolean changed = false;
            final boolean ownPlaylistPlaying = isPlayingOwnPlaylist()
                    && playlist.isCurrentIndex(trackIndex);
            if (ownPlaylistPlaying) {
              audioService.playerType = PLAYER_TYPE;
              audioService.setAutoPlay(false);
              audioService.reset();
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
              }
              changed = true;
            }
            else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(trackIndex), 0);
              changed = true;
            }
            if (changed) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case CONTEXT_MENU_DELETE_CACHE:
          // Deletes the cached file through the bound service, or through a DELETE intent if the
          // service is not bound.
          if (playlist != null) {
            track = playlist.getItem(trackIndex);
            if (track != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(track.uri);
              }
              else {
                final Intent intent = new Intent(
                        "com.evretec.ringtones.AudioCache.action.DELETE", null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                        track.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }
    else {
      return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(ACTIVITY_TITLE_RES_ID);
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = ThemeHelper.getThemeColor(this);
    }

    boolean restoringTrackInfo;
    // An in-flight lookup item also counts as restoring track info, which stops onCreate from
    // reusing a day-old playlist while the dialog is being rebuilt.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;
      lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML);
      trackInfoItem = savedInstanceState.getParcelable(
              GETTING_TRACK_INFO);
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState
              .getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState
              .getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        showStatusText(statusText);
      }
      progressWhenReady = savedInstanceState
              .getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      refreshNeeded = savedInstanceState
              .getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState
              .getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    else {
      restoringTrackInfo = false;
    }

    final Intent intent = getIntent();
    // Autoplay is read only on a fresh start, so recreation after rotation does not start the
    // track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // If the manager is idle, an expandable list is loaded from its saved file and anything else
    // is built directly from the resource arrays. If the manager is busy, only the flags and the
    // spinner are set, and the broadcast receiver installs the list later.
    if (!Audio266251_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPE_ID, PLAYLIST_RESOURCE_ID);
      if (playlistExpandable) {
        refreshNeeded = true;
        // A saved playlist up to one day old is reused unless track info is being restored
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else {
        // Builds the list from the resource arrays, using the stored repeat and shuffle modes, and
        // shows it at once.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        final Playlist.PlaylistExpander loaded = expander.addTracks(this, PLAYLIST_RESOURCE_ID,
                PLAYLIST_TITLE_ID, PLAYLIST_DESCRIPTION_ID, PLAYLIST_TYPE_ID);
        loaded.source = Playlist.PlaylistSource.MANUAL;
        loaded.shuffleMode = currentShuffleMode();
        loaded.repeatMode = currentRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // Recomputed only on a fresh start. After recreation the restored flags stay.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPE_ID,
                PLAYLIST_RESOURCE_ID);
      }

      if (Audio266251_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(Audio266251.this, (LinearLayout) findViewById(
            R.id.contentAdLayout));

    final WindowManager wm = (WindowManager)
            getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    // The share item is kept as an always-visible action only when shareActionShown is set.
    // Otherwise it is removed.
    if (shareActionShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when the list can be refreshed. Its reference lets a deferred
    // spinner request be applied once the menu exists.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        expandRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    final boolean result = super.onCreateOptionsMenu(inflater, menu, false);
    return result;
  }

  private MenuItem refreshMenuItem;

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(Audio266251.this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Leaving for good stops playback. A configuration change keeps it running.
    if (audioService != null && !configChanging && audioService.isPlaying()) {
      final Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
      startService(intent);
    }
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Refresh stores the scroll position first, so the rebuilt list can return to it.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        final ShuffleMode sequential = ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          setShuffleMode(sequential, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        final ShuffleMode shuffle = ShuffleMode.SHUFFLE;
        if (playlist != null) {
          setShuffleMode(shuffle, null);
          handled = true;
        }
        break;
      case R.id.share:
        String shareMessage = BLANK;
        // While the service has a track, the message uses its now-playing text (skipping the
        // no_track placeholder) plus the uri of a web link. Otherwise it uses the playlist's
        // current item. An empty result falls back to the app name.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String track = audioService.getNowPlayingText();
          if (track != null && track.length() > 0
                  && !track.equals(getString(R.string.no_track))) {
            shareMessage = getString(R.string.listening_to, track);
          }
          final AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isWebLink()) {
            if (shareMessage.length() > 0) {
              shareMessage += ' ';
            }
            shareMessage += audioItem.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            shareMessage = formatTrackLabel(audioItem);
          }
        }

        if (shareMessage.length() == 0) {
          shareMessage = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(i);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Playback is stopped only when the rotation is unchanged since creation. A pause caused by
    // rotating the screen keeps playing, while leaving the app in the same orientation stops it.
    if (audioService != null && audioService.isPlaying()) {
      final WindowManager wm = (WindowManager)
              getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
        int rotation = display.getRotation();
        if (initialRotation == rotation) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
          startService(intent);
        }
      }
    }

    saveScrollPosition();

    // onRetainCustomNonConfigurationInstance runs after onStop, so clearing the flag here does not
    // affect the check in onDestroy for the same change.
    configChanging = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null) {
      final SubMenu menuItem = repeatMode.getSubMenu();
      if (menuItem != null) {
        // Checks the sub-menu entry for the current repeat mode. Any mode other than ONE_TRACK and
        // ALL_TRACKS checks OFF.
        final RepeatMode mode = currentRepeatMode();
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
        final MenuItem item = menuItem.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // The request code is the context menu id that started the save. A grant sets that sound type
    // for the pending track. The pending state is cleared in every case, including denial and
    // unknown codes.
    switch (requestCode) {
      case CONTEXT_MENU_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case CONTEXT_MENU_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case CONTEXT_MENU_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Picks up the manager's last outcome. After an expand, the list is expanded again. After a
    // save, the saved file is reloaded if it is under 24×60×60×1000 = 86,400,000 ms old.
    if (playlistExpandable) {
      AdManager.reset();
      final PlaylistStatus responseStatus = Audio266251_PlaylistManager.readStatus(this);
      if (responseStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (responseStatus == PlaylistStatus.SAVED) {
        int hoursPerDay = 24;
        int minutesPerHour = 60;
        int secondsPerMinute = 60;
        int millisPerSecond = 1000;
        long maxAgeMillis = hoursPerDay * minutesPerHour * secondsPerMinute * millisPerSecond;
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // This callback signals that the activity is being recreated rather than closed.
    configChanging = true;
    Object result = super.onRetainCustomNonConfigurationInstance();
    return result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A lookup still in progress is saved, so onCreate treats the dialog as being restored.
    if (trackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
    }

    outState.putString(LAST_BAD7_HTML, lastFailedUrl);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the live dialog view. If the view is missing, the key is not
    // written and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Binds to SoundboardService at most once per start. The three receivers are created and
    // registered only if onStop has cleared them.
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START",
              null, this, SoundboardService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter(
              BROADCAST_STATE_CHANGED);
      filter.addAction(BROADCAST_NOW_PLAYING_CHANGED);
      filter.addAction(BROADCAST_POSITION_CHANGED);
      filter.addAction(BROADCAST_TRACK_CHANGED);
      filter.addAction(BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter(
              RINGTONE_SET);
      filter.addAction(RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter(
              PLAYLIST_LOADED);
      filter.addAction(PLAYLIST_NOT_LOADED);
      filter.addAction(PLAYLIST_SAVED);
      filter.addAction(PLAYLIST_EXPANDED);
      filter.addAction(PLAYLIST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is saved on stop, unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio266251_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding resets both bind flags, so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The views are dropped, so the next showStatusText looks them up again.
    titleView = null;
    seekBar = null;

    collapseRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
    // Pressing home or switching apps stops playback unless a configuration change is under way.
    if (audioService != null && !configChanging && audioService.isPlaying()) {
      final Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
      startService(intent);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void expandPlaylist() {
    final Intent intent = new Intent("com.evretec.ringtones.Audio266251.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio266251_PlaylistManager.class);

    // Hands the manager an empty playlist that carries only the id, source, owner and stored
    // modes. The request names the resource arrays and the file, and asks for a save after
    // expanding. The result returns as PLAYLIST_EXPANDED, and the spinner shows until then.
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = PLAYLIST_ID;
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = currentRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio266251_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_RESOURCE_ID);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLE_ID);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTION_ID);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPE_ID);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    expandRefreshAction();
  }

  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once. Later calls only swap its playlist, so the RecyclerView keeps
    // its adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266251));
    }
    else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(playlist);
                }
    }

    restoreScrollPosition();

    // Pending autoplay starts only when the service is stopped, or paused on a different playlist.
    // A paused track from this playlist is left alone. The request is cleared either way.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean ownPlaylistPlaying =
                playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && !ownPlaylistPlaying)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        final boolean ownPlaylistPlaying =
                playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && !ownPlaylistPlaying)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }

  }

  private void savePlaylist() {
    final Intent intent = new Intent("com.evretec.ringtones.Audio266251.PlaylistManager.action.SAVE", null,
            this, Audio266251_PlaylistManager.class);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", Audio266251.PLAYLIST_FILE_NAME);
    // The playlist reaches the manager through its static setCurrentPlaylist, set before the SAVE
    // intent starts the service.
    Audio266251_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void collapseRefreshAction() {
    // Collapses the spinner and drops any deferred expansion request.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }

  private void expandRefreshAction() {
    // If the menu item does not exist yet, progressWhenReady records the request, and
    // onCreateOptionsMenu expands the item later.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  /**
   * Sets the repeat mode on the service and playlist, stores it and shows the message.
   */
  private void setRepeatMode(final RepeatMode repeatMode, final String message) {
    // The mode goes to the service, the playlist and preferences, so later currentRepeatMode calls
    // read it back. A null or empty message shows no toast. One Toast object is reused, so rapid
    // taps replace its text instead of queueing toasts.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_REPEAT_MODE, repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, BLANK, Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Mirrors setRepeatMode: the shuffle mode goes to the service, the playlist and preferences,
   * with one reused toast for the message.
   */
  private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
    if (audioService != null) {
      audioService.setShuffleMode(shuffleMode);
    }
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, BLANK, Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Broadcasts are ignored unless the service runs this activity's playlist, so another
      // screen's playback does not touch this list.
      if (!isPlayingOwnPlaylist()) {
        return;
      }

      // A state change redraws the whole list, so row indicators follow the new state.
      if (BROADCAST_STATE_CHANGED.equals(action)) {
        final String state = intent.getStringExtra(EXTRA_STATE);
        final int audioPlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if (BROADCAST_POSITION_CHANGED.equals(action)) {
        // Position updates move the seek bar and time label only while the seek bar exists.
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra(EXTRA_POSITION, 0);
          seekBar.setProgress(seekPosition);
          showCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if (BROADCAST_NOW_PLAYING_CHANGED.equals(action)) {
      }
      else if (BROADCAST_TRACK_CHANGED.equals(action)) {
      }
      else if (BROADCAST_ERROR.equals(action)) {
        final String message = intent
                .getStringExtra(EXTRA_ERROR_MESSAGE);
        if (message != null) {
          showStatusText(message);
        }
      }
    }

  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (PLAYLIST_LOADED.equals(action)) {
        // onTrack is worked out before playlist is replaced, so it compares the service's list
        // against the old playlist. The stored modes are reapplied because the loaded file may
        // hold different ones.
        final boolean onTrack = audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        final RepeatMode repeatMode = currentRepeatMode();
        final ShuffleMode shuffleMode = currentShuffleMode();

        final Playlist itemPlaylist = Audio266251_PlaylistManager.getCurrentPlaylist();
        if (itemPlaylist != null) {
          playlist = itemPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // A loaded list is saved again right away. Expanded lists are not, because the expand
          // request already asked the manager to save.
          savePlaylist();
          if (onTrack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = Audio266251.PLAYER_TYPE;
          }
        }
      }
      else if (PLAYLIST_NOT_LOADED.equals(action)) {
        // No usable saved file was found, so the list is rebuilt from resources.
        expandPlaylist();
      }
      else if (PLAYLIST_EXPANDED.equals(action)) {
        final boolean onTrack = audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(playlist));
        final RepeatMode repeatMode = currentRepeatMode();
        final ShuffleMode shuffleMode = currentShuffleMode();
        final Playlist itemPlaylist = Audio266251_PlaylistManager.getCurrentPlaylist();
        if (itemPlaylist != null) {
          playlist = itemPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (onTrack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = Audio266251.PLAYER_TYPE;
          }
        }
        collapseRefreshAction();
      }
      else if (PLAYLIST_SAVED.equals(action)) {
        // Ignore
      }
      else if (PLAYLIST_ERROR.equals(action)) {
        final String statusMessage = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
        if (statusMessage != null) {
          // valueOf throws if the status text does not name a PlaylistStatus constant. Only
          // ERROR_EXPANDING collapses the spinner.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
          switch (status) {
            case ERROR_EXPANDING:
              collapseRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (RINGTONE_SET.equals(action)) {
      }
      else if (RINGTONE_ERROR.equals(action)) {
      }
    }

  }

  /**
   * Reconciles cache records with files on disk and with the player. The activity field must be
   * set before execute. doInBackground returns whether anything changed, and onPostExecute then
   * redraws the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio266251 activity;

    @Override
    protected Boolean doInBackground(final Void... unused) {
      boolean changed = false;

      final Playlist itemPlaylist = activity.playlist;
      if (itemPlaylist == null || activity.cacheService == null) {
        return changed;
      }

      final boolean cacheTracks = CacheSettings.isCacheEnabled();
      final boolean downloadTracks = CacheSettings.isAutoDownloadEnabled();

      if (activity.audioService != null) {
        final boolean ownPlaylist = activity.playlist
                .isSamePlaylist(activity.audioService.getPlaylist());
        // When the service runs another playlist, tracks are compared against AudioItem.empty()
        // instead of the service's current item.
        AudioItem servicePlaylistItem = ownPlaylist ? activity.audioService
                .getCurrentItem() : AudioItem.empty();

        for (int i = 0, size = activity.playlist.size(); i < size
                && !isCancelled(); i++) {
          final AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          final String uri = item.uri;
          final boolean isCurrentTrack = item.isSameTrack(servicePlaylistItem);
          if (activity.cacheService.hasItem(uri)) {
            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
            // A pinned entry whose file is missing, or whose caching is disabled, is unpinned. A
            // downloaded entry with its file is pinned, and one without its file is reset to NONE.
            if (cacheItem.pinned) {
              final boolean hasCachedFile = cacheTracks && activity.cachedFileExists(cacheItem.fileName);
              if (!hasCachedFile) {
                activity.cacheService.setItemPinned(uri, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheState.DOWNLOADED) {
              final boolean hasCachedFile = cacheTracks && activity.cachedFileExists(cacheItem.fileName);
              if (hasCachedFile) {
                activity.cacheService.setItemPinned(uri, true);
              }
              else {
                activity.cacheService.setItemStatus(uri, CacheState.NONE);
              }
              changed = true;
            }

            final CacheState cacheState = cacheItem.state;
            // Without auto download, or for items not QUEUED, a stale PLAYING or STREAMING mark is
            // set to STOPPED unless this is the current track of this playlist. QUEUED items with
            // auto download on start downloading if they are downloadable and not live.
            if (!downloadTracks || cacheState != CacheState.QUEUED) {
              if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                      && (!ownPlaylist || !isCurrentTrack)) {
                activity.cacheService.setItemStatus(uri,
                        CacheState.STOPPED);
                changed = true;
              }
            }
            else if (item.isDownloadable() && !item.type.isLiveStream()) {
              activity.cacheService.downloadFile(item.uri);
            }
          }
          // The current track of this playlist gets STREAMING, PLAYING or PAUSED to match the
          // service. A stopped service leaves its mark unchanged.
          if (ownPlaylist && isCurrentTrack) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setItemStatus(uri,
                        CacheState.STREAMING);
              }
              else {
                activity.cacheService.setItemStatus(uri,
                        CacheState.PLAYING);
              }
              changed = true;
            }
            else if (activity.audioService.isPaused()) {
              activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
              changed = true;
            }
          }
        }
      }
      else {
        // Without a service, only the pinned and downloaded checks run.
        for (int i = 0, size = activity.playlist.size(); i < size
                && !isCancelled(); i++) {
          final AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          final String uri = item.uri;

          if (activity.cacheService.hasItem(uri)) {
            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
            if (cacheItem.pinned) {
              final boolean hasCachedFile = cacheTracks && activity.cachedFileExists(cacheItem.fileName);
              if (!hasCachedFile) {
                activity.cacheService.setItemPinned(uri, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheState.DOWNLOADED) {
              final boolean hasCachedFile = cacheTracks && activity.cachedFileExists(cacheItem.fileName);
              if (hasCachedFile) {
                activity.cacheService.setItemPinned(uri, true);
              }
              else {
                activity.cacheService.setItemStatus(uri, CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected void onPostExecute(final Boolean changed) {
      // A cancelled task returns without touching the list, since onStop may already have released
      // it.
      if (!isCancelled()) {
        if (changed && activity.recyclerView != null) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

  }

}
