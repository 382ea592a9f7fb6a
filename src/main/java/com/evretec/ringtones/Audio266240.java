/*
 * Shows a soundboard list of tracks, plays them through a bound audio service, and can set a
 * chosen track as the ringtone, notification or alarm sound. The playlist is either built straight
 * from resource arrays or, when it can be expanded, obtained from a playlist manager service that
 * loads, expands and saves it and reports back through local broadcasts. onStart binds the audio
 * service and registers the receivers that onStop unregisters; the service connection and
 * refreshList then reconcile the activity's playlist with the one the service holds and run any
 * pending autoplay. Setting a sound runs a chain of write-settings and storage permission
 * requests, whose target is held in pendingType and pendingTrackIndex until setAsSound starts the
 * ringtone service. Repeat and shuffle modes persist in shared preferences, and track info is
 * fetched by background tasks behind a progress dialog and then shown in a second dialog.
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

/**
 * Implements the playlist adapter's click and context-menu callbacks, so the adapter created in
 * refreshList calls onItemClick and onCreateItemContextMenu on this activity.
 */
public class Audio266240 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Name of the shared preferences file that holds REPEAT_MODE and SHUFFLE_MODE. The load and set
   * methods for both modes all use it, so renaming it loses the stored modes.
   */
  private static final String REPEAT_PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
  /**
   * File the playlist manager loads from and saves to. The same name goes into the load, save and
   * expand requests and into the playlist load intent built for download-and-play.
   */
  private static final String PLAYLIST_FILENAME = "Audio266240_playlist.json";

  /**
   * Managed-dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The pending
   * dialog shows a spinner while track info is fetched, then gives way to the info dialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PENDING_TRACK_INFO = 3;

  /**
   * Set from onToolbarSwatchReady whenever that callback passes a value other than -1.
   */
  private int toolbarColor;

  /**
   * Title and type that the base activity reports to analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio266240_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * -1 means the theme color has not been read yet. onCreate fills it from ThemeHelper, and the
   * share actions pass it on to get the app name.
   */
  int themeColor = -1;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Shared by all instances; isParentReachable queries it with this activity and the "material"
   * key.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  private static boolean enabled = true;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private TextView titleView;
  private String statusText;

  /**
   * Service instance obtained from the binder in onServiceConnected. It is null until then and
   * again after onDestroy, so every use is guarded.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * serviceBound becomes true once the service is connected. serviceBinding marks a bind in flight
   * so that onStart and playTrackAt do not bind twice. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Flipped by the blinker runnable on each tick, so the current time text alternates between
   * visible and invisible.
   */
  private boolean blinkOn = false;

  /**
   * Set only in cacheServiceConnection. When it is null, the download and delete menu actions
   * start the cache service by intent instead.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * A single toast reused by setRepeatMode and setShuffleMode, so rapid taps replace its text
   * instead of queuing new toasts.
   */
  private Toast toast = null;

  private int backgroundColor = -536870913;
  private int textColor = -536870913;

  /**
   * Refreshed in onStart from the podcast preferences.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  /**
   * When true, the next chance to play (service connection or refreshList) starts the first track.
   * pendingAutoPlayTrack takes precedence over it.
   */
  private boolean autoPlayPending;

  /**
   * Feature switches for the track context menu and the toolbar share action.
   * onCreateItemContextMenu adds entries, and onContextItemSelected handles them, only while the
   * matching flag is true.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareInContext = false;
  private boolean showShareAction = false;

  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Track and type waiting for permission before being set as a sound; -1 in both means nothing is
   * pending. The type is 1, 2 or 3 (ringtone, notification, alarm), the same values as the
   * REQUEST_WRITE_STORAGE constants and the context menu group ids.
   */
  private int pendingTrackIndex = -1;
  private int pendingType = -1;

  /**
   * Stores the text in statusText so onSaveInstanceState can keep it across rotation, then shows
   * it. The title view is looked up only once, until onStop or playTrackAt clears the cached
   * reference.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. Any other value throws
   * IllegalArgumentException, so callers must pass one of the three RingtoneManager constants.
   */
  private String getSoundTypeName(int type) {
    int resid;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resid = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resid = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resid = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resid);
  }

  /**
   * Request code for the system write-settings screen. It is kept apart from the permission
   * request codes 1 to 3 so onActivityResult can recognise it.
   */
  private static final int CHECK_SETTINGS_REQUEST = 50;


  /**
   * Final step of setting a sound: position is an index into the current playlist and type is a
   * RingtoneManager constant. Each failed check shows a toast and returns. The service starts only
   * if storage is mounted, a playlist exists, the index is valid, the item is not a live stream
   * and, for ringtones, the device has telephony.
   */
  private void setAsSound(int position, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    // A null playlist is reported separately. An invalid index leaves item null and falls through
    // to the selected-item error below.
    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Live streams can't be set as a sound.
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    // Devices without a phone radio get a toast for ringtones, but notification and alarm sounds
    // are still allowed.
    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // SetRingtoneService receives the item, the playlist's folder and the type. Its result arrives
    // as a local broadcast handled by SetRingtoneReceiver.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Registered in onStart for the service's RINGTONE_SET and ERROR actions and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
      }
    }

  }

  /**
   * Records the pending sound request and asks the user to open the system write-settings screen.
   * The result returns to onActivityResult with CHECK_SETTINGS_REQUEST, which resumes the request
   * if access was granted. Declining or cancelling clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingType = type;
    pendingTrackIndex = position;
    showPermissionDialog( getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The settings screen is opened for this package, so the user lands on this app's
                // toggle directly.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                startActivityForResult(intent, CHECK_SETTINGS_REQUEST);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingType = -1;
                pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Second step of setting a sound, once write-settings access is settled. type is 1, 2 or 3 and
   * doubles as the permission request code, so onRequestPermissionsResult can tell which sound was
   * asked for. Example: type 2 with storage already granted calls setAsSound with
   * TYPE_NOTIFICATION and clears the pending values at once.
   */
  private void setAsSoundWithPermission(int type, int position) {
    // Stored before the permission check because the rationale dialog's OK button and
    // onRequestPermissionsResult both read these fields later.
    pendingType = type;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, an explanation dialog comes first, and
      // its OK button makes the actual request with pendingType as the request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog( getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions( Audio266240.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType );
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      }
      else {
        // No rationale needed, so the request is made straight away; the answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
      }
    }
    else {
      // Permission is already held, so the request code is translated to its RingtoneManager type.
      // A type outside 1 to 3 does nothing.
      switch (type) {
        case 1:
          setAsSound( position, RingtoneManager.TYPE_RINGTONE );
          break;
        case 2:
          setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
          break;
        case 3:
          setAsSound( position, RingtoneManager.TYPE_ALARM );
          break;
      }
      // The request is complete, so the pending values are cleared to stop a later callback from
      // repeating it.
      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Receiver for playlist manager broadcasts; created and registered in onStart, then unregistered
   * and nulled in onStop.
   */
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Turns playlist manager results into list and service updates. The manager hands the playlist
   * over through its static current playlist, so each handler reads getCurrentPlaylist rather than
   * an intent extra.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // wasPlaying is true when the service has no playlist or holds the same playlist as this
        // activity. It stays false while the service is unbound, which also keeps the audioService
        // calls below from running on null.
        boolean wasPlaying = false;
        if (audioService != null) {
          Playlist playingPlaylist = audioService.getPlaylist();
          wasPlaying = playingPlaylist == null || playingPlaylist.isSamePlaylist(playlist);
        }

        // The modes are read before the swap, so the loaded playlist takes the user's stored
        // repeat and shuffle choices rather than whatever was saved with it.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio266240_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Moves the service's current track and playback state onto the new playlist before the
          // list is redrawn, so the marked row matches what the service holds.
          adoptServiceState(playlist);

          refreshList();

          // A freshly loaded playlist is saved straight back. The expanded case below skips this
          // step because the expand request already asks the manager to save after expanding.
          savePlaylist();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      }
      else if ("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was usable, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      }

      else if ("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same reconciliation as for a loaded playlist, without the extra save.
        boolean wasPlaying = false;
        if (audioService != null) {
          Playlist playingPlaylist = audioService.getPlaylist();
          wasPlaying = playingPlaylist == null || playingPlaylist.isSamePlaylist(playlist);
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio266240_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          adoptServiceState(playlist);

          refreshList();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }

        // Stops the spinner even when the manager returned no playlist.
        stopRefreshAnimation();
      }

      else if ("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.ERROR".equals(action)){
        // The status extra is a PlaylistStatus name, and valueOf throws for an unknown name. Only
        // ERROR_EXPANDING is acted on, by stopping the refresh spinner.
        final String statusString = intent.getStringExtra( "com.evretec.ringtones.PlaylistManager.extra.STATUS" );
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf( statusString );
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Receives the audio service's local broadcasts while the activity is started; it is registered
   * in onStart and removed in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore any messages from service for a different playlist
      if (!isPlayingThisPlaylist()) return;

      // A state change can move the playing marker, so the whole list is redrawn.
      if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
        int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while seekBar is null, including after onStop clears it.
        // Otherwise the bar and the time text change together.
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText( TimeFormatter.format(seekPosition) );
        }
      }

      else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }

      else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)){
      }

      else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)){
        // Service errors replace the title text, and through setTrackTitle they also replace the
        // saved status text.
        final String errorMsg = intent.getStringExtra( "com.evretec.ringtones.extra.ERROR_MESSAGE" );
        if (errorMsg != null) {
          setTrackTitle(errorMsg);
        }
      }

    }

  }

  /**
   * True while the track info dialog is open. It is saved across rotation, and in onCreate it
   * makes the playlist load request use a max age of 0 instead of one day.
   */
  boolean showingTrackInfo;
  /**
   * Created on the thread that builds the activity, so posted runnables run there. It defers
   * dialog changes out of onPrepareDialog and out of task callbacks.
   */
  private final Handler handler = new Handler();
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by the
   * service connection or by refreshList, whichever can play first.
   */
  private int pendingAutoPlayTrack = -1;


  /**
   * Binding callback for the audio service. On connect it reconciles playlists: a missing or empty
   * service playlist receives this activity's playlist. A service already holding the same
   * playlist has its copy adopted here, so both share one object with the live current index. A
   * service holding a different playlist keeps it.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service is reached through the binder's serviceRef; the null check further down covers
      // a null result.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();

      serviceBound = true;

      if (playlist != null && audioService != null) {
        // Give the service this playlist if it has none; if it plays the same one, use the service's copy.
        Playlist playingPlaylist = audioService.getPlaylist();
        if (playingPlaylist == null || playingPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }
        else {
          if (playlist.isSamePlaylist(playingPlaylist)) {
            playlist = playingPlaylist;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playingPlaylist);
            }
          }
        }

        // Pending autoplay runs only once a playlist exists. The track from the launching intent
        // wins over autoPlayPending, and both are cleared so autoplay happens once.
        if (pendingAutoPlayTrack >= 0) {
          playTrackAt(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }

  };


  /**
   * Binding callback for the cache service. On connect it selects the shared cache file and merges
   * this activity's own cache file into it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();

      cacheBound = true;

      audioCacheService.selectFile("audio_cache.dat");

      audioCacheService.mergeAndDelete( "Audio266240_cache.dat" );
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // playlistLoader is cleared along with the binding.
      playlistLoader = null;
    }

  };

  // Toggles the current time text on and off.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }

  });

  // Updates the seek bar and current time once a second while playing.
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 is passed to the bar as is, and the time text shows 0:00 instead of a
          // formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // The runnable reschedules itself once a second on the seek bar only while the service
          // reports playing, so it stops by itself after a pause or stop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio266240.this.progressUpdater, 1000L);
          }
        }
      }
    }

  };


  /**
   * Same lazy lookup as setTrackTitle; the call does nothing while the layout has no such view.
   */
  private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  /**
   * Background pass that brings the cache service's per-item records in line with the playlist,
   * the cache settings and what the audio service is playing. doInBackground dereferences the
   * activity field, so that field must be assigned before execute. It returns whether any record
   * changed, and onPostExecute redraws the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio266240 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changes = false;
      // Nothing runs without a playlist and a bound cache service; the result then stays false.
      if (activity.playlist != null) {
        if (activity.audioCacheService != null) {
          boolean cacheEnabled = CacheSettings.isCacheEnabled();
          boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

          // With the audio service available, the pass also updates play states. Without it, only
          // the pin rules are applied.
          if (activity.audioService != null) {

            // When another playlist is playing, selectedItem is the empty item rather than the
            // service's current track.
            boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem selectedItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

            int count = activity.playlist.size();
            for (int i = 0; i < count; ++i) {
              // Cancellation from onStop is checked once per item, so a pass stops between items
              // rather than partway through one.
              if (isCancelled()) {
                break;
              }

              AudioItem item = activity.playlist.getItem(i);
              if (item != null) {
                String path = item.uri;

                boolean isSelected = item.matches(selectedItem);

                if (activity.audioCacheService.hasItem(path)) {
                  // This item is already in the cache.
                  CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                  // Pin rules: a pinned item loses its pin when caching is off, it has no file
                  // name, or its file is gone. A downloaded, unpinned item gains a pin when
                  // caching is on and its file exists; otherwise it drops back to NONE. Example:
                  // turning caching off while a pinned item's file still exists unpins that item
                  // and marks a change.
                  if (cacheItem.pinned) {
                    // Item is pinned; is pinning now disabled?
                    if (!cacheEnabled ||
                        activity.audioCacheService == null ||
                        cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                        !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                      activity.audioCacheService.setItemPinned(path, false);
                      changes = true;
                    }
                  }
                  else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // Item is downloaded but not pinned; pin it if pinning is enabled.
                    if (cacheEnabled &&
                        activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                      activity.audioCacheService.setItemPinned(path, true);
                    }
                    else {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                    }
                    changes = true;
                  }

                  CacheItem.CacheState status = cacheItem.state;

                  // With auto download on, a queued, downloadable, non-live item starts
                  // downloading now. changes is not set here because this step does not edit the
                  // record itself.
                  if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                      // It's still in the queue; if downloading is enabled, start it now.
                      activity.audioCacheService.downloadFile(item.uri);
                    }
                  }
                  else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                    // A row still marked playing or streaming is set to STOPPED unless it is the
                    // track the service is playing from this playlist.
                    if (!isPlayingThisPlaylist || !isSelected) {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                      changes = true;
                    }
                  }
                }
                // The track the service holds from this playlist is set to STREAMING or PLAYING
                // while sound is going, and to PAUSED while paused. In any other service state it
                // is left as is.
                if (isPlayingThisPlaylist && isSelected) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                    }
                    else {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                    }
                    changes = true;
                  }
                  else if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                    changes = true;
                  }
                }
              }
            }
          }
          else {
            // Service not bound: the same pin rules as above, with no play-state updates.
            int count = activity.playlist.size();
            for (int i = 0; i < count; ++i) {
              if (isCancelled()) {
                break;
              }

              AudioItem item = activity.playlist.getItem(i);
              if (item != null) {
                String path = item.uri;

                if (activity.audioCacheService.hasItem(path)) {
                  // This item is already in the cache.
                  CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                  if (cacheItem.pinned) {
                    // Item is pinned; is pinning now disabled?
                    if (!cacheEnabled ||
                        activity.audioCacheService == null ||
                        cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                        !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                      activity.audioCacheService.setItemPinned(path, false);
                      changes = true;
                    }
                  }
                  else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // Item is downloaded but not pinned; pin it if pinning is enabled.
                    if (cacheEnabled &&
                        activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                      activity.audioCacheService.setItemPinned(path, true);
                    }
                    else {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                    }
                    changes = true;
                  }
                }
              }
            }
          }
        }
      }

      return changes;
    }

    @Override
    protected void onPostExecute(Object result) {
      // result is the Boolean returned by doInBackground. A cancelled task or an unchanged cache
      // leaves the list as it is.
      Boolean modified = (Boolean) result;
      if (!isCancelled() && modified) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  } // end inner class

  /**
   * Current sync task; onStop cancels and clears it.
   */
  private CacheSyncTask cacheSyncTask;


  /**
   * Moves the playlist's current index to trackIndex. When the adapter has an item there and the
   * service is bound, it hands the service this playlist and starts that index through a play
   * action intent. Without a service or adapter, only the index moves.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);

      Intent intent =
          new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
      intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clears the cached title view so the next setTrackTitle looks it up again.
      titleView = null;

      // With no binding yet, the play intent is also used to bind, so onServiceConnected follows.
      // serviceBinding stops onStart from binding a second time.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Service broadcasts and the prev and next buttons act on the service only when this returns
   * true. It is false while the service is unbound or holds another playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
   * returns false.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * From API 23, writing system settings needs the user's grant. Earlier versions allow it, so the
   * check returns true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return android.provider.Settings.System.canWrite( this );
    }
    return true;
  }

  /**
   * When the refresh menu item exists, its action view is expanded at once. Otherwise
   * refreshAnimating is set so onCreateOptionsMenu starts the spinner once the menu is built. The
   * flag is saved across rotation as StartProgressWhenActionReady.
   */
  private void startRefreshAnimation() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
      refreshAnimating = false;
    }
    else {
      refreshAnimating = true;
    }
  }

  /**
   * Also clears the deferred flag, so a spinner requested before the menu existed is dropped too.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause. While it is
   * true, onUserLeaveHint and onDestroy keep playback running.
   */
  private boolean leavingActivity;
  /**
   * True when the track resources call for expansion. It decides whether the playlist goes through
   * the manager (load, expand, save, refresh action) or is built in place.
   */
  private boolean playlistExpandable;

  /**
   * The playlist travels through the manager's static current playlist, which must be set before
   * the SAVE request starts. The intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent( "com.evretec.ringtones.Audio266240.PlaylistManager.action.SAVE",
        null, this, Audio266240_PlaylistManager.class );
    intent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

    Audio266240_PlaylistManager.setCurrentPlaylist( playlist );

    startService( intent );
  }


  /**
   * Asks the manager to load the saved playlist, passing maxAgeMs as the allowed age;
   * PlaylistManagerReceiver handles the result. Callers pass 0 or one day, which is 24*60*60*1000
   * = 86,400,000 ms.
   */
  private void schedulePlaylistLoad( long maxAgeMs ) {
    Intent intent = new Intent( "com.evretec.ringtones.Audio266240.PlaylistManager.action.LOAD",
        null, this, Audio266240_PlaylistManager.class );
    intent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
    intent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs );
    startService( intent );
  }

  // Carries the service's current track and position over to a freshly loaded playlist.
  private void adoptServiceState(Playlist loadedPlaylist) {
    // Nothing happens without a bound service. If the service's playlist differs from the
    // activity's and is not the same playlist as the loaded one, the method returns before the
    // loaded playlist reaches the service.
    if (audioService != null && loadedPlaylist != null) {
      Playlist playingPlaylist = audioService.getPlaylist();
      if (playingPlaylist != null) {
        Playlist.prepare();
        if (!playingPlaylist.matches((Object) playlist)) {
          if (!playingPlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          // Finds the service's track in the loaded playlist. It keeps the service's index if the
          // same item sits there; otherwise it searches by item, then by URI. Example: the service
          // plays index 3, but after reloading an extra track sits before it; indexOf finds the
          // item at 4, and the loaded playlist's current index becomes 4. If nothing is found the
          // result is -1, and the current index is left unchanged.
          int playingIndex = playingPlaylist.getCurrentIndex();
          if (playingIndex == -1 ||
              ! AudioItem.areSame(loadedPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              playingIndex = loadedPlaylist.indexOf(item);
              if (playingIndex == -1) {
                playingIndex = loadedPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              playingIndex = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(playingIndex)) {
            loadedPlaylist.setCurrentIndex(playingIndex);
          }
        }
        // Playback state is copied whenever the service has a playlist, even when the index search
        // was skipped.
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the service has no playlist, so the service receives the loaded playlist
      // in every case except the early return above.
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 1;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }


  /**
   * Keeps the pending track info request, the last failing stream status, the info dialog's fields
   * and scroll offset, the refresh flags and the title text. onCreate reads the same keys back.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadStatusHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing;
    // otherwise no offset is written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Playlist shown by this activity. It is replaced by the service's copy on connect and by
   * manager results, and it is handed to the service before play actions.
   */
  Playlist playlist; // this is the playlist for this activity

  private PlaylistLoader playlistLoader;

  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private boolean refreshAnimating;


  /**
   * Scrolls to the row that saveListPosition stored in this activity's private preferences,
   * defaulting to the top.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
    if (prefs != null) {
      int lastViewedIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastViewedIndex);
      }
    }
  }

  /**
   * Sets up the list and restores saved state. On a fresh launch it reads the autoplay track. It
   * then either requests the playlist from the manager or builds it from resources, and records
   * the rotation last for onPause.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio266240_activity_title);

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; -1 marks it as unset.
    if (themeColor == -1) {
      themeColor = ThemeHelper.getThemeColor( this );
    }

    boolean gettingTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadStatusHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

      // A saved pending item means a track info fetch was interrupted, which sets the playlist
      // load's max age to 0 below.
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString( "StatusText" );
      if (statusText != null) {
        setTrackTitle( statusText );
      }

      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start. After recreation the saved state takes
    // over, so the track does not start again.
    if (intent != null && savedInstanceState == null) {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // If the manager is idle, this method decides how the playlist is obtained. If the manager is
    // busy, its broadcast delivers the playlist later.
    if (!Audio266240_PlaylistManager.isLoadingOrExpanding( this )) {
      playlistExpandable = Playlist.isExpandable( this,
          R.array.Audio266240_track_types,
          R.array.Audio266240_track_files );

      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = 0;
        // While track info is shown or being fetched, maxAge stays 0. Otherwise the allowed age is
        // one day (86,400,000 ms).
        if (!showingTrackInfo && !gettingTrackInfo) {
          maxAge = 24 * 60 * 60 * 1000;   // one day
        }
        schedulePlaylistLoad(maxAge);
      }
      else {
        // A non-expandable playlist is built directly from the four parallel resource arrays, with
        // the stored modes and this class as owner, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio266240/playlist_40";
        Playlist.PlaylistExpander audioExpander = expander.addTracks(this,
            R.array.Audio266240_track_files,
            R.array.Audio266240_track_titles,
            R.array.Audio266240_track_descriptions,
            R.array.Audio266240_track_types);

        audioExpander.source = Playlist.PlaylistSource.MANUAL;
        audioExpander.shuffleMode = getShuffleMode();
        audioExpander.repeatMode = getRepeatMode();
        audioExpander.ownerClassName = getClass().getName();

        playlist = audioExpander.build();

        refreshList();
      }
    }
    else {
      // After recreation the expandable flag comes from saved state; only a fresh start recomputes
      // it.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable( this,
            R.array.Audio266240_track_types,
            R.array.Audio266240_track_files );
        needRefreshAction = playlistExpandable;
      }
      // The spinner is restarted only for an expansion in progress; a plain load shows none.
      if (Audio266240_PlaylistManager.isExpanding( this )) {
        startRefreshAnimation();
      }
      // If refreshing fails, will get a broadcast to turn off animation
    }

    // Hardware volume keys adjust music volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout campaignLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, campaignLayout);

    // onPause compares against this starting rotation to tell a rotation from a real pause.
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display =  windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  /**
   * Screen rotation captured in onCreate; -1 until then.
   */
  private int lastRotation = -1;

  /**
   * Removes the share item unless showShareAction is set, and the refresh item unless
   * needRefreshAction is set. It keeps a reference to the refresh item for the spinner and starts
   * any spinner requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.soundboard_list_options_menu, menu);
    if (showShareAction) {
      MenuItem item = menu.findItem( R.id.share );
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (item != null) {
        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        item.setIcon( R.drawable.ic_share_black_24dp );
      }
    }
    else {
      menu.removeItem( R.id.share );
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem( R.id.refresh );
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }
    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  private static String logSoundboardEvent() {
    String eventName = "Soundboard".toLowerCase() + "_event";
    return eventName;
  }

  /**
   * Seeds the manager with a playlist built from the expander with no tracks added, carrying the
   * path, the modes and the owner. It then asks the manager to fill it from the resource arrays
   * and save it under PLAYLIST_FILENAME. The spinner starts now and stops on either the
   * PLAYLIST_EXPANDED or the ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist() {
    Context context = getApplicationContext();

    Intent intent = new Intent( "com.evretec.ringtones.Audio266240.PlaylistManager.action.EXPAND",
        null, context, Audio266240_PlaylistManager.class );
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio266240/playlist_40";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio266240_PlaylistManager.setCurrentPlaylist( expander.build() );

    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266240_track_files);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266240_track_titles);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266240_track_descriptions);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266240_track_types);
    intent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
    intent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    startService( intent );

    startRefreshAnimation();
  }

  private SeekBar seekBar;
  private TextView currentTimeView;

  /**
   * Checks the repeat submenu entry that matches the stored repeat mode; OFF and any unlisted mode
   * map to repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem( R.id.repeat_mode );
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem subitem = subMenu.findItem( id );
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    Intent intent = null;
    switch (item.getItemId()) {
      // The list position is saved first, because expansion replaces the playlist and refreshList
      // then scrolls back to the saved row.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        logSoundboardEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.goto_current_track: {

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      } // end case goto_current_track menu item

      // The repeat and shuffle items need a playlist; without one they fall through to the base
      // class as unhandled.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode( Playlist.RepeatMode.OFF, null );
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
          handled = true;
        }
        break;

      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          setShuffleMode( sm, null );
          handled = true;
        }
        break;

      case R.id.shuffle_mode_on:
        sm = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          setShuffleMode( sm, null );
          handled = true;
        }
        break;

      // Share text prefers what the service is playing, skipping empty text and the no-track
      // placeholder, and appends the URI of a remote item. Without a current service track it
      // describes the playlist's current item. With nothing at all it shares the app name.
      case R.id.share: {
        String shareBody = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareBody = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isRemote()) {
            if (shareBody.length() > 0) shareBody += " ";
            shareBody += item1.uri;
          }
        }
        else if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            shareBody = describeItem(currentItem);
          }
        }
        if (shareBody.length() == 0) {
          shareBody = getString( R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(sharingIntent);
        handled = true;
        break;
      }

    } // end switch statement

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    // Return from the write-settings screen: if access is now granted and a request is pending,
    // continue with the storage permission step; otherwise drop the request.
    if (requestCode == CHECK_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrackIndex != -1) {
          // User granted permission
          setAsSoundWithPermission(pendingType, pendingTrackIndex);
        }
      }
      else {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Permission request codes, equal to the sound type values and to context menu group ids 1 to 3.
   */
  static final int
      REQUEST_WRITE_STORAGE_RINGTONE = 1,
      REQUEST_WRITE_STORAGE_NOTIFICATION = 2,
      REQUEST_WRITE_STORAGE_ALARM = 3;


  /**
   * The request code names the sound type. If the first result is a grant, the stored track index
   * is set as that sound. The pending request is cleared afterwards in every case, including
   * denial and unknown codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
        }
        break;
      case REQUEST_WRITE_STORAGE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
        }
        break;
      case REQUEST_WRITE_STORAGE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Stores the first fully visible row in the activity's private preferences. A result of -1 means
   * no row is fully visible and is stored as 0. commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int lastViewedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastViewedIndex == -1) {
        lastViewedIndex = 0;
      }

      SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", lastViewedIndex);
          editor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter on first use and otherwise gives it the current playlist. It then restores
   * the scroll position and, if the service is bound, runs any pending autoplay.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter =
          new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio266240 );
      recyclerView.setAdapter( adapter );
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (pendingAutoPlayTrack >= 0) {
        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused on a different playlist. A service that is playing, or paused on this playlist,
        // is not interrupted. The pending track is cleared either way.
        if (audioService.isStopped() || audioService.isPaused() && ! isPlayingThisPlaylist) {
          playTrackAt(pendingAutoPlayTrack);
        }
        pendingAutoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && ! isPlayingThisPlaylist) {
          playTrackAt(0);
        }
      }
      else {
        // Nothing is pending, so the method returns before autoPlayPending is touched.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * A missing key yields OFF. valueOf throws IllegalArgumentException if the stored text is not a
   * RepeatMode name.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences settings = getSharedPreferences(REPEAT_PREFS_NAME, Context.MODE_PRIVATE);
    return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences settings = getSharedPreferences(REPEAT_PREFS_NAME, Context.MODE_PRIVATE);
    return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * The stored preference wins. Because loadRepeatMode supplies OFF for a missing key, the
   * playlist, service and OFF fallbacks are used only when getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    repeatMode = loadRepeatMode();

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the last default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Applies the mode to the service and the playlist, stores it for later launches, and shows
   * message when it is non-empty. Menu callers pass null for no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences settings = getSharedPreferences(REPEAT_PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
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

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (audioService != null) {
      audioService.setShuffleMode(shuffleMode);
    }
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    SharedPreferences settings = getSharedPreferences(REPEAT_PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("SHUFFLE_MODE", shuffleMode.name());
        editor.commit();
      }
    }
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
   * When the activity returns from the background, an expandable playlist is refreshed according
   * to the manager's last status. EXPANDED reruns the expansion, SAVED reloads with a one-day age,
   * and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.reset();

      PlaylistStatus status = Audio266240_PlaylistManager.readStatus( this );
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 60 * 60 * 1000; // one day
        schedulePlaylistLoad(maxAge);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Called during a configuration change before destruction. The flag stops onUserLeaveHint and
   * onDestroy from stopping playback during rotation.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    leavingActivity = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Playback stops on pause unless the rotation differs from the one recorded at creation.
    // Example: created at ROTATION_0 and paused at ROTATION_90, playback continues; paused at
    // ROTATION_0, the stop action is sent.
    if (audioService != null) {
      if (audioService.isPlaying()) {
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display =  windowManager.getDefaultDisplay();
        if (display != null) {
          int rotation = display.getRotation();
          if (lastRotation == rotation) {
            // Stop playback unless the screen is rotating.
            Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
      }
    }

    // leavingActivity is reset here so that a later real exit stops playback again.
    saveListPosition();

    leavingActivity = false;
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, unbinds the audio service and unregisters the three
   * receivers. It also drops the cached views and stops the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (! Audio266240_PlaylistManager.isSavingOrExpanding( this )) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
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

    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Binds the soundboard service unless a binding exists or is in flight. It then registers the
   * audio, ringtone and playlist receivers if they are not already registered; onStop releases all
   * of them.
   */
  @Override
  public void onStart() {
    super.onStart();

    playbackMode = PodcastPreferences.getPlayerType( this );

    if (! serviceBound && ! serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START",
          null, this, SoundboardService.class);
      // Player type 1 matches the value this class assigns to audioService.playerType and sends
      // with play requests.
      intent.putExtra( "com.evretec.ringtones.extra.PLAYER_TYPE", 1 );
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      // LocalBroadcastManager delivers only broadcasts sent within this app's process.
      IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
      filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
      filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
      filter.addAction("com.evretec.ringtones.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.evretec.ringtones.Audio266240.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Stops playback when the user leaves through Home or a similar action, except during a
   * configuration change.
   */
  @Override
  protected void onUserLeaveHint() {
    if (audioService != null) {
      if (! leavingActivity) {
        if (audioService.isPlaying()) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      }
    }
  }


  /**
   * Stops playback unless the activity is being recreated, cancels any track info fetch, and drops
   * the service reference before the base class finishes.
   */
  @Override
  public void onDestroy() {
    if (audioService != null) {
      if (!leavingActivity) {
        if (audioService.isPlaying()) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
    }
    if (pendingTask != null) {
      pendingTask.cancel( true );
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The service gets this playlist first, so the play action's track index refers to it.
          // With no playlist, the index sent is 0.
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
          startService(intent);
          logSoundboardEvent();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service holds this playlist, the service moves the track itself. Otherwise only
        // the local current index moves and the list is redrawn, with nothing played.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        }
        else {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
        // step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Item whose info is being fetched, kept across rotation under GettingTrackInfo; pendingTask is
   * the running fetch.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Status or URL reported by the last failed stream info request. isNewBadStatus compares against
   * it, so the same failing stream is not queried again.
   */
  volatile String lastBadStatusHtml;

  /**
   * Content view of the track info dialog, inflated in onCreateDialog and filled in
   * onPrepareDialog.
   */
  private View trackInfoView;
  String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
  String trackInfoShoutcast, trackInfoDescription;
  /**
   * Vertical scroll of the info dialog, saved across rotation and restored after layout in
   * onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * Negative indices are ignored; any other index is played through playTrackAt.
   */
  @Override
  public final void onItemClick(int trackIndex) {
    if (trackIndex < 0) {
      return;
    }
    playTrackAt(trackIndex);
    logSoundboardEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the per-track menu. The group id selects the action (1 ringtone, 2 notification, 3
   * alarm, 4 share), and the item id carries the track index, which onContextItemSelected reads
   * back. The ringtone entry also requires telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneOption && hasTelephony()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareInContext) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }


  /**
   * Reads the group id as the action and the item id as the track index; an item id of -1 or an
   * unknown group goes to the base class. The sound groups check write-settings access first and
   * then enter the permission chain.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    Intent intent = null;
    switch (groupId) {
      case 1:
        // SetRingtone
        if (showRingtoneOption) {
          if (canWriteSettings()) {
            setAsSoundWithPermission( REQUEST_WRITE_STORAGE_RINGTONE, trackIndex );
          }
          else {
            requestWriteSettingsPermission( REQUEST_WRITE_STORAGE_RINGTONE, trackIndex );
          }
        }
        break;
      case 2:
        if (showNotificationOption) {
          if (canWriteSettings()) {
            setAsSoundWithPermission( REQUEST_WRITE_STORAGE_NOTIFICATION, trackIndex );
          }
          else {
            requestWriteSettingsPermission( REQUEST_WRITE_STORAGE_NOTIFICATION, trackIndex );
          }
        }
        break;
      case 3:
        if (showAlarmOption) {
          if (canWriteSettings()) {
            setAsSoundWithPermission( REQUEST_WRITE_STORAGE_ALARM, trackIndex );
          }
          else {
            requestWriteSettingsPermission( REQUEST_WRITE_STORAGE_ALARM, trackIndex );
          }
        }
        break;
      case 4:
        // Share
        if (showShareInContext) {
          Intent sharingIntent = null;
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem( trackIndex );
            if (currentItem != null) {
              // Share text falls back to the app name when describeItem returns an empty string.
              String statusText = describeItem( currentItem );
              if (statusText.length() == 0) {
                statusText = getString( R.string.listening_to, ThemeHelper.getAppName(this, themeColor) );
              }
              sharingIntent = new Intent( Intent.ACTION_SEND );
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra( Intent.EXTRA_TEXT, statusText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sharingIntent != null) {
            startActivity(sharingIntent);
          }
        }
        break;
      // Group 6 shows the progress dialog, and onPrepareDialog then starts the fetch for
      // pendingItem.
      case 6: // track info
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            pendingItem = item1;
            showDialog( DIALOG_PENDING_TRACK_INFO );
          }
        }
        break;
      // Group 11 downloads a non-live, downloadable track and plays it afterwards. The play
      // request is wrapped in a PendingIntent, which also carries a second PendingIntent that
      // starts a playlist load from PLAYLIST_FILENAME.
      case 11:
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null && item1.isDownloadable() && (! item1.type.isLiveStream())) {
            String path = item1.uri;
            // Each PendingIntent gets its own request code from RequestCodes.next().
            int requestCode = RequestCodes.next();
            Playlist currPlaylist = playlist;
            String title = item1.title;

            intent =
                new Intent( "com.evretec.ringtones.audio.action.PLAY",
                    null, this, AudioService.class );
            intent.putExtra( "com.evretec.ringtones.extra.TRACK_INDEX", trackIndex );
            intent.putExtra( "com.evretec.ringtones.extra.PLAYER_TYPE", 1 );
            if (currPlaylist != null) {
              intent.putExtra( "com.evretec.ringtones.extra.PLAYLIST_ID", currPlaylist.id );
            }
            intent.putExtra( "com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266240_PlaylistManager.getPrefix() );
            if (title != null && (! title.isEmpty()) ) {
              intent.putExtra( "com.evretec.ringtones.extra.TITLE", title );
            }
            Intent loadPlaylistIntent = Audio266240_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
            intent.putExtra( "com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService( this, RequestCodes.next(), loadPlaylistIntent, 0 ) );
            PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, intent, 0 );

            if (pendingIntent != null) {
              // With the cache service bound, the download is requested directly. Otherwise the
              // DOWNLOAD action starts it, with autoplay on and the same PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download( path, false, true, pendingIntent );
              }
              else {
                intent = new Intent( "com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                    null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra( "com.evretec.ringtones.extra.FROM_URI", path );
                intent.putExtra( "com.evretec.ringtones.extra.AUTOPLAY", true );
                intent.putExtra( "com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                startService( intent );
              }
              logSoundboardEvent();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Group 12 downloads without playing, by direct call or by intent as in group 11.
      case 12:
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null && item1.isDownloadable() && (! item1.type.isLiveStream())) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(item1.uri);
            }
            else {
              intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra( "com.evretec.ringtones.extra.FROM_URI", item1.uri);
              intent.putExtra( "com.evretec.ringtones.extra.AUTOPLAY", false );
              startService( intent );
            }
          }
        }
        break;
      // Group 13 cancels a download, and does so only while the cache service is bound.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            audioCacheService.cancelDownload(item1.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt( trackIndex );
        logSoundboardEvent();
        getActivityTitleForAnalytics();

        break;
      // Groups 16 and 17 pause or stop only when this track is the current one and the service
      // holds this playlist.
      case 16:
        if (audioService != null && playlist != null) {
          boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex);
          if (isPlayingThisPlaylist) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            intent =
                new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex);
          if (isPlayingThisPlaylist) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            intent =
                new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Group 18 resets the cached size to 0; for the track the service currently holds, it also
      // resets the service. The list is redrawn only if something was cleared.
      case 18: {
        boolean cleared = false;
        if (audioService != null && playlist != null) {
          boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex);
          if (isPlayingThisPlaylist) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            audioService.reset();
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
            }
            cleared = true;
          }
          else {
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
              cleared = true;
            }
          }
          if (cleared) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Group 19 deletes the cached file, by direct call or by a DELETE intent.
      case 19: {
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(trackIndex);
          if (item1 != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile( item1.uri );
            } else {
              intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra( "com.evretec.ringtones.extra.FROM_URI", item1.uri);
              startService( intent );
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    // Every group listed above consumes the event, including one whose checks failed.
    return true;
  }

  /**
   * Builds the two managed dialogs; onPrepareDialog fills them each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_PENDING_TRACK_INFO: {

        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner stops the fetch and removes the dialog, so the next showDialog
        // creates a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_PENDING_TRACK_INFO);
            }
          }

        });

      }
      break;
      case DIALOG_TRACK_INFO:
        // The view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can
        // reach its fields and its scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView);
        builder
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }

            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }

            });
        dialog = builder.create();

        // If screen is rotated, data is in trackInfo variables.
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * For the info dialog, copies the stored fields into the view. For the pending dialog, starts
   * the fetch that suits the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Nothing is filled unless the dialog is meant to be showing and its view exists.
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }
        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        // Each optional section hides its heading, divider and text when its value is null or
        // empty, and otherwise shows all three with the value.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistView != null) {
            artistView.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumView = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumView != null) {
            albumView.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearView = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearView != null) {
            yearView.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View cView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View cLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView cTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (cView != null) {
            cView.setVisibility(View.VISIBLE);
          }
          if (cLine != null) {
            cLine.setVisibility(View.VISIBLE);
          }
          if (cTextView != null) {
            cTextView.setText(trackInfoShoutcast);
            cTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (cView != null) {
            cView.setVisibility(View.GONE);
          }
          if (cLine != null) {
            cLine.setVisibility(View.GONE);
          }
          if (cTextView != null) {
            cTextView.setVisibility(View.GONE);
          }
        }

        View descriptionView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionView != null) {
            descriptionView.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            ScrollView sv = trackInfoView.findViewById( R.id.scrollview );
            if (sv != null) {
              final ScrollView scrollView = sv;
              // The scroll is posted so it runs after layout, once the scroll view knows its
              // content height.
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
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_PENDING_TRACK_INFO: {
        final AudioItem dialogItem = pendingItem;
        // Without an item there is nothing to fetch. The dialog removal and the toast are posted
        // because the dialog is still being prepared.
        if (dialogItem == null) {
          if (handler != null) {
            handler.post( new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_PENDING_TRACK_INFO);
                Toast.makeText(Audio266240.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
          break;
        }

        // A live stream is queried for stream metadata unless this URI failed last time. In that
        // case the dialog shows only the title and description.
        if (dialogItem.type.isLiveStream()) {
          if (isNewBadStatus(dialogItem.uri)) {
            pendingItem = dialogItem;

            pendingTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {

              @Override
              public void onMetadata(TrackInfo2 trackInfo) {
                showTrackInfo(dialogItem, trackInfo);
              }

              @Override
              public void onError(String statusOrURL, int responseCode){
                // Codes -3 and -1 record statusOrURL, so isNewBadStatus blocks a repeat query;
                // other codes record nothing.
                switch (responseCode) {
                  case -3:
                  case -1:
                    lastBadStatusHtml = statusOrURL;
                    break;
                }
              }
            });
            ((StreamInfoTask)pendingTask).execute(dialogItem.uri);
            break;
          }

          showTrackInfo(dialogItem, TrackInfo2.empty());
          break;
        }

        pendingItem = dialogItem;
        // Shared by the remote and asset fetches. It closes the spinner and shows the info dialog,
        // with empty artist, album and year when no info came back.
        TrackInfoCallback callback = new TrackInfoCallback() {

          @Override
          public void onTrackInfo(TrackInfo trackInfo) {
            removeDialog(DIALOG_PENDING_TRACK_INFO);
            pendingItem = null;

            trackInfoTitle = dialogItem.title;
            if (trackInfo != null) {
              trackInfoArtist = trackInfo.artist;
              trackInfoAlbum = trackInfo.album;
              trackInfoYear = trackInfo.year;
            }
            else {
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = dialogItem.description;

            trackInfoScrollY = 0;
            showingTrackInfo = true;
            pendingTask = null;

            showDialog(DIALOG_TRACK_INFO);
          }

        };
        // Non-asset items are fetched remotely by URI; assets are opened through the asset
        // manager.
        if (!(dialogItem.isAsset())) {
          pendingTask = new RemoteInfoTask(callback);
          ((RemoteInfoTask)pendingTask).execute(dialogItem.uri);
          break;
        }

        try {
          pendingTask = new AssetInfoTask(callback);
          // The asset path is the playlist folder joined to the URI. Example: folder sounds and
          // URI bell.mp3 open sounds/bell.mp3. A null or empty folder leaves the URI as is.
          String path = dialogItem.uri;
          String folder = playlist != null ? playlist.folder : null;
          if (folder != null && !("".equals(folder))) {
            path = folder+"/"+path;
          }
          ((AssetInfoTask) pendingTask).execute(getAssets().openFd(path));
        }
        catch (IOException ioe) {
          // If the asset cannot be opened, the dialog still appears, showing only the title and
          // description.
          ioe.printStackTrace();
          pendingTask = null;
          pendingItem = null;
          if (handler != null) {
            handler.post( new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_PENDING_TRACK_INFO);
                pendingItem = null;
                pendingTask = null;

                trackInfoTitle = dialogItem.title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = "";
                trackInfoDescription = dialogItem.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);
              }
            });
          }
          break;
        }
      }
      break;
    }
  }

  /**
   * The same listener serves OK and Cancel, so it must branch on which. Dismissing with Back goes
   * to cancelListener instead.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * True only for a non-null status that differs from the last recorded failure; null counts as
   * not new.
   */
  private boolean isNewBadStatus(String newStatus) {
    if (newStatus != null) {
      if (! newStatus.equals(lastBadStatusHtml)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Clears the pending fetch and posts the dialog switch to the handler, so it runs on the
   * activity's thread whichever thread the callback came from.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post( new Runnable() {

        @Override
        public void run() {
          removeDialog(DIALOG_PENDING_TRACK_INFO);
          fillStreamInfo(item, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadStatus(item.uri);
        }

      });
    }
  }

  /**
   * Fills the dialog fields for a stream. With metadata, a blank line and the current song are
   * appended to the title. The stream block then lists status, listeners, peak, maximum and
   * bitrate, one per line. TrackInfo2.empty() is compared by reference, and artist, album and year
   * are cleared in both cases.
   */
  private void fillStreamInfo(AudioItem item, TrackInfo2 trackInfo) {
    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
      String lineEnding = System.getProperty("line.separator");
      trackInfoTitle = trackInfo.getSongTitle().length() > 0
          ? item.title+lineEnding+lineEnding+trackInfo.getSongTitle()
          : item.title;
      trackInfoShoutcast =
          getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+lineEnding+
              getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)+lineEnding+
              getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)+lineEnding+
              getString(R.string.metadata_max_listeners, trackInfo.maxListeners)+lineEnding+
              getString(R.string.metadata_bitrate, trackInfo.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Builds share text from the title, then any of artist, album and year in parentheses joined by
   * commas, then the URI for remote items. With no title, the URI stands alone. Example: title
   * Bell with only album Chimes gives Bell (Chimes). The result is wrapped in the listening_to
   * string, even when it is empty.
   */
  private String describeItem(AudioItem currentItem) {
    String statusText = "";
    if (currentItem != null) {
      String title = currentItem.title;
      if (title != null && title.length() > 0) {
        String artist = currentItem.artist;
        String album = currentItem.album;
        // The value read here is the item's year field.
        String genre = currentItem.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveGenre = genre != null && genre.length() > 0;
        statusText = title;
        if (haveArtist || haveAlbum || haveGenre) {
          statusText += " (";
          if (haveArtist) {
            statusText += artist;
            if (haveAlbum) {
              statusText +=  ", "+album;
            }
            if (haveGenre) {
              statusText +=  ", "+genre;
            }
          }
          else if (haveAlbum) {
            statusText +=  album;
            if (haveGenre) {
              statusText +=  ", "+genre;
            }
          }
          else if (haveGenre) {
            statusText +=  genre;
          }
          statusText += ")";
        }
        if (currentItem.isRemote()) {
          if (statusText.length() > 0) {
            statusText += " ";
          }
          statusText += currentItem.uri;
        }
      }
      else {
        // uri
        if (currentItem.uri != null && currentItem.uri.length() > 0) {
          statusText = currentItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, statusText);
  }

  @Override
  protected void onToolbarSwatchReady(int position, int titleTextColor) {
    if (position != -1) {
      toolbarColor = position;
    }
  }

}
