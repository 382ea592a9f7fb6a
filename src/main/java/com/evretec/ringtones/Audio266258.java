/*
 * Shows a fixed list of audio tracks in a RecyclerView, plays them through a bound audio service,
 * and lets the user set a track as ringtone, notification or alarm sound through
 * SetRingtoneService once the system-settings and storage permissions are in place. The playlist
 * is either built at once from the track resource arrays in onCreate or obtained from
 * Audio266258_PlaylistManager, which this class starts with LOAD, EXPAND or SAVE intents and which
 * answers through local broadcasts caught by PlaylistManagerReceiver. onStart binds the player
 * service and registers three local broadcast receivers, and onStop unbinds and unregisters them.
 * Playback is stopped in onUserLeaveHint, onPause and onDestroy under conditions that let a screen
 * rotation pass. Repeat and shuffle modes live in a named preferences file and are pushed to both
 * the playlist and the service, while the managed track-info dialogs fetch metadata with
 * background tasks and keep their text in fields saved across recreation.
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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import com.evretec.ringtones.StreamInfoTask.MetadataCallback;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as its own button click listener and as both the item click and context menu
 * listener of PlaylistAdapter, which is why refreshList passes this three times when it creates
 * the adapter.
 */
public class Audio266258 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this activity with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Obtained in onCreate and used for every receiver registration, so the receivers only hear
     * broadcasts sent through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * its field is null, and onStop unregisters it and nulls the field so the next onStart
     * registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Keeps the toolbar swatch color, but onToolbarSwatchReady leaves it unchanged when the swatch
     * reports pure white.
     */
    private int toolbarColor;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none;
     * whichever of onServiceConnected or refreshList first sees both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text written to the title view by setTitleText; saved under "StatusText" and put back
     * into the title in onCreate after recreation.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate reads the theme color; the share paths pass it to
     * ThemeHelper.getAppName for the fallback message.
     */
    int themeColor = -1;

    /**
     * Codes 1 to 3 do double duty: they are the permission request codes and also the marker in
     * pendingRequestCode telling which sound type to set once permissions arrive.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; its result is handled in
     * onActivityResult, which then resumes the pending request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids passed to showDialog; they are a separate id space from the request codes
     * above, so sharing the value 2 causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The sound type and track held across the permission dialogs, the permission request and the
     * settings screen; -1 means nothing is pending, and every decline, cancel or completion path
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * May be swapped for the service's own instance when the two are the same list, or for the
     * manager's current playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Set from the binder when the player service connects and cleared in onDestroy; many paths
     * test it for null before sending intents.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    /**
     * True while a bindService call is outstanding, so onStart and playTrack do not bind a second
     * time before onServiceConnected arrives; onStop clears it with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * Set by cacheConnection; cacheService stays null until that connection fires, so each cache
     * action has a fallback that starts AudioCacheService with an intent instead.
     */
    private boolean cacheBound = false;

    /**
     * Cancelled and cleared in onStop so it cannot touch this activity's fields after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused, so tapping the shuffle or repeat indicator
     * repeatedly replaces the text of a single toast instead of queueing several.
     */
    private Toast toast = null;

    private int unusedFlagX = 0xdfffffff, unusedFlagY = 0xdfffffff;

    /**
     * Whether the track list has to go through the playlist manager; saved in the instance state
     * and also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service exist; onCreate sets it
     * to false and the play paths reset it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, letting
     * onUserLeaveHint and onDestroy skip stopping playback while the activity is only being
     * recreated.
     */
    private boolean retainingInstance;

    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false and sets refreshItem to null.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These flags decide which context menu entries and whether the share menu item appear; the
     * context menu handlers check the same flags again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    /**
     * The views are looked up lazily on first use; onStop and playTrack null titleView and onStop
     * nulls seekBar, so the next use looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Flipped by each run of blinkController, so the current-time view alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it from task
     * callbacks run on that thread where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; onPause compares against it to tell a pause with the
     * screen turned from one without.
     */
    private int rotation = -1;

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266258_activity_title);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lower-cases the type string and appends "_event", giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    protected boolean isParentReachable() {
        // Passes this activity and the key "material" to the shared parentChecker and returns its
        // answer.
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A white default swatch is ignored, so toolbarColor keeps its previous value in that case.
     */
    protected void onToolbarSwatchReady(int defaultRGB, int selectedRGB) {
        if (defaultRGB != Color.WHITE) {
            this.toolbarColor = defaultRGB;
        }
    }

    /**
     * Sets up the list, restores dialog and status state from a saved bundle, reads the autoplay
     * extra on a fresh launch, then either builds the playlist directly from resources or asks the
     * playlist manager to load or expand it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266258_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Reads the theme color only once per instance, while the field still holds its -1
        // default.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        boolean trackInfoPending;
        // The bundle keys read here are the ones onSaveInstanceState writes; a missing bundle
        // means a fresh launch with nothing to restore.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the "getting track info" dialog was up, so the playlist is
            // loaded without the cached copy below just as when the info dialog itself was
            // showing.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last status or error message into the title view, which
                // setTitleText looks up on demand.
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a recreation after the track was
        // already played does not start it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (!Audio266258_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists need the manager; otherwise the playlist is built synchronously
            // from the title, description, file and type arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266258_track_types,
                    R.array.Audio266258_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh menu item, which onOptionsItemSelected answers by
                // expanding the playlist again.
                needRefresh = true;
                // a saved playlist up to a day old is used unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The same name, source and owner class are used in expandPlaylist, so playlists
                // built by either path carry matching identity fields.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio266258/playlist_58";
                PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio266258_track_files,
                        R.array.Audio266258_track_titles,
                        R.array.Audio266258_track_descriptions,
                        R.array.Audio266258_track_types);
                resourceExpander.source = PlaylistSource.MANUAL;
                // Shuffle and repeat come from the stored preferences first, as getShuffleMode and
                // getRepeatMode explain, so the new playlist starts in the user's last chosen
                // modes.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Builds or updates the adapter; the service is usually not bound yet, so autoplay
                // waits for onServiceConnected.
                refreshList();
            }
        } else {
            // On a fresh launch during a manager operation, the expandable flag is computed here
            // because the branch above was skipped; after recreation it came from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266258_track_types,
                        R.array.Audio266258_track_files);
            }
            if (Audio266258_PlaylistManager.isExpanding(this)) {
                // Shows the refresh progress while the manager is still expanding, so the
                // indicator survives recreation.
                startRefreshAnimation();
            }
        }
        // Hardware volume keys on this screen adjust the music stream the player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The starting rotation is stored for the rotation test in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Runs when bindService in onStart or playTrack succeeds. An empty service gets this screen's
     * playlist; a service already holding the same list keeps its own instance, which this screen
     * and its adapter adopt so the shown current track and state match; a different list in the
     * service is left alone. Pending autoplay runs only after that choice.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries the service through serviceRef; the result may be null, which the
            // check below guards against before any service call.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                } else {
                    // When the lists differ, this screen keeps its own playlist and the service
                    // keeps playing its own until a track is picked here.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over the generic request to
                // start at track 0, and both requests are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the shared cache file name is selected first and then
     * mergeAndDelete is called with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266258_cache.dat");
        }

        // Clears the bound flag and the loader; cacheService itself keeps its reference.
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean isExternalStorageReady() {
        // Compares against "mounted", the value of Environment.MEDIA_MOUNTED, so read-only or
        // missing storage counts as not ready.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 (Marshmallow) apps need no runtime grant to write system settings, so the
        // check is skipped and true returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        // Defaults to true, so only a TelephonyManager that reports PHONE_TYPE_NONE marks the
        // device as lacking a phone radio; a missing TelephonyManager still counts as having one.
        boolean hasCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellular = false;
            }
        }
        return hasCellular;
    }

    /**
     * Stores the pending request, then explains why the write-settings permission is needed. OK
     * opens the system manage-write-settings screen for this package, and onActivityResult resumes
     * with REQUEST_WRITE_SETTINGS; Cancel or dismissing the dialog drops the pending request.
     */
    private void requestWriteSettings(final int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;
        showAlert(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int code) {
                        switch (code) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Second permission step, reached once settings can be written. Without the storage grant, it
     * either explains first (when Android says a rationale should be shown) or requests at once;
     * the answer arrives in onRequestPermissionsResult under the same code. With the grant already
     * held, the sound is set immediately and the pending request cleared.
     */
    private void requestSaveAndSet(final int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlert(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int code) {
                                switch (code) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266258.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps each request code to its RingtoneManager type; an unknown code sets nothing but
            // still clears the pending state below.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; nothing happens until
     * that view has been looked up.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself on the
     * seek bar one second later while the service is playing. The loop ends by itself once
     * playback stops or seekBar is nulled in onStop, so it has to be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar gets -1 as well and the label
                // shows "0:00" instead of a formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Updates the list, seek bar and title from the player service's broadcasts. Every broadcast
     * is ignored unless the service holds a playlist that is the same as this screen's, so another
     * list playing elsewhere cannot move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                // A state change can alter how rows show the playing track, so every row is
                // rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position under SEEK_POSITION, with 0 when absent;
                // the label is formatted the same way as in progressUpdater.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (statusMessage != null) {
                    setTitleText(statusMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED both swap in
     * the manager's current playlist, reapply the current repeat and shuffle modes, pass it to the
     * service and rebuild the list; NOT_LOADED falls back to expanding from resources, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playTrack = false;
                // Decided before the playlist is replaced, because isSame compares against the old
                // playlist: the service takes the new list when it has none or was playing the old
                // one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    playTrack = true;
                }
                // Read before the swap as well, so when no preferences object exists the modes
                // fall back to the old playlist's values rather than the freshly loaded ones.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio266258_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only the loaded branch saves here; the expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playTrack = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    playTrack = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio266258_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the progress started by expandPlaylist even when the manager had no
                // playlist to deliver.
                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266258.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the STATUS extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // hands the new playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's playlist is left alone when it is neither this screen's playlist nor the
        // new one. The current index is taken from the service's list while the new list's
        // entry there still matches the playing item. Otherwise the index is searched for in
        // the new list, first by item and then by URI. An index that is not valid for the new
        // list is not applied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3, but the new list holds the playing item
                    // at index 5. getItem(3) does not match it, indexOf finds 5, and the new
                    // list's current index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state onto the new list so rows show the right
                // state as soon as it is installed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached even when the service had no playlist, so the new list is installed either
            // way.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the age limit in milliseconds; 0 is
     * used when track info is being restored. The reply arrives as a broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266258.PlaylistManager.action.LOAD", null, this, Audio266258_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266258_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream and, for ringtones only, that the device has a phone radio; each
     * failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist's folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageReady()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range position leaves item null and ends in the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel
                                        (type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its label for messages; any other type throws
     * IllegalArgumentException, and the callers here pass only the three handled constants.
     */
    private String getTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The same listener handles both buttons, so it switches on the button code; dismissing with
     * Back or an outside tap goes to the cancel listener instead.
     */
    private void showAlert(String message,
                           DialogInterface.OnClickListener buttonListener,
                           DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Seeds the manager with a playlist that has the usual name, source, modes and owner but no
     * tracks, then passes the resource array ids so the manager can fill it, and asks it to save
     * the result to the JSON file after expanding. The reply comes back as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.evretec.ringtones.Audio266258.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266258_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio266258/playlist_58";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before startService so the manager has a current playlist to expand when the intent
        // arrives.
        Audio266258_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266258_track_files);
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266258_track_titles);
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266258_track_descriptions);
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266258_track_types);
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266258_playlist.json");
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Shown until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. If playlist and service both exist, a pending autoplay runs only when
     * the service is stopped, or paused on a different list, so a track already playing or paused
     * here is not restarted; the request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266258);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else {
                if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Despite the name, true whenever the service holds a playlist that is the same as this
     * screen's, whether or not it is playing right now.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null) {
            return false;
        }
        if (playlist != null && playlist.isSame(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Applies the mode to the service, the playlist and the named preferences file in that order,
     * then shows the message in the shared toast. commit writes synchronously, so the next
     * getRepeatMode reads the new value; menu callers pass null and get no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Same steps as setRepeatMode for the shuffle mode: service, playlist, stored preference, then
     * an optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The stored preference wins. loadRepeatPreference falls back to OFF when no value is stored,
     * so the playlist and service values apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatPreference();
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
     * The stored preference wins. loadShufflePreference falls back to SEQUENTIAL when no value is
     * stored, so the playlist and service values apply only when no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShufflePreference();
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

    private RepeatMode loadRepeatPreference() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private ShuffleMode loadShufflePreference() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // As above, an unknown stored name makes valueOf throw IllegalArgumentException.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the index from this activity's own preferences (getPreferences), not the shared mode
     * file; with none saved the list scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; NO_POSITION, which occurs for an empty list or a
            // row taller than the screen, is stored as 0.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets progressWhenReady first and clears it only if the refresh item exists and its action
     * view was expanded; otherwise the flag stays set so onCreateOptionsMenu can start the
     * animation later.
     */
    private void startRefreshAnimation() {
        progressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
    }

    /**
     * Collapsing the refresh item's action view ends the progress display; the flag is cleared
     * even without the item so a later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The manager saves its current playlist, so this screen's list is installed there before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.evretec.ringtones.Audio266258.PlaylistManager.action.SAVE", null, this, Audio266258_PlaylistManager.class);
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266258_playlist.json");
        Audio266258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. The ringtone entry needs a phone radio as well as its flag,
     * and an invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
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
     * Decodes the row position from the item id and the action from the group id. Groups 1 to 3 go
     * through the write-settings check, then the storage permission step; 4 shares text; 6 opens
     * track info; 11 to 13 download, download and play, or cancel; 14 to 17 play, pause or stop;
     * 18 resets; 19 deletes the cached file. Unknown groups and position -1 go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    if (ringtoneEnabled) {
                        // Writing system settings is checked first; requestWriteSettings remembers
                        // the request so it resumes in onActivityResult after the user grants it.
                        if (canWriteSettings()) {
                            requestSaveAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // buildTitle wraps the text in the "listening to" string; the
                                // app-name fallback is used only when that result is empty.
                                String message = buildTitle(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The progress dialog's onPrepareDialog reads pendingItem and starts
                            // the metadata task, so the item has to be set before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be cached and
                        // played.
                        if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isStream())) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(); PendingIntent identity ignores extras, so
                            // reused codes with equal intents would overwrite earlier extras.
                            int pendingIntentRequestCode = RequestCodes.next();
                            Playlist theirPlaylist = playlist;
                            String theirTitle = audioItem.title;
                            // handed to the cache service to play the track once it is downloaded
                            Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (theirPlaylist != null) {
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", theirPlaylist.id);
                            }
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266258_PlaylistManager.getActionPrefix());
                            if (theirTitle != null && !theirTitle.isEmpty()) {
                                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", theirTitle);
                            }
                            // The manager's load intent is wrapped as its own PendingIntent so the
                            // play request can reload the saved playlist first.
                            Intent savePlaylistIntent = Audio266258_PlaylistManager.createLoadIntent(this, "Audio266258_playlist.json");
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), savePlaylistIntent,
                                            0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    pendingIntentRequestCode,
                                    playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise
                                // AudioCacheService is started with the URI, the autoplay flag and
                                // the play intent as extras.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isStream())) {
                            Intent downloadIntent;
                            // Plain download without autoplay; the unbound fallback passes
                            // AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause applies only when the service holds this list and the pressed row
                        // is its current track; otherwise nothing happens.
                        boolean currentPlaylistPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentPlaylistPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylistPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (currentPlaylistPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // For the current track the service is reset as well; any other track only
                        // has its cached size set to 0. Both cases need something to change before
                        // rows are rebound.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or starts it with a DELETE
                            // intent carrying the URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows stream metadata in the track info dialog. The pending task and item are cleared first,
     * and the dialog work is posted to the handler so it runs on the handler's thread whatever
     * thread the callback came from. The metadata is compared by reference against
     * TrackInfo2.empty(); any other non-null value fills the title and a multi-line status text.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String messageText;
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Song" gives "Radio", two
                        // line separators, then "Song"; an empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A nonzero status selects the online text; each following line formats
                        // one listener count or the bitrate into its string resource.
                        messageText = getString(metadata.status != 0 ? R
                                .string.metadata_status_online : R.string
                                .metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, Integer.valueOf
                                        (metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, Integer
                                        .valueOf(metadata.peakListeners)) + lineSeparator +
                                getString(R.string.metadata_max_listeners, Integer
                                        .valueOf(metadata.maxListeners)) + lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf
                                        (metadata.bitrate));
                    } else {
                        trackTitle = item.title;
                        messageText = "";
                    }
                    trackShoutcast = messageText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    // Artist, album and year are blanked because stream metadata has none, and the
                    // scroll position starts at the top.
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Keeps the share item only when shareVisible is set and the refresh item only when
     * needRefresh is set. A refresh animation requested earlier starts here because the item now
     * exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching the current mode each time the menu opens; an
     * unmatched mode checks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat and shuffle choices need a playlist; without one, success is false and the superclass
     * handles the item. Refresh saves the scroll position before expanding, so the rebuilt list
     * returns to the same place.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                } else {
                    success = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    success = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    success = false;
                    break;
                }
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    break;
                } else {
                    success = false;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    break;
                } else {
                    success = false;
                    break;
                }
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Prefers the service's now-playing text unless it equals the "no track" string,
            // adding the URI for web links; otherwise uses the playlist's current item. Example:
            // now-playing "Song" on a web link yields the "listening to" text for "Song", a space,
            // then the URI.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R
                            .string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildTitle(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                // Only reports that there is no current track; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                success = false;
                break;
        }
        if (success) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the soundboard service with BIND_AUTO_CREATE, so it is created if needed and stays
     * alive while bound unless started elsewhere. Then registers the receivers for player
     * broadcasts, ringtone results and playlist manager replies.
     */
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind still in progress from playTrack is not repeated.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Runs when the stopped activity comes back. The manager's saved status decides the reload:
     * EXPANDED expands from resources again, SAVED loads the file with a one-day age limit, and
     * other states change nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio266258_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called when the user leaves the screen, for example with Home; playback stops unless the
     * activity is only being recreated.
     */
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Stops playback when the display rotation still equals the one recorded in onCreate; a pause
     * where the rotation differs, as when the screen has turned, leaves it running.
     * retainingInstance is cleared here and set again by onRetainCustomNonConfigurationInstance,
     * which the framework calls after onStop when recreating, so onDestroy sees it.
     */
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (rotation == currentRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveScrollPosition();
        retainingInstance = false;
    }

    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so a pending manager
        // operation is not overtaken.
        if (playlistExpandable && !Audio266258_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing serviceStarting with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the views ends the progress loop, which checks seekBar, and forces a fresh
        // lookup after restart.
        titleView = null;
        seekBar = null;

        // Also clears progressWhenReady so a later menu build does not restart the animation.
        stopRefreshAnimation();
    }

    /**
     * Stops playback unless the activity is being recreated, cancels any metadata task still
     * running, and drops the service reference before the superclass finishes.
     */
    protected void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is recreating the activity; onDestroy then leaves playback
     * running.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from its
     * scroll view only while the dialog shows; otherwise the scrollY field is not saved.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player. audioHost must be set before execute, since every step reads the host's
     * fields, and the loops stop early once the task is cancelled. The result reports whether any
     * record changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266258 audioHost;

        protected final Object doInBackground(Object[] params) {
            boolean updatedCacheItems = false;
            if (audioHost.playlist != null && audioHost.cacheService != null) {
                boolean cacheLinked = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueuedTracks = CacheSettings.isAutoDownloadEnabled();
                if (audioHost.audioService != null) {
                    boolean samePlaylist = audioHost.playlist.isSame(audioHost.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // playing item, and samePlaylist already keeps the current-track branch below
                    // from running.
                    AudioItem playingItem = samePlaylist ? audioHost.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audioHost.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = audioHost.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(playingItem);
                            if (audioHost.cacheService.hasItem(url)) {
                                CacheItem item = audioHost.cacheService.getCacheItem(url);
                                // A pinned item whose file is missing, or any pinned item while
                                // caching is off, is unpinned.
                                if (item.pinned) {
                                    boolean linked = cacheLinked && audioHost.cachedFileExists(item.fileName);
                                    if (!linked) {
                                        audioHost.cacheService.setItemPinned(url, false);
                                        updatedCacheItems = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = item.state;
                                    // A downloaded but unpinned item is pinned when its file
                                    // exists, otherwise reset to NONE.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean linked = cacheLinked && audioHost.cachedFileExists(item.fileName);
                                        if (linked) {
                                            audioHost.cacheService.setItemPinned(url, true);
                                        } else {
                                            audioHost.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updatedCacheItems = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued items are downloaded only with auto-download on and only
                                // if downloadable and not a live stream.
                                if (autoDownloadQueuedTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        audioHost.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else {
                                    // An item still marked playing or streaming that is not the
                                    // service's current track on this list is marked STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !isCurrentTrack) {
                                            audioHost.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            updatedCacheItems = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (samePlaylist && isCurrentTrack) {
                                if (audioHost.audioService.isPlaying()) {
                                    if (audioHost.audioService.isStreaming()) {
                                        audioHost.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioHost.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedCacheItems = true;
                                } else if (audioHost.audioService.isPaused()) {
                                    audioHost.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updatedCacheItems = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the pinning and download-state fixes
                    // apply; playback states are left as they are.
                    int count = audioHost.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = audioHost.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (audioHost.cacheService.hasItem(url)) {
                                CacheItem item = audioHost.cacheService.getCacheItem(url);
                                if (item.pinned) {
                                    boolean linked = cacheLinked && audioHost.cachedFileExists(item.fileName);
                                    if (!linked) {
                                        audioHost.cacheService.setItemPinned(url, false);
                                        updatedCacheItems = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = item.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean linked = cacheLinked && audioHost.cachedFileExists(item.fileName);
                                        if (linked) {
                                            audioHost.cacheService.setItemPinned(url, true);
                                        } else {
                                            audioHost.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updatedCacheItems = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updatedCacheItems);
        }

        protected final void onPostExecute(Object result) {
            Boolean updatedCacheItems = (Boolean) result;
            // A cancelled task, no change or a missing list view skips the redraw.
            if (!isCancelled() && updatedCacheItems.booleanValue() && audioHost.recyclerView != null) {
                RecyclerView.Adapter adapter = audioHost.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * A null or empty file name, or an unbound cache service, counts as no file; otherwise the
     * cache service supplies the path that is tested on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the given URI is non-null and differs from lastBadHtml. The stream error callback
     * in onPrepareDialog stores its html argument there for reasons -1 and -3, and a matching URI
     * makes the next info request skip the stream query and show empty metadata.
     */
    private boolean hasNewBadHtml(String currentHtml) {
        boolean retVal = false;

        if (currentHtml != null) {
            if (!currentHtml.equals(lastBadHtml)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Stores the text first, so it is saved in the instance state even when the title view cannot
     * be found.
     */
    private void setTitleText(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Builds "title (artist, album, year)" keeping only the non-empty parts, appends the URI for
     * web links, and uses the URI alone when there is no title. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)". The result is always passed through the
     * "listening to" string, even when empty.
     */
    private String buildTitle(AudioItem item) {
        String app_title = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String category = item.artist;
                String tag = item.album;
                String model = item.year;
                boolean hasCategory = (category != null && category.length() > 0);
                boolean hasTag = (tag != null && tag.length() > 0);
                boolean hasModel = (model != null && model.length() > 0);
                if (hasCategory || hasTag || hasModel) {

                    String details = title + " (";

                    if (hasCategory) {
                        details += category;
                        if (hasTag) {
                            details += ", " + tag;
                        }
                        if (hasModel) {
                            details += ", " + model;
                        }
                    } else if (hasTag) {
                        details += tag;
                        if (hasModel) {
                            details += ", " + model;
                        }
                    } else if (hasModel) {
                        details += model;
                    }
                    title = details + ")";
                }
                if (item.isWebLink()) {
                    app_title = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    app_title = title;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    app_title = item.uri;
                }
            }
        }
        app_title = getString(R.string.listening_to, app_title);
        return app_title;
    }

    /**
     * Sets the index on this screen's playlist first, then takes the item from the adapter;
     * without an adapter or item nothing is sent. With a service the playlist is handed over and a
     * play intent carries the index, and a new bind starts if the service is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoAdvance(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Cleared so the title view is looked up again on next use.
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Play sends the playlist's current index, or 0 when there is no playlist. Previous and next
     * go to the service when it holds this list; otherwise they only move this list's index and
     * redraw. The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode;
                String notificationText;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    notificationText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    notificationText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, notificationText);
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Dialog state saved in onSaveInstanceState and restored in onCreate; onPrepareDialog reads
     * the text fields to fill the info dialog.
     */
    int scrollY;
    /**
     * Set when the info dialog is created; onPrepareDialog and onSaveInstanceState look up its
     * child views.
     */
    View infoView;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile so that a value written by the stream task's error callback on another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Managed dialogs are created once per id and reused, so the content is filled in
     * onPrepareDialog each time the dialog is shown. OK and cancel on the info dialog clear
     * showingTrackInfo so it is not reshown after recreation.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                final View trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                infoView = trackInfoView;
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and clears the pending item; with
                // no task running the dialog only closes.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream status, description) shows
     * its heading, divider and text only when its text is non-empty and hides all three otherwise.
     * For the progress dialog, the metadata fetch for pendingItem starts here.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View header;
        View line;
        TextView body;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && infoView != null) {
                    TextView title = infoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the "track has no title" string instead.
                        title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    header = infoView.findViewById(R.id.artist_heading);
                    line = infoView.findViewById(R.id.artist_line);
                    body = infoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setText(trackArtist);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }
                    header = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    body = infoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setText(trackAlbum);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }
                    header = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    body = infoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setText(trackYear);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }
                    header = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    body = infoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setText(trackShoutcast);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }
                    header = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    body = infoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {

                            body.setText(trackDescription);
                            body.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = infoView.findViewById(R.id
                                    .scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text has been laid
                                // out; scrollY is 0 for a fresh dialog and the saved offset after
                                // recreation.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query the stream for metadata unless the URI matches the last
                    // recorded error, in which case empty metadata is shown right away.
                    if (item.type.isStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataCallback callback = new MetadataCallback() {
                                @Override
                                public final void onMetadata(TrackInfo2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public final void onError(String html, int reason) {
                                    if (reason == -1 || reason == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask stremInfoTask = new StreamInfoTask(callback);
                            pendingTask = stremInfoTask;
                            stremInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        return;
                    }
                    pendingItem = item;
                    // Used by both asset and remote tasks; a null result leaves artist, album and
                    // year empty.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo details) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingItem = null;
                            trackTitle = item.title;
                            if (details != null) {
                                trackArtist = details.artist;
                                trackAlbum = details.album;
                                trackYear = details.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            scrollY = 0;
                            pendingTask = null;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            String name = item.uri;
                            // Example: folder "sounds" and URI "bell.mp3" give "sounds/bell.mp3";
                            // a null or empty folder uses the URI alone.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + name : name;
                            // openFd fails with an IOException when the asset is missing or stored
                            // compressed; the catch below then shows the dialog with only the
                            // title and description.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingTask = null;
                                        pendingItem = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are fetched by URI through
                        // RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                } else {
                    // No pending item, such as after recreation lost it, closes the progress
                    // dialog and shows a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio266258.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The result code is ignored and the permission is checked again with canWriteSettings; when
     * granted and a request is pending, it continues to the storage permission step, otherwise the
     * pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrack != -1) {
                        requestSaveAndSet(pendingRequestCode, pendingTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant for one of the three codes sets the pending track as that sound type; an empty
     * result array, as when the request was interrupted, counts as a denial. The pending request
     * is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the content ad into its layout again once the delayed ad load fires.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
