/*
 * Displays a list of audio tracks that the user can play through a bound audio service or set as
 * ringtone, notification or alarm sound. The playlist is either built at once from four parallel
 * resource arrays or, when it is expandable, requested from Audio266261_PlaylistManager. The
 * manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts reach PlaylistManagerReceiver, which
 * turns them into a new playlist and pushes it to the audio service and the adapter. onStart binds
 * the service and registers three local receivers, and onStop saves, unbinds and unregisters them,
 * so each service call first checks for a null service. Track info, permission and settings
 * requests run as chains of dialogs and callbacks that keep their progress in fields such as
 * pendingItem, pendingType and pendingTrackIndex, while repeat and shuffle modes live in one
 * shared preferences file and are copied onto whichever playlist is current.
 */
package com.evretec.ringtones;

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

import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and, through refreshList, as both the item
 * click listener and the context menu listener of the PlaylistAdapter, so row taps land in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio266261 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids used with showDialog; a track info request first shows DIALOG_SHOW_PROGRESS,
     * whose onPrepareDialog starts the fetch, and the result then replaces it with
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SHOW_PROGRESS = 3;

    /**
     * Request code of the system write-settings screen; onActivityResult matches it and resumes
     * the parked set-as request when the permission was granted.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Kinds of set-as request picked from the context menu; the same values are parked in
     * pendingType and reused as the request code of the storage permission request, which is why
     * onRequestPermissionsResult switches on them.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Sound kinds handed to SetRingtoneService and getRingtoneTypeName; they differ from the
     * request codes above, so ALARM_REQUEST_CODE (3) must be mapped to ALARM_TYPE (4) and never
     * passed on directly.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    /**
     * Texts of the track info dialog; they are filled just before DIALOG_TRACK_INFO is shown,
     * written to the saved state and read back in onCreate, so the dialog shows the same content
     * after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; it is reset to 0 whenever a new track's info is
     * filled in.
     */
    int trackInfoScrollY;

    /**
     * True from the moment a filled info dialog is shown until its OK button or a cancel; while it
     * is set, onCreate passes a zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched; non-null means a fetch is under way, and it is saved as a
     * parcelable so a recreated activity knows one was interrupted.
     */
    AudioItem pendingItem;

    /**
     * URL of the last stream whose metadata request ended with code -3 or -1; isNewFailure
     * compares against it so the same stream shows empty info at once instead of being queried
     * again. It is written from the stream task's error callback and read on the UI thread.
     */
    volatile String lastFailedSource;

    /**
     * Currently running info task, kept so a cancel of the progress dialog or onDestroy can stop
     * it with cancel(true).
     */
    TrackInfoTask trackInfoTask;

    /**
     * Registers and unregisters all three receivers, so only broadcasts sent through the local
     * broadcast manager of this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by every instance of the activity; only isParentReachable uses it.
     */
    private static ParentChecker parentResolver = new ParentChecker();

    /**
     * Set-as request parked while the user is sent to the settings screen or a permission dialog;
     * -1 in both means nothing is pending, and each path that ends the request, granted or
     * refused, sets them back to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player type preference, read again on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Stays -1 until onCreate asks ThemeHelper for the theme color; later used when naming the app
     * in share texts.
     */
    int themeColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown by the adapter; it is null for an expandable list until the manager delivers
     * one, and it is replaced by the audio service's own instance when both hold the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Content view of the info dialog, inflated once in onCreateDialog and filled on each show in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Checked for null at each use by the service receiver and the seek bar updater, and cleared
     * in onStop.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and made to blink by titleBlinker.
     */
    private TextView currentTimeView;

    /**
     * Looked up lazily by setTrackTitle; set back to null in onStop and after playTrack so the
     * next title update finds the view again.
     */
    private TextView titleView;
    /**
     * Single toast reused by the mode setters, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private int sentinelFlags = 0xDFFFFFFF;
    private int sentinelFlagsAlt = 0xDFFFFFFF;

    /**
     * Last text put in the track title, saved so onCreate can show it again after a rotation.
     */
    private String statusText;

    /**
     * Set when the binder connects and cleared only in onDestroy; every use checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlaylistLoader playlistLoader;

    /**
     * Reacts to the audio service's broadcasts: a state change redraws every row, a position
     * change moves the seek bar and the time text, and an error message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this one are dropped, so playback started
            // from another screen does not move this seek bar or overwrite this title.
            if (!isPlayingThisPlaylist()) return;

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0, which moves the bar to the start and shows the
                    // formatted zero time.
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: LOADED adopts and saves the manager's current
     * playlist, NOT_LOADED falls back to expanding from the resource arrays, EXPANDED adopts the
     * playlist and stops the refresh spinner, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since isSamePlaylist must
                // compare the service's list with the old one; it is true when the service holds
                // no playlist or this one, and it can only be true when audioService is non-null,
                // which the dereference further down relies on.
                boolean alreadyPlaying = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    alreadyPlaying = p == null || p.isSamePlaylist(playlist);
                }
                // Modes are read before the swap and copied onto the loaded playlist, so the
                // stored repeat and shuffle choices win over whatever the loaded data carries.
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                // The manager publishes its result as a static current playlist; a null result
                // leaves the screen as it is.
                Playlist cachedPlaylist = Audio266261_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the playlist first, then the adapter shows it, then
                    // savePlaylist writes it back to the same file.
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so expandPlaylist rebuilds the playlist from
                // the resource arrays and starts the refresh spinner.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED except that no save is started here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean alreadyPlaying = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    alreadyPlaying = p == null || p.isSamePlaylist(playlist);
                }
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist cachedPlaylist = Audio266261_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner started by expandPlaylist is stopped even when the manager has no
                // current playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name PlaylistStatus does not know. Only ERROR_EXPANDING stops the spinner,
                // other statuses leave the screen alone.
                String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * serviceStarting is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false, and onStop clears both after unbinding, so
     * one bind is outstanding at a time.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Decide which set-as and share entries onCreateItemContextMenu adds and onContextItemSelected
     * accepts; the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * Whether the options menu keeps the share action, which is then shown as an always-visible
     * icon.
     */
    private boolean showShareAction = false;

    /**
     * The refresh item exists only after onCreateOptionsMenu; refreshInProgress remembers a
     * spinner that was requested earlier, or before a rotation, and is started once the item
     * exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    /**
     * True when the track list must be produced by the playlist manager rather than built
     * directly; restored across rotation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; cleared by
     * whichever of onServiceConnected and refreshList acts on it.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; the platform calls
     * that method between onStop and onDestroy on a configuration change, so onDestroy sees it and
     * keeps playback running.
     */
    private boolean retainingInstance;
    /**
     * Whether the refresh action stays in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Track to play once, taken from the launching intent's AutoPlayTrack extra on a fresh start;
     * -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Visibility applied by the next blink tick; it starts false, so the first tick hides the time
     * view.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the looper of the constructing thread, which for an activity is the main
     * thread, so the runnables posted to it may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation seen in onCreate; onPause stops playback only when the rotation is
     * unchanged, which tells leaving the screen apart from rotating it.
     */
    private int displayRotation = -1;

    /**
     * Toolbar background reported by the swatch callback; reports of -1 are ignored.
     */
    private int toolbarColor;

    /**
     * Reconciles the activity's playlist with the service's once the binder arrives, then performs
     * any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // The service is reached through a reference held by the binder; if it yields null,
            // only serviceBound changes.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Without a playlist there is nothing to hand over; a pending autoplay then waits for
            // refreshList, which runs when the playlist arrives.
            if (playlist == null) return;
            if (audioService == null) return;
            Playlist serviceList = audioService.getPlaylist();
            // An empty service takes this playlist with autoplay off; a service on this same
            // playlist keeps its instance, which the activity and adapter adopt so the current
            // index and state follow playback; a service on another playlist is left as it is.
            if (serviceList == null || serviceList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(serviceList)) {
                playlist = serviceList;
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            // An index from the launching intent wins over autoPlayFirst; both are cleared so a
            // later reconnect does not start playback again.
            if (autoPlayTrackIndex >= 0) {
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private AudioCacheService cacheService;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // Runs each time the cache service connects: the shared cache file is selected, then
            // this activity's own cache file is handed to mergeAndDelete.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266261_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // A lost cache connection also drops the playlist loader.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean sFlag = true;

    /**
     * Builds the analytics event name from the activity type, so "Soundboard" becomes
     * "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Listens for the RINGTONE_SET and ERROR results of SetRingtoneService while the activity is
     * started.
     */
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
     * Blinks the current time view rather than the title: each tick applies titleBlinkVisible and
     * then flips it, so the view alternates between hidden and shown.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and the elapsed time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar receives -1, which the
                    // progress bar clamps to its minimum, and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The update reposts itself on the seek bar only while the service plays, so
                    // the loop ends on its own after a pause or stop and always runs on the UI
                    // thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio266261.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Only the write-settings screen is handled here: its result code is not looked at, the
     * permission is read again, and a parked request resumes through setTrackAs, which goes on to
     * the storage permission check. A refusal drops the parked request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        setTrackAs(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; play, pause and stop go
     * to the service as start intents, while previous and next fall back to moving the local
     * selection when the service is not playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and asks it to play the list's current
            // index, or index 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            // Pause and stop do nothing until the service is bound.
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            return;
        } else if (id == R.id.prev) {
            // When the service plays this list it performs the rewind itself; otherwise only the
            // local selection moves and the rows redraw, and with no playlist a toast reports it.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode turns into
            // SEQUENTIAL; the new mode goes to the service, the playlist and preferences, with a
            // toast.
            ShuffleMode shuffleMode = currentShuffleMode();
            String message;
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            String message;
            RepeatMode repeatMode = currentRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                default:
                    break;
            }
        }
    }

    /**
     * Each context menu item carries the track index as its item id and the action as its group
     * id, as onCreateItemContextMenu adds them; id -1 and unknown groups go to the superclass, and
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent serviceIntent;
        switch (groupId) {
            // The three set-as groups share one path: if the app may write system settings the
            // request goes straight to setTrackAs, otherwise requestWriteSettings asks first and
            // parks it; a disabled entry does nothing.
            case 1: // set as ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(RINGTONE_REQUEST_CODE, id);
                    } else {
                        requestWriteSettings(RINGTONE_REQUEST_CODE, id);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(NOTIFICATION_REQUEST_CODE, id);
                    } else {
                        requestWriteSettings(NOTIFICATION_REQUEST_CODE, id);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAs(ALARM_REQUEST_CODE, id);
                    } else {
                        requestWriteSettings(ALARM_REQUEST_CODE, id);
                    }
                }
                break;
            // Sharing sends a plain-text ACTION_SEND with the track description, or an app-named
            // fallback when that is empty; a missing item or playlist shows a toast and starts
            // nothing.
            case 4: // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(id);
                        if (item1 != null) {
                            String text = describeTrack(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            // Only the item is stored and the progress dialog shown; the fetch itself starts in
            // onPrepareDialog.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(DIALOG_SHOW_PROGRESS);
                    }
                }
                break;
            // Download-then-play for a downloadable, non-stream track: a PendingIntent that starts
            // AudioService playing this index, carrying the playlist id, manager prefix, title and
            // a second PendingIntent that reloads the saved playlist file, is handed to the cache
            // service as its autoplay intent.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so the platform does not match it with an earlier one built from an
                        // equal intent.
                        int reqCode = RequestCodes.next();

                        Playlist pl = playlist;

                        String title = item1.title;

                        Intent playbackIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", id);
                        playbackIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                        if (pl != null) {
                            playbackIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", pl.id);
                        }
                        playbackIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266261_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playbackIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);

                        Intent loadIntent = Audio266261_PlaylistManager.createLoadIntent(this, "Audio266261_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playbackIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pintent = PendingIntent.getService(this, reqCode, playbackIntent, 0);
                        if (pintent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise the same request goes out as a DOWNLOAD start intent with
                            // the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(item1.url, false, true, pintent);
                            } else {
                                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.url);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pintent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with the same bound-or-intent choice, but AUTOPLAY false and no play
            // intent.
            case 12: // download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item1.url);
                        } else {
                            Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.url);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: // play
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this same playlist and the index is
            // playable, and they turn autoplay off first.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isPlayable(id)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isPlayable(id)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Clearing a cache entry zeroes its recorded size; when the service holds this
            // playlist and the index is playable the player is reset first. Rows redraw only when
            // something changed, and nothing happens without a bound audio service.
            case 18: // clear cache
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deleting a download calls the cache service directly, or sends a DELETE start intent
            // when it is not bound.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.url);
                        } else {
                            Intent removeIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.url);
                            startService(removeIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores the saved UI state, takes the autoplay index from a fresh launch
     * intent, then obtains the playlist either directly from resources, through the playlist
     * manager, or by waiting for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // used to register the receivers for the local broadcasts of the services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266261_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, which lets it skip a full
        // layout pass when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // True when a track-info fetch was under way at save time; like showingTrackInfo it makes
        // the playlist load use a zero max age.
        boolean gettingInfo = false;

        if (savedInstanceState != null) {
            // need to persist this across rotation
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedSource = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;

            // track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // app bar title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was running at save time is flagged here and started once the options
            // menu exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The launch intent is read only on a fresh start, so a rotation does not autoplay
            // again.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle the list is obtained now. An expandable list is loaded from the
        // saved file with a max age of DateUtils.DAY_IN_MILLIS, 86,400,000 ms, or 0 while track
        // info is shown or being fetched; otherwise the playlist is built synchronously from the
        // four resource arrays and shown at once.
        if (!Audio266261_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266261_track_types, R.array.Audio266261_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266261/playlist_61";
                expander = expander.addTracks(this, R.array.Audio266261_track_files, R.array.Audio266261_track_titles, R.array.Audio266261_track_descriptions, R.array.Audio266261_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A busy manager will announce its result through the receiver; the expandable flags
            // are recomputed only on a fresh start because restored state already holds them, and
            // an expansion in progress gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266261_track_types, R.array.Audio266261_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio266261_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The starting rotation is kept for the comparison in onPause.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialogs are created once per id and reused, with their content supplied by onPrepareDialog.
     * OK and cancel on the info dialog clear showingTrackInfo; cancelling the progress dialog,
     * when a task is running, stops it, forgets the item and removes the dialog so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        String msg;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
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
                break;
            case DIALOG_SHOW_PROGRESS:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                msg = getString(R.string.getting_track_info);
                progDialog.setMessage(msg);
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_SHOW_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share action only when showShareAction is set and the refresh action only when
     * needRefreshAction is set, remembering the refresh item so a deferred spinner can start on
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Playback is stopped unless the activity is being rebuilt for a configuration change, and a
     * running info task is cancelled before the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
     * Menu actions; the repeat and shuffle items change the mode without a toast and count as
     * handled only when a playlist exists, otherwise the superclass gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // There is no jump to a track here: the item always answers with a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's current track title, skipping the no-track
                // placeholder, and appends the URL for web links; without a service track it
                // describes the list's current item, and an empty result falls back to the app
                // name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) text = text + " ";
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // The list position is saved before the refresh so refreshList can scroll back to it
            // once the new playlist is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Playback stops when the screen is paused while the rotation matches the one recorded in
     * onCreate, that is, when the user leaves rather than rotates; with rotation 0 recorded,
     * seeing 0 stops playback, while seeing 1 keeps it playing for the new instance.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int orientation = display.getRotation();
                if (displayRotation == orientation) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }

        saveListPosition();

        // Cleared here so only a configuration change that follows this pause, through
        // onRetainCustomNonConfigurationInstance, can keep playback alive in onDestroy.
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch whose result will replace it.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section shows its heading, divider line and text only when its value is
                // non-empty; otherwise all three are GONE so no empty heading remains. A missing
                // title shows the no-title string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View hdgView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    hdgView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    hdgView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    hdgView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    hdgView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text; scrolling a view that has not been measured would leave it at
                            // the top.
                            ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                final ScrollView scrollView = scroller;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hdgView != null) {
                            hdgView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                break;
            // Chooses the fetcher by item kind: a stream goes to StreamInfoTask unless its URL is
            // lastFailedSource, an asset is opened inside its playlist folder for AssetInfoTask,
            // and anything else is fetched by URL through RemoteInfoTask.
            case DIALOG_SHOW_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        String url = item.url;
                        // A URL other than the last failed one is queried; the last failed one
                        // shows empty info at once.
                        if (isNewFailure(url)) {
                            pendingItem = item;
                            StreamInfoTask.MetadataCallback metadataCallback = new StreamInfoTask.MetadataCallback() {
                                @Override
                                public final void onMetadata(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                                @Override
                                public final void onError(String url, int responseCode) {
                                    // Only codes -3 and -1 mark the URL as failed; after a -3, the
                                    // next request for the same URL skips the network and calls
                                    // showTrackInfo with TrackInfo2.empty().
                                    if (responseCode == -3 || responseCode == -1) {
                                        lastFailedSource = url;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = item;
                    // Shared by the asset and remote tasks: it closes the progress dialog, fills
                    // the fields from the item and the returned info, using empty strings when the
                    // info is null, and shows the info dialog.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_SHOW_PROGRESS);
                            pendingItem = null;
                            trackInfoTitle = item.title;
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
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are read from the app package through AssetManager.openFd, which
                    // throws IOException for a missing path or a compressed asset.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.url;
                            // Asset paths are relative to the playlist's folder: folder "sounds"
                            // and url "a.mp3" open "sounds/a.mp3", and a null or empty folder uses
                            // the url as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_SHOW_PROGRESS);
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
                            return;
                        }
                    }
                    // Anything that is neither a stream nor an asset is fetched remotely by its
                    // URL.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.url});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and a toast reports it.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_SHOW_PROGRESS);
                            Toast.makeText(Audio266261.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; OFF and any unlisted mode
     * check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = currentRepeatMode();
                int whichId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        whichId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(whichId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the set-as kind stored by setTrackAs, mapped here to the sound kind: 1
     * to RINGTONE_TYPE, 2 to NOTIFICATION_TYPE and 3 to ALARM_TYPE (4). The parked track index is
     * used only on a grant, and the parked request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RINGTONE_TYPE);
                    }
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, NOTIFICATION_TYPE);
                    }
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, ALARM_TYPE);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, the manager's saved status decides what happens on return: EXPANDED
     * triggers a fresh expansion, SAVED reloads the file with a one-day max age, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266261_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(MAX_AGE_MILLISECS);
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
     * Marks the coming onDestroy as part of a configuration change, which keeps playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate reads back; the dialog scroll is measured only while the info
     * dialog is showing, otherwise no scroll value is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedSource);

        // track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // app bar title
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service with the START action, creating it if needed, and registers the
     * three receivers; each step is skipped when already done, so repeated onStart calls without
     * an onStop do not double up.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filters list the actions each receiver's onReceive checks, plus the default
        // category.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.evretec.ringtones.Audio266261.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, since an
     * expansion started here saves by itself; then cancels the cache task, unbinds and unregisters
     * everything, and drops cached views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio266261_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Any spinner is collapsed and refreshInProgress cleared while the activity is not
        // visible.
        stopRefreshAnimation();
    }

    /**
     * -1 means no color was found, which keeps the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultTextColor) {
        if (defaultBackgroundColor != -1) {
            toolbarColor = defaultBackgroundColor;
        }
    }

    /**
     * Called when the user leaves the screen on purpose, for example with the Home key; playback
     * stops unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266261_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative indexes are ignored; any other index starts that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: each entry uses the track index as item id and the
     * action number as group id, which onContextItemSelected reads back. The ringtone entry needs
     * a phone radio, and an invalid index or missing playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the max age it should
     * accept; the answer arrives in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266261.PlaylistManager.action.LOAD", null, this, Audio266261_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266261_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only for a non-null URL that differs from lastFailedSource: with lastFailedSource "x",
     * the URL "x" gives false and "y" gives true, and a null URL always gives false.
     */
    private boolean isNewFailure(String url) {
        if (url != null) {
            if (!url.equals(lastFailedSource)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by whichButton: -1 is
     * DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveClick)
                .setNegativeButton(android.R.string.cancel, onPositiveClick)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Parks the request before the dialog so onActivityResult can resume it; OK opens the system
     * screen for this package's write-settings permission, and any other outcome, including a
     * cancel, clears the parked request.
     */
    private void requestWriteSettings(final int type, final int index) {
        this.pendingType = type;
        this.pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case -2:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new Audio266261.RequestWriteSettingsCancelListener());
    }

    /**
     * Before API 23 the permission is granted at install time, so the answer is true; from API 23
     * Settings.System.canWrite decides.
     */
    private final boolean canWriteSettings() {
        int SDK_INT = Build.VERSION.SDK_INT;
        boolean canWrite = true;
        if (SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private class RequestWriteSettingsCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Second step of a set-as request: without storage write permission it asks for it, after a
     * rationale dialog or directly, using the set-as kind as request code and leaving the request
     * parked for onRequestPermissionsResult; with permission it maps the kind, for example
     * ALARM_REQUEST_CODE to ALARM_TYPE, calls setRingtone and clears the parked request.
     */
    private void setTrackAs(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int granted = PackageManager.PERMISSION_GRANTED;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != granted) {
            String value = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, value)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case -1:
                                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                // The parked kind, read when the button is pressed, becomes the
                                // request code.
                                ActivityCompat.requestPermissions(Audio266261.this, permissions, Audio266261.this.pendingType);
                                break;
                            case -2:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new Audio266261.SaveSettingsCancelListener());
            } else {
                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
            return;
        }
        switch (type) {
            case RINGTONE_REQUEST_CODE:
                setRingtone(trackIndex, RINGTONE_TYPE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setRingtone(trackIndex, NOTIFICATION_TYPE);
                break;
            case ALARM_REQUEST_CODE:
                setRingtone(trackIndex, ALARM_TYPE);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Clears the task and pending item at once, then on the UI thread replaces the progress dialog
     * with the info dialog. Stream metadata fills trackInfoShoutcast with status, listener, peak,
     * maximum and bitrate lines; a null info, or the object TrackInfo2.empty() returns, shows only
     * the item title.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_SHOW_PROGRESS);
                    if (info != null && info != TrackInfo2.empty()) {
                        String LS = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // With a song title, the title becomes the title, a blank line, then the
                        // song title. For example, "Radio" and "Jazz" give "Radio" + LS + LS +
                        // "Jazz".
                        trackInfoTitle = description.length() > 0 ? item.title + LS + LS + info.getSongTitle() : item.title;
                        StringBuilder builder = new StringBuilder();
                        // Any nonzero status reads as online.
                        if (info.status != 0) {
                            builder.append(getString(R.string.metadata_status_online));
                        } else {
                            builder.append(getString(R.string.metadata_status_offline));
                        }
                        builder.append(LS);
                        // Current and unique listener counts share one formatted line.
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(LS);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(LS);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(LS);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailure(item.url);
                }
            });
        }
    }

    /**
     * Compares with the literal "mounted", the value of Environment.MEDIA_MOUNTED, so read-only or
     * absent storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String mediaMountedState = "mounted";
        String storageState = Environment.getExternalStorageState();
        return mediaMountedState.equals(storageState);
    }

    /**
     * Maps a sound kind to its display name for messages; only 1, 2 and 4 are valid, so passing a
     * request code such as ALARM_REQUEST_CODE (3) throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageId;

        switch (type) {
            case RINGTONE_TYPE: // Ringtone
                messageId = R.string.ringtone;
                break;
            case NOTIFICATION_TYPE: // Notification sound
                messageId = R.string.notification_sound;
                break;
            case ALARM_TYPE: // Alarm sound
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(messageId);
    }

    /**
     * Last step of a set-as request, checked in order: storage mounted, playlist present, index
     * valid with an item, track not a stream, and for a ringtone a phone radio. Each failure shows
     * a toast, naming the sound kind where the message takes it; success starts SetRingtoneService
     * with the item, the playlist folder and the kind.
     */
    private void setRingtone(int trackIndex, final int type) {

        if (!isExternalStorageMounted()) {
            int messageId = R.string.unable_to_set_no_external_storage;
            String typeName = getRingtoneTypeName(type);
            String message = getString(messageId, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    int messageId = R.string.unable_to_set_live_stream;
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(messageId, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                if (!hasPhoneRadio()) {
                    if (type == RINGTONE_TYPE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);

                startService(serviceIntent);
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

    /**
     * The stored preference comes first; the playlist, the service and finally OFF are consulted
     * only when no preferences object is available, since the read uses OFF as its default.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode repeatMode = null;
        repeatMode = readRepeatModePref();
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

    /**
     * Applies the mode to the service and the playlist, stores its name synchronously with commit,
     * and shows the message through the reused toast unless it is null or empty, as it is for menu
     * selections.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }

    /**
     * Same order as setRepeatMode, under the SHUFFLE_MODE key of the same preferences file.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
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
     * Same lookup as currentRepeatMode, with SEQUENTIAL as stored default and final fallback.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode shuffleMode = readShuffleModePref();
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

    /**
     * Reads the stored mode name with OFF as default; valueOf throws IllegalArgumentException if
     * the stored text names no RepeatMode.
     */
    private RepeatMode readRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            String defaultValue = RepeatMode.OFF.name();
            repeatMode = RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", defaultValue));
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle name with SEQUENTIAL as default; an unknown stored name makes
     * valueOf throw.
     */
    private ShuffleMode readShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            String defaultValue = ShuffleMode.SEQUENTIAL.name();
            shuffleMode = ShuffleMode.valueOf(sharedPrefs.getString("SHUFFLE_MODE", defaultValue));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index that saveListPosition stored in this activity's own preferences, or
     * to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, for example
     * with an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as its listeners, or swaps the playlist
     * into the existing one, restores the scroll position and then performs a pending autoplay
     * once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio266261.this, Audio266261.this, Audio266261.this, playlist, R.layout.audio_list_row_audio266261));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist == null || audioService == null) return;

        // An index from the launch intent is consumed here even when playback is not started: with
        // index 3 and a stopped service, track 3 plays, while a service paused on this playlist
        // keeps its paused track and the index is still dropped.
        if (autoPlayTrackIndex >= 0) {
            boolean alreadyPlaying = false;
            Playlist p = audioService.getPlaylist();
            alreadyPlaying = playlist.isSamePlaylist(p);
            // Playback starts only if the service is stopped, or paused on a different playlist.
            // A paused track of this playlist is not restarted.
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayFirst) {
            boolean alreadyPlaying = false;
            Playlist p = audioService.getPlaylist();
            alreadyPlaying = playlist.isSamePlaylist(p);
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayFirst = false;
    }

    // Hands the new playlist to the audio service, keeping the current track selected where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service is not on the old playlist object, the new one must be the same
                // playlist or the service keeps its own. The current index is kept if the item
                // there is the same track; otherwise the playing item is looked up, first as an
                // item, then by URL. A service at index 2 playing b.mp3, with b.mp3 now at 4,
                // moves the new list to 4.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service holds any playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached unless the service is on a different playlist; the service then takes the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setTrackTitle(String text) {
        // Stored first so the text survives a rotation even when the view is not found.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * False without a bound cache service or a non-empty name; otherwise the path comes from the
     * cache service and the file's existence decides.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The intent carries only the file name, so the playlist to write is published as the
     * manager's current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266261.PlaylistManager.action.SAVE", null, this, Audio266261_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266261_playlist.json");
        Audio266261_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False when either the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(p);
        }
        return playing;
    }

    /**
     * Selects the index locally first so the list shows it even without a service; then, if the
     * adapter has an item there and the service is known, hands over the playlist and sends the
     * play intent, binding with the same intent when not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Dropped so the next title update looks the view up again.
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private class SaveSettingsCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Expands the refresh item's action view as the spinner when the item exists;
     * refreshInProgress ends up true only when the start had to be deferred.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // no menu item yet; start once the options menu is created
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes a playlist built without addTracks, carrying only name, source, modes and id, as
     * the manager's current playlist; the four resource array ids travel in the intent instead,
     * with SAVE_AFTER_EXPANDING set so the manager writes the file, and the spinner starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266261/playlist_61";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();
        Audio266261_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266261_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266261_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266261_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266261_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266261_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds a one-line description wrapped in the listening_to string: without a title only the
     * URL, otherwise the title followed by whichever of artist, album and year are non-empty in
     * brackets, joined with ", ", plus the URL for web links. Title Bell with album Tones and
     * nothing else gives "Bell (Tones)".
     */
    private String describeTrack(AudioItem audioItem) {
        StringBuilder sb = new StringBuilder();
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    sb.append(audioItem.url);
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                sb.append(title);
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(')');
                }
                if (audioItem.isWebLink()) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(audioItem.url);
                }
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it at once.
         */
        Audio266261 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With a bound cache service, each track's cache entry is brought in line with its
            // file: a pinned entry is unpinned when caching is off or the file is gone, and a
            // DOWNLOADED entry is pinned when the file exists and reset to NONE otherwise. With
            // the audio service also known, queued entries are downloaded when auto-download is
            // on, PLAYING or STREAMING marks on other tracks become STOPPED, and the current track
            // gets the player's state.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent is only used together with samePlaylist, so the AudioItem.empty()
                    // placeholder for another playlist never marks a row as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // entry's state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin reconciliation runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only after an uncancelled run that changed at least one entry.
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
