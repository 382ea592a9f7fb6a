/*
 * Shows one playlist of audio tracks in a list and drives playback, caching and ringtone setting
 * through separate services. Playback is delegated to a bound SoundboardService: the activity
 * hands it the shared playlist and sends play, pause, stop, next and previous as start intents,
 * while AudioServiceReceiver feeds state, position and errors back through local broadcasts. The
 * playlist comes either straight from resource arrays or from Audio266260_PlaylistManager, which
 * loads, expands and saves it asynchronously and reports back to PlaylistManagerReceiver. Binding
 * and receiver registration happen in onStart and are undone in onStop. Setting a ringtone,
 * notification or alarm sound passes through a write-settings check, then a storage-permission
 * check, and only then reaches SetRingtoneService.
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
 * The adapter reports row taps to onItemClick and long presses to onCreateItemContextMenu, passing
 * the row position; that position is used directly as an index into the playlist and is carried as
 * the MenuItem item id.
 */
public class Audio266260 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The list view and its layout manager are created once in onCreate; saveListPosition and
     * restoreListPosition read and move the layout manager's scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static final String ANALYTICS_EVENT_BASE = "Soundboard";

    /**
     * Group id for the share entry in the item context menu; the ringtone, notification and alarm
     * entries use the literal group ids 1, 2 and 3, which onContextItemSelected matches.
     */
    private static final int GROUP_SHARE = 4;

    /**
     * Preferences file holding the repeat and shuffle modes as enum constant names; they are read
     * back with valueOf, so a stored value must be an exact constant name.
     */
    private static final String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";

    /**
     * These request codes mark which sound type a pending permission flow is for;
     * checkStoragePermission and onRequestPermissionsResult map them to the matching
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone flow.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The manager reads and writes the playlist under this file name; the expiration, 86400000 ms
     * = 24 hours, is the maximum age passed when loading a saved copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio266260_playlist.json";
    private static final long PLAYLIST_EXPIRATION_MS = 86400000L;

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The playlist the list shows; null until loaded, then replaced by the service's instance on
     * connection or by the manager's instance when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because the connection arrives asynchronously after bindService.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection; while it is null the download and delete actions fall back to
     * starting AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters and nulls it, keeping register and unregister calls
     * paired.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * These fields hold what the track info dialog displays; they are saved and restored with the
     * instance state so the dialog can be refilled after recreation, and a null or empty field
     * hides its row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress, and it is saved
     * as the "GettingTrackInfo" parcelable so the fetch can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoLoader;
    /**
     * Holds the message from the last stream info error with code -3 or -1; isNewError compares a
     * stream uri against it to decide whether to skip a new fetch and show empty info.
     */
    volatile String lastBadHtml;
    /**
     * Gates the fill step for the track info dialog in onPrepareDialog; set when info is ready and
     * cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * seekBar and trackTitleView are nulled in onStop; trackTitleView and currentTimeView are
     * looked up lazily by the methods that write to them.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;

    /**
     * Last status or error message, saved with instance state and shown again in onCreate.
     */
    private String statusText;

    /**
     * When true, track 0 is started once both the service and playlist are available, either in
     * onServiceConnected or in refreshList; cleared after one attempt.
     */
    private boolean autoStartPending;
    /**
     * True when the refresh progress should be shown but the refresh menu item does not exist yet;
     * onCreateOptionsMenu then calls showRefreshButton. Saved under the key
     * "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Decides whether the refresh menu item is kept in the options menu.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built directly.
     */
    private boolean playlistExpandable;

    /**
     * White doubles as "not yet chosen": onCreate replaces it with the theme color only while it
     * still equals Color.WHITE.
     */
    int accentColor = Color.WHITE;
    /**
     * -1 in either field means no ringtone request is pending; the pair survives the trip to the
     * write-settings screen and the permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast is reused so quickly repeated mode changes replace its text rather than queue
     * several toasts.
     */
    private Toast toast = null;

    private int progressLastValue = -536870913;
    private int progressLastMax = -536870913;

    /**
     * Together these keep onStart from calling bindService again while a bind is bound or still in
     * progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag controls whether its entry is added to the item context menu; the share flag also
     * guards the share handler.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = false;
    private boolean showShareAction = false;
    private boolean blinkVisible = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls only on a
     * configuration change, and reset in onPause; onDestroy and onUserLeaveHint stop playback only
     * while it is false.
     */
    private boolean retainingInstance;
    /**
     * Created during construction on the main thread, so posted runnables run on the main looper
     * where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from a
     * move to the background.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it takes
     * precedence over autoStartPending.
     */
    private int autoPlayIndex = -1;
    /**
     * Set from the toolbar palette unless the reported background is white.
     */
    private int toolbarColor;

    /**
     * Audio Service connection handler
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is unwrapped with get();
            // the flag is set even if the reference is empty, which is why the block below checks
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // See if the service has restored the playlist from its saved state
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty copy of this same playlist, the
                // activity adopts the service's instance so the list shows the service's current
                // index and state; a non-empty playlist with a different identity is left alone on
                // both sides.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Player type 1 is the same value sent in the PLAYER_TYPE extra when
                        // binding, and is set each time a playlist is handed to the service.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Audio service playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // Auto-start?
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it and deleted.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266260_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the loader when the cache service goes away keeps no loader tied to a dead
            // connection.
            playlistLoader = null;
        }
    };

    /**
     * Each run shows the time view if blinkVisible is true and hides it otherwise, then flips the
     * flag, so successive runs alternate visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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

    /**
     * Updates the seek bar and time text from the service position, then reposts itself every 1000
     * ms while the service is playing; the loop ends when playback stops or the service or seek
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            //
            // If no audio service, leave
            //
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is shown as "0:00" rather than formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the callback to that view's message queue.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Apply toolbar title
        setToolbarTitle(R.string.Audio266260_activity_title);

        // Init recyclerview
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // Get accent color
        //
        if (accentColor == Color.WHITE) {
            accentColor = ThemeHelper.getThemeColor(this);
        }

        //
        // Restore state
        //
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // The key strings here must match those written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was interrupted; onPrepareDialog restarts it
            // when the managed dialog is shown again.
            if (pendingItem != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Handle intent
        //
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after a rotation does not replay the auto-play
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start of track 0 is never requested from here; only the intent's track index can
        // trigger auto-play.
        autoStartPending = false;

        //
        // Get playlist
        //
        if (!Audio266260_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266260_track_types, R.array.Audio266260_track_files);
            // Expandable lists go through the manager. Example: a fresh start passes 86400000, so
            // a saved copy up to 24 hours old is used; a recreation with a track info dialog open
            // passes 0.
            if (playlistExpandable) {
                needRefresh = true;
                // Go via the playlist manager
                long maxAgeMs;
                // if getting track info or rotating screen, don't refresh the list
                if (wasShowingTrackInfo || wasGettingTrackInfo) {
                    maxAgeMs = 0;
                } else {
                    maxAgeMs = PLAYLIST_EXPIRATION_MS;
                }
                loadPlaylist(maxAgeMs);
            } else {
                // It's fixed. Don't use playlist manager - just load it
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio266260/playlist_60";
                builder = builder.addTracks(this,
                        R.array.Audio266260_track_files,
                        R.array.Audio266260_track_titles,
                        R.array.Audio266260_track_descriptions,
                        R.array.Audio266260_track_types
                );
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start expandability is recomputed; on recreation the values restored from
            // the bundle stand.
            if (savedInstanceState == null) {
                // If first time, always check for new playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266260_track_types, R.array.Audio266260_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio266260_PlaylistManager.isExpanding(this)) {
                // Expanding - show progress indicator
                showRefreshButton();
            }
        }

        //
        // Set audio stream
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is the baseline onPause compares against.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_BASE;
    }

    // ****************************************************************************
    // Save and restore instance state
    // ****************************************************************************

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match what onCreate reads back.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ****************************************************************************
    // Lifecycle
    // ****************************************************************************

    @Override
    public void onStart() {
        super.onStart();

        // Player type is refreshed from preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service, if not already connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio broadcasts
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are rechecked on restart. An EXPANDED status triggers a fresh
        // expansion, a SAVED status reloads the file with the 24 hour maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            // Try to expand it. Don't bother if it's not expandable.
            AdManager.reset();

            PlaylistStatus status = Audio266260_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION_MS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop audio when in background
        if (audioService != null && audioService.isPlaying()) {
            // Only if we're going to the background - not if we rotated
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The first fully visible row is stored on every pause; refreshList restores it.
        saveListPosition();
        // Reset here so that only a configuration change, which calls
        // onRetainCustomNonConfigurationInstance after this point, leaves it true when onDestroy
        // runs.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding it.
        if (playlistExpandable && !Audio266260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // "Release" widgets
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    public void onDestroy() {
        // Playback is stopped on a real destroy but kept across a configuration change.
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The info task is cancelled so its callback does not run against a destroyed activity.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // The user presses HOME or something similar.
    @Override
    protected void onUserLeaveHint() {
        // Stop playing the audio.
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change for onDestroy and onUserLeaveHint.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ****************************************************************************
    // Menu
    // ****************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        //
        // Inflate the options menu
        //
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // With showShareAction the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and its reference is stored so
        // showRefreshButton and hideRefreshButton can expand and collapse it; a deferred progress
        // request is applied now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress indicator
            if (refreshing) {
                showRefreshButton();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The repeat submenu entry matching the current mode is checked; OFF and any unlisted mode
        // map to the "off" entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItemToCheck = repeatSubMenu.findItem(repeatMenuItemId);
                if (repeatItemToCheck != null) {
                    repeatItemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeat;
        switch (item.getItemId()) {
            // Shuffle and repeat items count as handled only when a playlist is loaded; otherwise
            // they fall through to the superclass.
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                repeat = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeat = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only ever reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The list position is saved before expanding so the reloaded list can scroll back to
            // it; the two analytics getters are evaluated and their results discarded.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
            {
                String shareText = "";
                // Share text prefers the service's current track: "listening to" with the
                // now-playing text unless it equals the no_track string, then the item's uri
                // appended after a space when it is a web link. Example: now playing "Song A" on a
                // web link with uri U gives the listening_to text for "Song A", a space, then U.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // There's a "current item"
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isWebLink()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item2.uri;
                        }
                    }
                } else {
                    // Without a current service track, the playlist's current item is described
                    // instead, but only when it has a current index.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // Text still empty here, for instance with no playlist or no current index, falls
                // back to the app name in the listening_to format.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                }

                // Launch share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;

                break;
            }
            default:
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ****************************************************************************
    // Dialogs
    // ****************************************************************************

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it; both
                // OK and cancel clear showingTrackInfo so recreation does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog shown while info is fetched; cancelling it
                // stops the task and removes the dialog so the next showDialog creates a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String string = getString(R.string.getting_track_info);
                progressDialog.setMessage(string);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                // Any other id is delegated to the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For managed dialogs this runs each time the dialog is shown, including when the activity
        // restores it after recreation, so a fetch restarts from the restored pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Captured as final so the callbacks use this item even if pendingItem changes
                // later.
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    // Live streams are queried with StreamInfoTask; other items use AssetInfoTask
                    // for bundled assets and RemoteInfoTask for everything else.
                    if (pending.type.isLiveStream()) {
                        // It's a stream
                        if (isNewError(pending.uri)) {
                            pendingItem = pending;
                            StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {

                                @Override
                                public void onMetadata(TrackInfo2 info) {
                                    showTrackInfo(pending, info);
                                }

                                @Override
                                public void onError(String message, int errorCode) {
                                    // Only error codes -3 and -1 record the message for later
                                    // comparison; other codes change nothing here.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = message;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{pending.uri});
                        } else {
                            // same bad HTML as last time - don't bother trying again
                            showTrackInfo(pending, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = pending;
                        // When info arrives the progress dialog is removed and the fields are
                        // filled; a null result leaves artist, album and year empty, which hides
                        // those rows in the info dialog.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                pendingItem = null;

                                trackInfoTitle = pending.title;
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
                                trackInfoDescription = pending.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                infoLoader = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset info is read from a file descriptor. Example: folder "sounds" and
                        // uri "a.mp3" open "sounds/a.mp3"; a null or empty folder opens "a.mp3" as
                        // is.
                        if (pending.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            infoLoader = infoTask;
                            // Get asset file descriptor instead of URL
                            try {
                                String filename = pending.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String actualFilename = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the fallback below.
                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(actualFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                // The fallback shows the info dialog with just the title and
                                // description; it is posted so the dialog changes run after the
                                // current onPrepareDialog call returns.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            pendingItem = null;
                                            infoLoader = null;

                                            trackInfoTitle = pending.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pending.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Connect to the URI
                            RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                            infoLoader = infoTask;
                            infoTask.execute(new String[]{pending.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error toast shown, again posted to run after this call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio266260.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO: {
                // Show or not?
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Title
                        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String newTitle = trackInfoTitle;
                            if (newTitle == null || newTitle.length() <= 0) {
                                newTitle = getString(R.string.track_has_no_title);
                            }
                            titleTextView.setText(newTitle);
                        }
                        // Artist
                        View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistTextHeading != null) {
                                artistTextHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistTextLine != null) {
                                artistTextLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistTextHeading != null) {
                                artistTextHeading.setVisibility(View.GONE);
                            }
                            if (artistTextLine != null) {
                                artistTextLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        // Album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        // Year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        // Shoutcast
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        // Description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // Scroll?
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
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
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    // ****************************************************************************
    // Create playlist
    // ****************************************************************************

    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist via the manager
        Intent intent = new Intent("com.evretec.ringtones.Audio266260.PlaylistManager.action.LOAD", null, this, Audio266260_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // Save the playlist (async)
        Intent intent = new Intent("com.evretec.ringtones.Audio266260.PlaylistManager.action.SAVE", null, this, Audio266260_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager through its static setter before the service
        // starts, because the SAVE request itself carries only the file name.
        Audio266260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startPlaylistExpand() {
        //
        // Expand the playlist via the manager
        //
        Intent intent = new Intent("com.evretec.ringtones.Audio266260.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266260_PlaylistManager.class);
        // Initialize a playlist here so the options are there
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio266260/playlist_60";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio266260_PlaylistManager.setCurrentPlaylist(builder.build());

        // Extras
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266260_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266260_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266260_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266260_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    private void refreshList() {
        // Before onCreate has set up the view there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and reused afterwards with the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266260));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // A track was picked before this list was loaded
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track selected if it is in both lists
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's list with the new one; on a match the index reconciliation is
                // skipped. A service list with a different identity is left untouched.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list is at index 2 and item 2 of the new list is the
                    // same item, so 2 is kept. Otherwise the service's current item is looked up
                    // in the new list by item, then by uri; with no current item the index becomes
                    // -1, and only an index that isValidIndex accepts is applied.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The saved index is trusted only while the new list's entry at that index is
                    // still the item the service reports as current.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem selectedTrack = audioService.getCurrentItem();
                        if (selectedTrack != null) {
                            currentIndex = newPlaylist.indexOf(selectedTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(selectedTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Don't change the playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist gets the new list without any reconciliation.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    // ****************************************************************************
    // Cache
    // ****************************************************************************

    private boolean cacheFileExists(String filename) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file at the service's path for that name is checked on disk.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * AsyncTask to do a best-effort match of the cache with what's on the playlist
     */
    final class CacheSyncTask extends AsyncTask {

        Audio266260 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsNotify = false;
            // Without a playlist or cache service nothing is checked and false is returned.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Only when the service plays this same list is its current item used;
                    // otherwise a placeholder empty item is used so no row is treated as playing.
                    final boolean usePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (usePlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int numItems = owner.playlist.size();
                    // The loop stops at the next item once the task is cancelled.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameItem(currentItem);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A pinned item is unpinned when caching is disabled or its file
                                // is missing. An unpinned DOWNLOADED item is pinned when caching
                                // is enabled and the file exists, and otherwise reset to NONE.
                                // Both cases request a redraw.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemPinned(uri, false);
                                        needsNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsNotify = true;
                                }
                                // Downloading?
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled a QUEUED download is restarted for
                                // downloadable, non-live items. A PLAYING or STREAMING mark on any
                                // item that is not the service's current track is reset to
                                // STOPPED.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!usePlaylist || !isPlayingItem)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsNotify = true;
                                }
                            }
                            // Check if it's playing or paused
                            if (usePlaylist && isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                needsNotify = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded state is
                    // reconciled; items needing no change are skipped.
                    int numItems = owner.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsNotify = true;
                            }
                        }
                    }
                }
            }
            return needsNotify;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the adapter is redrawn only when something changed and the
            // task was not cancelled.
            Boolean needsNotify = (Boolean) result;
            if (!isCancelled()) {
                if (needsNotify) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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

    // ****************************************************************************
    // UI and Control Panel stuff
    // ****************************************************************************

    private void showRefreshButton() {
        // When the refresh item exists its action view is expanded to show progress; otherwise
        // refreshing is set so onCreateOptionsMenu shows it once the item is created.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // Show the progress once the menu item exists
            startWhenReady = true;
        }
        refreshing = startWhenReady;
    }

    private void hideRefreshButton() {
        // Collapsing the item and clearing refreshing also cancels any deferred show.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * The time view is looked up on first use and cached in the field.
     */
    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Marks the index as current in the playlist, then reads the item from the adapter. Only when
     * an item exists and the service is connected is the playlist handed to the service and a play
     * intent with TRACK_INDEX sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is dropped so the next status update looks it up again.
                trackTitleView = null;

                // Bind to the service, if not already bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Play resumes from the playlist's current index, or from 0 when there is no playlist.
        if (id == R.id.play) {
            // Play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause current play
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // Stop current play
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous
            if (isPlayingCurrentList()) {
                // Is the same list - send the prev action to the service
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                // Looking at a different list
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next
            if (isPlayingCurrentList()) {
                // Is the same list - send the next action to the service
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                // Looking at a different list
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String message;
            switch (repeatMode) {
                case OFF:
                    // Repeat off -> Loop 1
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    // Repeat Loop 1 -> Loop All
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    return;
                case ALL_TRACKS:
                    // Loop All -> Repeat off
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist.
     */
    private boolean isPlayingCurrentList() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Entries without an item id are not ours and go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_SHARE: {
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                            }

                            // Launch share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm entries first require permission to write system
            // settings; without it the user is sent to the settings screen, and the storage check
            // resumes from onActivityResult.
            case 1:
                // Set ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                // Set notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                // Set alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                }
                break;
            // Download and play: the cache service is given a PendingIntent that plays this track
            // index through AudioService, carrying the playlist id, manager prefix, title and a
            // second PendingIntent that reloads the playlist file. Each PendingIntent gets its own
            // request code from RequestCodes.next().
            case 11:
            {
                // Download and play
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {

                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String trackTitle = item2.title;

                        // Intent: user taps on notification
                        Intent notificationIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                        notificationIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
                        notificationIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            notificationIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
                        }
                        notificationIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266260_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            notificationIntent.putExtra("com.evretec.ringtones.extra.TITLE", trackTitle);
                        }
                        // Intent: loading the playlist
                        Intent loadIntent = Audio266260_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        notificationIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, notificationIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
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
            }
            // Download only: downloadable, non-live items are queued directly or by intent when
            // the cache service is not bound.
            case 12:
                // Download
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(item2.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Stream
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the service when the row is its current track, and sets the cached size for
            // the row's uri to 0 when the cache service is bound; the rows are redrawn when either
            // happened.
            case 18:
                // Stop and reset the position
                if (audioService != null && playlist != null) {
                    boolean needsChange = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        needsChange = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        needsChange = true;
                    }
                    if (needsChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The cached file for the item is deleted directly or by a DELETE intent when the
            // cache service is not bound.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }
                break;
            // pendingItem must be set before showDialog because onPrepareDialog reads it to start
            // the fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed, even when its checks
        // prevented any action.
        return true;
    }

    /**
     * Telephony is assumed unless the manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * "Soundboard" becomes "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return (ANALYTICS_EVENT_BASE.toLowerCase() + "_event");
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty fields. Examples: all present gives
     * "T (A, R, Y)"; artist and year only gives "T (R, Y)"; year only gives "T (Y)"; none leaves
     * "T". A web link appends a space and the uri; with no title the uri alone is used. The result
     * always passes through the listening_to format, including for a null item.
     */
    private String describeItem(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                shareText = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package, whose result arrives in onActivityResult; Cancel or dismissing
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int pendingPermissionRequest, int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio266260.this.pendingPermissionRequest = -1;
                                Audio266260.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio266260.this.pendingPermissionRequest = -1;
                        Audio266260.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The pending request is recorded first so the permission result can find it. Without storage
     * permission a rationale dialog or a direct prompt follows and the result comes to
     * onRequestPermissionsResult; with permission the sound is set at once and the pending state
     * cleared.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write the permission.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio266260.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        Audio266260.this.pendingPermissionRequest = -1;
                                        Audio266260.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio266260.this.pendingPermissionRequest = -1;
                                Audio266260.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // An interrupted request yields empty results, so the length is checked before
                // reading the first grant.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including those passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // On return from the settings screen the flow continues to the storage check only if
        // writing is now allowed and both pending values are set; otherwise the request is
        // dropped.
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From Android 6.0 (API 23) writing system settings needs a separate grant, checked with
        // Settings.System.canWrite; earlier versions allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Need special permission to write system settings
            canWrite = Settings.System.canWrite(this);
        } else {
            // Can write settings from a regular app
            canWrite = true;
        }
        return canWrite;
    }

    private void setAsSound(int trackIndex, int type) {
        String error;
        // Checks run in order: storage mounted, playlist loaded, valid index, not a live stream,
        // and telephony for the ringtone type; each failure shows its own toast, and only a
        // passing item is sent to SetRingtoneService with its folder and type.
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Has telephony, or is not ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean hasExternalStorage() {
        final String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean hasExternalStorage = "mounted".equals(state);
        return hasExternalStorage;
    }

    private String getSoundTypeName(int type) {
        String name;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private void showStatusText(String statusText) {
        // The text is stored before display so it survives recreation even when the title view is
        // missing.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void showTrackInfo(final AudioItem pending, final TrackInfo2 info) {
        // The loader and pending item are cleared immediately; the dialog work is posted to the
        // main thread because the stream callback may arrive from the task.
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;
                    // Stream stats are used only when info is non-null and not the instance
                    // returned by TrackInfo2.empty(), compared by reference. A non-empty song
                    // title is added under the item title after two line separators.
                    if (info != null
                            && info != TrackInfo2.empty()) {
                        // Make up a string from the stream info
                        String lineSeparator = System.getProperty("line.separator");
                        String streamTitle = info.getSongTitle();
                        trackInfoTitle = streamTitle.length() > 0 ? pending.title + lineSeparator + lineSeparator + info.getSongTitle() : pending.title;
                        // The shoutcast text is five lines: online or offline from a non-zero
                        // status, current and unique listeners, peak, maximum and bitrate.
                        String stationFormat = getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = stationFormat + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = pending.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blank for streams, which hides those rows
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pending.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewError(pending.uri);
                }
            });
        }
    }

    /**
     * Shows a modal dialog to the user with a message and OK/Cancel buttons
     * @param message  message string to show
     * @param listener  listener for OK and Cancel buttons
     * @param cancelListener  listener for dismissing the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use one listener, which tells them apart by the which argument; back or an
        // outside touch goes to cancelListener.
        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    // ****************************************************************************
    // Event receivers
    // ****************************************************************************

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarForegroundColor) {
        // A white background is ignored, leaving any earlier color in place.
        if (toolbarBackgroundColor != Color.WHITE) {
            toolbarColor = toolbarBackgroundColor;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Bail if a different list is playing
            if (!isPlayingCurrentList()) {
                return;
            }

            //
            // Player state changed
            //
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                // The state and player type extras are read but not used; any state change just
                // redraws the rows.
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                // Update UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            //
            // Seek to position changed
            //
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            //
            // Error
            //
            } else if (!"com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Ringtone manager service receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Neither the RINGTONE_SET nor the ERROR broadcast changes any state here.
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Playlist manager receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Restore it - reinitialize the list
                boolean isPlayingCurrentList = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingCurrentList = true;
                }

                // Save the old ones
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the playlist from the manager
                Playlist managerPlaylist = Audio266260_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Reapply the saved ones
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile the audio service playlist with the new one we just loaded
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist available to load - fetch it via the manager playlist expansion
                startPlaylistExpand();
            } else if ("com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Restore it - reinitialize the list
                boolean isPlayingCurrentList = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingCurrentList = true;
                }

                // Save the old ones
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio266260_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Reapply the saved ones
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile the audio service playlist with the new one we just loaded
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshButton();
            } else if (!"com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evretec.ringtones.Audio266260.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // hides the refresh progress.
                String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * Same order as shuffle: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeat = audioService.getRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    /**
     * The mode is applied to the service and the playlist, then saved by name with commit, which
     * writes synchronously, and an optional message is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // Apply
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Save
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        // Display message, if applicable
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
     * Same sequence as setRepeatMode: apply to the service and playlist, save the name, then show
     * the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffle);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffle.name());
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
     * A missing key yields OFF; the stored name must be a RepeatMode constant for valueOf.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(name);
        } else {
            repeat = null;
        }
        return repeat;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffle;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(name);
        } else {
            shuffle = null;
        }
        return shuffle;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file, separate from PREFS_NAME; with nothing saved
        // it scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        //
        // Save the first completely visible index
        //
        if (layoutManager != null) {
            // When no row is fully visible the index is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri is never new, so it
     * gets the empty info dialog without a fetch.
     */
    private boolean isNewError(String html) {
        boolean isNewError = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNewError = true;
            }
        }
        return isNewError;
    }
}
