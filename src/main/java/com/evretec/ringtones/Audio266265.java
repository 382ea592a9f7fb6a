/*
 * Runs a track-list screen for a soundboard. It builds or loads a playlist, shows it in a
 * RecyclerView and sends playback to a bound audio service through intents and direct calls. The
 * playlist comes either straight from resource arrays or from a playlist manager service, which
 * loads, expands and saves a JSON file and reports back over local broadcasts that
 * PlaylistManagerReceiver handles. A second bound service keeps per-track cache state, which the
 * context menu and CacheSyncTask update. Setting a track as ringtone, notification or alarm sound
 * goes through a write-settings check and then a storage-permission check, with progress carried
 * in pendingRequestCode and pendingItemId. Track details are fetched behind a progress dialog (id
 * 3) and shown in a details dialog (id 2).
 */
package com.evretec.ringtones;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter in refreshList as the click, item-click and
 * context-menu listener. Row taps therefore arrive in onItemClick and row long-presses in
 * onCreateItemContextMenu, both with the row's track position.
 */
public class Audio266265 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the screen; it is read only by isParentReachable.
     */
    private static ParentChecker sParentResolver = new ParentChecker();
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from ThemeHelper, and the
     * share text uses it to look up the app name.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * The list this screen shows. It is null until onCreate builds it or the manager reports one.
     * It can be replaced by the service's own instance in onServiceConnected, or by the manager's
     * instance in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private boolean cacheBound;
    /**
     * When true, track 0 is played once the playlist and the service are both available.
     * onServiceConnected or refreshList then clears it, so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks to retain state across a configuration change and cleared in
     * onPause. onUserLeaveHint and onDestroy leave playback running while it is set.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * True means a refresh indicator is owed but the refresh menu item did not exist yet.
     * onCreateOptionsMenu then starts it. The value is saved as StartProgressWhenActionReady so it
     * survives recreation.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
     * playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Whether the track list comes from the playlist manager (load, expand, save) rather than
     * being built once from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * True while the details dialog (id 2) is on screen. It is saved across recreation and decides
     * whether onSaveInstanceState reads the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    private String statusText;

    /**
     * These fields are filled by the info callbacks, read by onPrepareDialog for dialog 2 and
     * saved in onSaveInstanceState. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The item whose details are being fetched. It is non-null only while dialog 3 is pending, and
     * it is saved so that after recreation onCreate counts as restoring track info.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Written from a StreamInfoTask error callback and read by isNewHtml. A live-stream uri equal
     * to this value skips the metadata fetch.
     */
    volatile String lastErrorHtml;

    /**
     * Values 1–3 are the context-menu group (ringtone, notification, alarm); -1 means nothing is
     * pending. The pair is stored before any permission dialog because the results arrive later in
     * separate callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;

    private Toast toast = null;

    private int trackPositionMask = 0xdfffffff;
    private int seekPositionMask = 0xdfffffff;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested stops onStart
     * from binding a second time while the first bind is still connecting; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;

    private boolean progressVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares against it to tell a rotation from
     * leaving the screen.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed by whichever
     * of onServiceConnected or refreshList first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service once bindService in onStart or playTrack succeeds, and
     * reconciles its playlist with the one on screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service. If the reference has been cleared,
            // audioService stays null and the block below is skipped.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this screen's list with
                // auto-play off, so binding alone starts nothing.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already plays an equivalent list, the screen adopts the
                    // service's instance so rows reflect its current index and state. A different
                    // list that is playing is left untouched.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A specific launch track takes precedence over the generic pending auto-play.
                // Both flags are cleared after one play, so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. The playlistLoader field is cleared on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            // The selection has to come first, because mergeAndDelete then works against the
            // selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266265_cache.dat");
        }

        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            // playlistLoader is dropped together with the cache binding.
            playlistLoader = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label and flips progressVisible. Two ticks
     * therefore make one full blink; with no label nothing changes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service's position into the seek bar and the time label, then reposts itself while
     * playback continues.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            // -1 is treated as "no position": the bar gets -1 and the label shows 0:00 instead of
            // a formatted time.
            int current = audioService.getPosition();

            if (current != -1) {
                seekBar.setProgress(current);
                // The label is looked up lazily and cached, because onStop nulls the view fields.
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(current));
                }
            } else {
                seekBar.setProgress(current);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // The updater reschedules only while playing, at 1000 ms intervals. Once playback
            // stops it ends on its own, and something must post it again to resume.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Listens for player broadcasts registered in onStart. Every action is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // A state change redraws every row so the list follows the service.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and the time label to the reported position, for example
                    // 65000 formatted by TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // Shows the error in the title view via setStatusText, which also keeps it in
                // statusText for onSaveInstanceState.
                String errMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setStatusText(errMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager service. These results arrive only while the
     * receiver is registered, between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. The service is updated only if it has no
                // playlist or is on the same list as the one being replaced, so an unrelated
                // playlist stays as it is.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                // The current modes are read first so the stored preferences override whatever
                // modes the loaded file carried.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loaded = Audio266265_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The order matters. syncPlaylist moves the current index to the service's
                    // track, refreshList draws it, and savePlaylist writes the result back through
                    // the manager.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt by expanding the resource
                // arrays; the outcome returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same update as the loaded case, except the manager saves the expanded list
                // itself, so no savePlaylist call follows.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loaded = Audio266265_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Expansion is finished, so the refresh indicator started by expandPlaylist is
                // collapsed.
                stopRefreshing();
            } else if ("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                boolean stopProgress = false;
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopProgress = true;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }

                // Only ERROR_EXPANDING ends the refresh indicator; other errors leave it as it is.
                if (stopProgress) {
                    stopRefreshing();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A negative position, such as -1, is ignored; any other position is played through playTrack.
     */
    @Override
    public void onItemClick(int trackPosition) {
        if (trackPosition < 0) {
            return;
        }

        playTrack(trackPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each option's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share), and
     * its item id is the track position. onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
        Playlist playlist = this.playlist;
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackPosition)) {
            return;
        }
        AudioItem item = playlist.getItem(trackPosition);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone option appears only when hasTelephony reports a phone; notification and
        // alarm sounds don't require one.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop act only once the service is
     * bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this screen's playlist first, so the TRACK_INDEX extra refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio266265.this, audioService.getClass());
                // Uses the playlist's current index, or 0 without a playlist.
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio266265.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio266265.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves the track itself. Otherwise only the
            // playlist's cursor moves and the rows redraw, and playback doesn't start.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio266265.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, Audio266265.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleMode();
            String message;
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, message);
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new mode each
            // time.
            RepeatMode mode = getRepeatMode();

            String message;
            switch (mode) {
                case OFF: {
                    mode = RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                }

                case ONE_TRACK: {
                    mode = RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    return;
                }

                case ALL_TRACKS: {
                    mode = RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the track position set in onCreateItemContextMenu. An id of -1 means the
     * item was not built there, so it goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        // Groups 1–3 need write-settings access first. With it, the flow continues straight to the
        // storage-permission check. Without it, the user is asked to grant it, and the flow
        // resumes in onActivityResult with request code 50.
        switch (groupId) {
            case 1: {
                if (!showRingtoneOption) {
                    break;
                }

                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(1, trackPosition);
                } else {
                    requestWriteSettingsPermission(1, trackPosition);
                }
                break;
            }

            case 2: {
                if (!showNotificationOption) {
                    break;
                }

                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(2, trackPosition);
                } else {
                    requestWriteSettingsPermission(2, trackPosition);
                }
                break;
            }

            case 3: {
                if (!showAlarmOption) {
                    break;
                }

                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(3, trackPosition);
                } else {
                    requestWriteSettingsPermission(3, trackPosition);
                }
                break;
            }

            case 4: {
                if (!showShareOption) {
                    break;
                }

                // Builds a plain-text share of the long-pressed track; a missing item or playlist
                // only shows a toast.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        String message = describeItem(track);
                        // An empty description is replaced by "listening to" plus the app name.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            // Group 6 records the item and opens the progress dialog. Its onPrepareDialog starts
            // the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            }

            // Group 11 downloads a non-live, downloadable track and plays it once the download
            // finishes.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackPosition);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so it does not match and replace an earlier one with the same intent.
                        int requestCode = RequestCodes.next();

                        PendingIntent playPending = null;
                        Playlist playlist = this.playlist;
                        String trackTitle = item2.title;

                        // The play intent names the track, the player type, the playlist id when
                        // there is a playlist, and the manager's action prefix; the title is added
                        // only when non-empty.
                        Intent autoPlay = new Intent("com.evretec.ringtones.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlay.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackPosition);
                        autoPlay.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            autoPlay.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlay.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266265_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (trackTitle.isEmpty() == false)) {
                            autoPlay.putExtra("com.evretec.ringtones.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent, which loads Audio266265_playlist.json through
                        // the manager, travels inside the play intent.
                        Intent loadIntent = Audio266265_PlaylistManager.createLoadIntent(this, "Audio266265_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoPlay.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        playPending = PendingIntent.getService(this, requestCode, autoPlay, 0);
                        if (playPending != null) {
                            // With the cache service bound the download is requested directly.
                            // Otherwise a DOWNLOAD intent with the autoplay extras starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, playPending);
                            } else {
                                Intent download = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                                download.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                download.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playPending);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 downloads without playing. Without the cache service it prepares a DOWNLOAD
            // intent, which the shared startService call below sends.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackPosition);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadFile(item2.uri);
                        }
                    }
                }
                break;
            }

            // Group 13 cancels a download, and only through a bound cache service; otherwise it
            // does nothing.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item2 = playlist.getItem(trackPosition);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Group 16 pauses only when the long-pressed track is the current track of the list
            // the service is playing; otherwise no intent is built.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean listIsPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (listIsPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, Audio266265.this, audioService.getClass());
                    }
                }
                break;
            }

            // Group 17 stops, under the same current-track check as pause.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean listIsPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (listIsPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, Audio266265.this, audioService.getClass());
                    }
                }
                break;
            }

            // Group 18 zeroes the cached size of the track. If that track is the one playing, the
            // service is reset first. The rows redraw only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    boolean listIsPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (listIsPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackPosition), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackPosition), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Group 19 deletes the cached file, directly through the service or through a DELETE
            // intent sent below.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackPosition);
                    if (item2 != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                        } else {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // The shared send for the cases that prepared an intent instead of calling a bound
        // service.
        if (intent != null) {
            startService(intent);
        }

        // Returns true for every recognised group, even when its guards let nothing happen.
        return true;
    }

    /**
     * Sets up the list. It then restores dialog and refresh state, reads the launch auto-play
     * track and either requests the playlist from the manager or builds it in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266265_activity_title);

        // Fixed size lets the RecyclerView skip relayout when adapter content changes. The layout
        // manager is also kept for saving and restoring scroll.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a fetch was in progress. That counts as restoring track
            // info too, which changes the load age below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved error or status line is shown again in the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The launch intent is read only on first creation. After recreation autoPlayTrack stays
        // -1, so a rotation does not replay the track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        syncWithPlaylistManager:
        {
            // The manager is already busy, so no second load starts. needRefresh is worked out
            // only on fresh creation, and an expansion in progress shows the refresh indicator, or
            // marks it pending until the menu exists.
            if (Audio266265_PlaylistManager.isLoadingOrExpanding(this)) {
                if (savedInstanceState == null) {
                    needRefresh = Playlist.isExpandable(this, R.array.Audio266265_track_types, R.array.Audio266265_track_files);
                    playlistExpandable = needRefresh;
                }

                if (Audio266265_PlaylistManager.isExpanding(this)) {
                    startRefreshing();
                }
            } else {
                // For an expandable list, the saved JSON is loaded with a 24-hour limit:
                // 24*60*60*1000 = 86,400,000 ms. The result arrives as a broadcast, not here.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266265_track_types, R.array.Audio266265_track_files);
                if (playlistExpandable) {
                    needRefresh = true;
                    // Skip the cache age limit while track info is being shown or fetched again
                    loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
                } else {
                    // For a non-expandable list, the whole playlist is built in memory from the
                    // four parallel resource arrays and drawn at once.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.name = "Audio266265/playlist_65";
                    expander = expander.addTracks(this,
                            R.array.Audio266265_track_files,
                            R.array.Audio266265_track_titles,
                            R.array.Audio266265_track_descriptions,
                            R.array.Audio266265_track_types);
                    expander.source = Playlist.PlaylistSource.MANUAL;
                    expander.shuffleMode = getShuffleMode();
                    expander.repeatMode = getRepeatMode();
                    expander.className = getClass().getName();
                    playlist = expander.build();
                    refreshList();
                }
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded for onPause's rotation comparison.
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 means no colour was extracted, so the earlier toolbarColor is kept.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

    /**
     * Coming back to the screen re-checks the manager for an expandable list. EXPANDED triggers
     * another expansion, SAVED reloads the file with the 24-hour limit, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            syncWithPlaylistManager:
            {
                PlaylistStatus status = Audio266265_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
        }
    }

    /**
     * Inflates the options menu and trims it. The share item is shown as an icon or removed, and
     * the refresh item is kept only when needRefresh is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item is kept in refreshMenuItem for startRefreshing. A refresh that was
        // requested before the menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super overload is given the inflater as well as the menu.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Menu handling. Items that set handled return true; all others fall through to super,
     * including mode items tapped while there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.shuffle_mode_on) {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // The share text comes from the service's now-playing text when it is active, unless
            // that text equals the no_track string. A web-link item adds its uri. Otherwise the
            // current playlist item is described, and an empty result falls back to the app name.
            String trackTitle = "";

            if ((audioService != null) && audioService.isActive()) {
                String playerText = audioService.getNowPlayingText();
                boolean hasPlayerText = (playerText != null) && (playerText.length() > 0);
                if (hasPlayerText) {
                    if (!playerText.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, playerText);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackTitle = describeItem(playlist.getCurrentItem());
            }

            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);

            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio266265.this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding so that refreshList can return to the
            // same row.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the repeat submenu entry for the current mode; an unmatched mode keeps the default id,
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem modeItem = null;

                RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                modeItem = repeatSubmenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the two managed dialogs: 2 shows track details and 3 is the indeterminate wait while
     * they are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK or cancel clears the flag, so onSaveInstanceState stops
                                // recording the dialog as open and stops reading its scroll.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and clears trackInfoItem so it is not
                        // restored. removeDialog drops the managed dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default: {
                Dialog result = super.onCreateDialog(id);
                return result;
            }
        }
    }

    /**
     * For dialog 2 it copies the stored fields into the view. For dialog 3 it starts the fetch
     * each time the dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = null;
                    // A null or empty title is replaced by the track_has_no_title string.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line, text) is hidden when its value is null or
                // empty and shown otherwise. The same pattern repeats for album, year, stream info
                // and description.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView f_scrollView = scrollView;
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; an immediate scrollTo would act on an unmeasured view.
                            f_scrollView.post(new Runnable() {
                                public void run() {
                                    f_scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = trackInfoItem;
            if (pendingItem != null) {
                // Non-live items get artist, album and year from a file-reading task. Live streams
                // get stream metadata instead.
                if (!pendingItem.type.isLiveStream()) {
                    // The shared callback dismisses the wait dialog, copies the result and opens
                    // dialog 2. A null info leaves artist, album and year blank, and the
                    // description always comes from the item.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onTrackInfo(final TrackInfo info) {
                            removeDialog(3);
                            trackInfoItem = null;

                            trackInfoTitle = pendingItem.title;

                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(2);
                        }
                    };

                    // An asset path is prefixed with the playlist folder when that is non-empty.
                    // For example, folder sounds and uri bell.mp3 give sounds/bell.mp3.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        this.infoTask = infoTask;

                        try {
                            String assetPath = pendingItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if ((folderName != null) && (!"".equals(folderName))) {
                                assetPath = folderName + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            infoTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and a posted
                            // fallback shows dialog 2 with only the title and description.
                            e.printStackTrace();

                            this.infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoItem = null;
                                        Audio266265.this.infoTask = null;
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        this.infoTask = infoTask;
                        infoTask.execute(pendingItem.uri);
                    }
                } else {
                    // A live stream is queried only when its uri differs from lastErrorHtml;
                    // otherwise dialog 2 opens at once with empty metadata.
                    if (isNewHtml(pendingItem.uri)) {
                        trackInfoItem = pendingItem;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            public void onMetadata(final TrackInfo2 info) {
                                showTrackInfo(pendingItem, info);
                            }

                            public void onError(final String html, final int error) {
                                // Only error codes -3 and -1 record the reported string. isNewHtml
                                // compares later requests against it.
                                if (error == -3 || error == -1) {
                                    lastErrorHtml = html;
                                }
                            }
                        };
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        this.infoTask = infoTask;
                        infoTask.execute(pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
            } else {
                // Without an item there is nothing to fetch. The dismissal and toast are posted,
                // so they run after the current showDialog call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio266265.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending; its presence is what onCreate tests.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the details dialog is open;
        // otherwise nothing is written under that key.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player service once and registers the three local receivers, which onStop removes
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // BIND_AUTO_CREATE creates the service if needed. The service then arrives in
                // playerConnection.onServiceConnected.
                Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
                        Audio266265.this, SoundboardService.class);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // them, so each onStart registers exactly one set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266265.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Leaving by a user action such as Home stops playback, unless the instance is being retained
     * for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, Audio266265.this, audioService.getClass()));
        }
    }

    /**
     * If the display rotation is unchanged, the pause is not a rotation, so playback stops. For
     * example, lastRotation 0 and a current rotation of 1 keep it playing, and the new instance
     * records 1 in its onCreate.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            if (d != null) {
                int rotation = d.getRotation();
                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, Audio266265.this, audioService.getClass()));
                }
            }
        }

        // The scroll position is persisted here, and the retain flag is cleared so a later
        // ordinary exit stops playback again.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Saves the playlist when allowed, then releases everything onStart acquired.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is requested while the manager is saving or expanding, so this write does
            // not overlap one already in progress.
            if (!Audio266265_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // serviceBindRequested is reset along with serviceBound so the next onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped; the lazy lookups in setStatusText and the progress code
        // find them again.
        titleView = null;
        seekBar = null;

        // The refresh indicator is collapsed and the pending flag cleared.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // Playback stops when the activity is really finishing; a retained configuration change
        // keeps it running.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, Audio266265.this, audioService.getClass()));
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266265_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Produces "soundboard_event" by lower-casing the type name and appending the suffix.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Code 50 is the return from the system write-settings screen. If access was granted and a
     * request is pending, the storage-permission step follows. If not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the context groups passed by checkPermissionAndSetRingtone. Group 3
     * maps to sound type 4, which getRingtoneTypeName names the alarm sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingItemId, 1);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingItemId, 2);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingItemId, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared in every case, so a denied or unrelated result never leaves a stale request.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Uses isSame rather than identity, so an equivalent playlist held by the service counts as
     * this one.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager is counted as having telephony; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        boolean result = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets refreshing, so
     * onCreateOptionsMenu starts it later; once started the flag is false.
     */
    private void startRefreshing() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        refreshing = pending;
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Asks the manager to load the playlist file. The result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266265.PlaylistManager.action.LOAD", null,
                Audio266265.this, Audio266265_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266265_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to write is placed in the manager's
     * static current-playlist slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266265.PlaylistManager.action.SAVE", null,
                Audio266265.this, Audio266265_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266265_playlist.json");
        Audio266265_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds a playlist shell with name, modes and class but no tracks. The manager adds tracks
     * from the four array resource ids and saves the file, and the result returns as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266265.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266265_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266265/playlist_65";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist playlist = expander.build();
        Audio266265_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266265_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266265_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266265_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266265_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266265_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track the service is on.
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds this screen's current list, the index is left alone.
                // If it holds an unrelated list, nothing is handed over.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    // The service's index is kept when the new list has the same item there.
                    // Otherwise the service's current item is searched for, first as an item and
                    // then by uri. For example, a track at index 3 in the old list found at 5 in
                    // the new list becomes index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the list so rows show it.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores scroll and
     * handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266265);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play runs only when the service is stopped, or paused on a different list, because
        // && binds tighter than ||.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listIsPlaying = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !listIsPlaying) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback was skipped, so it never fires
                // later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean listIsPlaying = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !listIsPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is (-1). commit writes
            // synchronously, so the value is on disk before the activity stops.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved value the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Marks the track current, then asks the service to play it. Nothing plays without an adapter,
     * an item at that position or a bound service.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackPosition);
        } else {
            return;
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio266265.this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // The title view is forgotten so the next setStatusText looks it up again.
            titleView = null;

            // If the connection was lost, the same play intent is used to bind again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the pending pair first, because any permission prompt answers later in
     * onRequestPermissionsResult. The rationale dialog reads pendingRequestCode when its button is
     * pressed.
     */
    private void checkPermissionAndSetRingtone(int type, int trackPosition) {
        pendingRequestCode = type;
        pendingItemId = trackPosition;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio266265.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // The context group is the request code, which onRequestPermissionsResult maps
                // back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            return;
        }

        // With the permission already held, the sound is set at once and the pending pair is
        // cleared.
        switch (type) {
            case 1: {
                setRingtoneFromTrack(trackPosition, 1);
                break;
            }
            case 2: {
                setRingtoneFromTrack(trackPosition, 2);
                break;
            }
            case 3: {
                setRingtoneFromTrack(trackPosition, 4);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Checks storage, item and stream type, then hands the item and the playlist folder to
     * SetRingtoneService. Its result comes back as a broadcast.
     */
    private void setRingtoneFromTrack(int trackPosition, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackPosition)) {
                item = playlist.getItem(trackPosition);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone (type 1) needs telephony; notification and alarm sounds are
                // set on any device.
                if (hasTelephony() || soundType != 1) {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
    }

    private boolean isNewHtml(String html) {
        // Null is never new, so a null uri always takes the empty-metadata path.
        boolean result = (html != null) && (!html.equals(lastErrorHtml));
        return result;
    }

    private boolean cachedFileExists(String fileName) {
        // True only with the cache service bound and a non-empty name whose resolved path exists
        // on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Clears the fetch state at once. The dialog work is posted to the main thread, because
     * metadata callbacks may arrive off it.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        this.infoTask = null;
        this.trackInfoItem = null;

        final AudioItem pendingItem = item;
        final TrackInfo2 f_info = info;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // Info counts as empty when it is null or the same reference
                    // TrackInfo2.empty() returns. Then only the item title is shown, with no
                    // stream block.
                    if ((f_info == null) || (f_info == TrackInfo2.empty())) {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, for example
                        // "Radio", blank line, "Song".
                        if (f_info.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingItem.title + crlf + crlf + f_info.getSongTitle();
                        } else {
                            trackInfoTitle = pendingItem.title;
                        }

                        String statusString;
                        // Any non-zero status reads as online. Listener, peak, maximum and bitrate
                        // lines follow, one per line.
                        if (f_info.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }
                        String listenerString = getString(R.string.metadata_current_listeners, f_info.currentListeners, f_info.uniqueListeners);
                        String peakString = getString(R.string.metadata_peak_listeners, f_info.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners, f_info.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, f_info.bitrate);

                        trackInfoShoutcast = statusString;
                        trackInfoShoutcast += crlf + listenerString;
                        trackInfoShoutcast += crlf + peakString;
                        trackInfoShoutcast += crlf + maxString;
                        trackInfoShoutcast += crlf + bitrateString;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(pendingItem.uri);
                }
            });
        }
    }

    private void setStatusText(String text) {
        // Kept in statusText so onSaveInstanceState can restore it.
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist and writes it to the shared mode
     * preferences. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast instance is kept and its text replaced for each message.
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
     * The same three-way update as setRepeatMode, for shuffle.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", mode.name());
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
     * The stored preference wins, defaulting to OFF. The playlist and service are consulted only
     * when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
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

    private RepeatMode loadRepeatModePref() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // An unknown stored name throws IllegalArgumentException from valueOf.
            repeatMode = RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleModePref() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name());
            // Same lookup as the repeat preference, with SEQUENTIAL as the default.
            shuffleMode = ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * The stored preference always wins when preferences are available. It defaults to SEQUENTIAL
     * when nothing was stored. The playlist and service are consulted only when no value could be
     * read.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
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

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 there is no per-app write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the pending pair and asks whether to open the system write-settings screen; the
     * answer resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackPosition) {
        pendingRequestCode = type;
        pendingItemId = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens this app's entry; the result returns with
                                // request code 50.
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            // Cancel falls through to the default branch, so any button but OK
                            // drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons; callers switch on which button was pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        AlertDialog dialog = dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Builds "listening to" text for an item. A title gets artist, album and year in parentheses,
     * web links add their uri, and an untitled item falls back to its uri.
     */
    private String describeItem(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item != null) {
                trackTitle = item.title;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    String trackArtist = item.artist;
                    String trackAlbum = item.album;
                    String trackYear = item.year;
                    boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                    boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                    boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                    boolean hasArtistAlbumYear = hasArtist || hasAlbum || hasYear;

                    // Only the parts present are joined with commas. For example, title "Bell"
                    // with album "Chimes" gives "Bell (Chimes)", and with an artist too it gives
                    // "Bell (Artist, Chimes)".
                    if (hasArtistAlbumYear) {
                        trackTitle += " (";
                        if (hasArtist) {
                            trackTitle += trackArtist;
                            if (hasAlbum) {
                                trackTitle += ", " + trackAlbum;
                            }
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasAlbum) {
                            trackTitle += trackAlbum;
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackTitle += trackYear;
                        }
                        trackTitle += ")";
                    }

                    if (item.isWebLink()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item.uri;
                    }
                } else {
                    // An untitled item uses its uri, or an empty string if the uri is null or
                    // empty.
                    trackTitle = item.uri;
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = "";
                    } else {
                        trackTitle = item.uri;
                    }
                }
            }
        }
        // Always wrapped in the listening_to format, so the result is never an empty string.
        String message = getString(R.string.listening_to, trackTitle);
        return message;
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio266265 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean anyChanges = false;

            if (playlist != null && owner.cacheService != null) {
                // Cache and auto-download settings are read once, so the whole pass uses one
                // setting.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean listIsPlaying = owner.playlist.isSame(owner.audioService.getPlaylist());
                    // For a list the service is not playing, items are matched against an empty
                    // item instead of the service's track.
                    AudioItem playingItem = listIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.matches(playingItem);
                            if (owner.cacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(path);
                                // A pinned entry whose file is gone, or pinned while caching is
                                // off, is unpinned. An unpinned DOWNLOADED entry is pinned if kept
                                // on disk and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(keepDownloads && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemPinned(path, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(path, true);
                                    } else {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // requested again. PLAYING or STREAMING marks on any track other
                                // than the current playing one become STOPPED.
                                if (downloadQueued && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                        && (!listIsPlaying || !isCurrent)) {
                                    owner.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // The current playing track gets STREAMING or PLAYING from the
                            // service, or PAUSED. A stopped player leaves it unchanged.
                            if (listIsPlaying && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanges = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the pinning rules run, since there is no
                    // current track to mark.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (owner.cacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (!(keepDownloads && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemPinned(path, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(path, true);
                                    } else {
                                        owner.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService acs = owner.cacheService;
            }

            // Reports whether any entry changed; onPostExecute uses it to decide on a redraw.
            return anyChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean) result;
            // The list is redrawn only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && updateAdapter) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
