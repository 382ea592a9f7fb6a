/*
 * Shows a list of audio tracks to play through a bound playback service, download or delete
 * through the audio cache service, set as ringtone, notification or alarm sound, or share. A fixed
 * list is built in onCreate from resource arrays. An expandable one comes from the playlist
 * manager service, whose broadcasts PlaylistManagerReceiver installs via applyPlaylist and
 * refreshList. The playback binding and the three local receivers are set up in onStart and torn
 * down in onStop. Setting a sound passes the write-settings check, the storage permission and
 * SetRingtoneService in that order, carrying action and position in pendingRequestCode and
 * pendingRequestGroup. Track info runs from progress dialog 3 through a background task to info
 * dialog 2.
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

/**
 * Serves as click listener for the player buttons, and as item-click and context-menu listener for
 * the PlaylistAdapter, which refreshList creates with this activity in all three roles.
 */
public class Audio266262
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last message put in the title view by setTitleText, such as a playback error. It is saved as
     * "StatusText" and shown again in onCreate, so the message survives recreation even though the
     * view does not.
     */
    private String statusText;
    /**
     * Set from the binder when playbackConnection connects and set to null in onDestroy, not when
     * unbinding, so after onStop it can still hold the old service. Each use checks it for null
     * first.
     */
    private AudioService playbackService;
    /**
     * This receiver and the two below are created and registered in onStart only while null, and
     * unregistered and set back to null in onStop, so a non-null value means registered.
     */
    private AudioServiceReceiver receiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null. When null, the download, queue and delete actions fall back to
     * startService intents for AudioCacheService carrying the same URI. Actions that need the
     * service itself, such as cancel, then do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache sync. onStop cancels it, and a cancelled AsyncTask gets onCancelled instead
     * of onPostExecute, so no redraw follows.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the info dialog, inflated each time onCreateDialog builds dialog 2.
     * onPrepareDialog fills its rows and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved under "TrackInfoScrollY", reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever new info arrives, so only a
     * restored dialog reopens part way down.
     */
    int trackInfoScrollY;
    /**
     * Row texts for the info dialog, down to trackInfoDescription. They are set by
     * setStreamTrackInfo, TrackInfoResultHandler and ShowFallbackTrackInfoRunnable just before
     * dialog 2 is shown, and each is saved in the instance state. A null or empty value hides that
     * row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null. It is saved as "GettingTrackInfo" so onCreate can
     * tell a fetch was cut short, and onPrepareDialog for dialog 3 reads it to choose the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; the result handlers clear it.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Address whose stream info fetch last failed with a recording code; see
     * StreamInfoLoadCallback. It is written by that callback and read by shouldFetchStreamInfo.
     * volatile makes the write visible whichever thread runs the callback. It is saved under the
     * key "LastBad7Html", which onCreate must read with the same spelling.
     */
    volatile String lastBadHtml;

    /**
     * True if the playlist can be loaded/expanded/saved; false if it is fixed
     */
    private boolean playlistExpandable;

    /**
     * When true, the next time both playlist and service are ready the first track is started and
     * the flag is cleared. A pending auto-play index takes precedence.
     */
    private boolean needsRefresh;

    /**
     * Set to true when onRetainCustomNonConfigurationInstance is called, false otherwise
     */
    private boolean retainingInstance;

    /**
     * The RecyclerView that displays the list in this activity
     */
    protected RecyclerView recyclerView;

    /**
     * The LayoutManager for the RecyclerView
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, held only while refreshPending is true. Its action view is
     * expanded to show progress and collapsed to hide it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress should show but the refresh item did not exist yet; onCreateOptionsMenu
     * then shows it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set for an expandable playlist and
     * saved as "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * True while the info dialog is meant to be open. The dialog's OK and cancel clear it, and
     * onPrepareDialog fills the rows only when it is true.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by the list. It is replaced by the service's own instance when both are the
     * same playlist, or by one the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    /**
     * Looked up by setCurrentTimeText when null; the blink runnable toggles its visibility.
     */
    private TextView currentTimeView;
    /**
     * Looked up by setTitleText when null. onStop and playTrack set it back to null so the next
     * call finds the current view.
     */
    private TextView titleView;
    /**
     * Toolbar color from onToolbarSwatchReady; a reported -1 leaves the previous value.
     */
    private int toolbarColor;
    /**
     * -1 means not read yet. onCreate fills it from ThemeHelper, and the share fallback passes it
     * when asking for the app name.
     */
    int themeColor = -1;
    /**
     * Pending sound action (1 ringtone, 2 notification, 3 alarm) and, below, the playlist position
     * it applies to. Both are kept across the write-settings screen and the permission prompt, and
     * go back to -1 once the action runs or the user declines.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestGroup = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by the mode setters, so repeated taps update a single toast rather than
     * creating a new one each time.
     */
    private Toast toast = null;
    private int lastFlags = -536870913;
    private int defaultFlags = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean playbackBound = false;
    /**
     * Set when bindService is called and cleared when onStop unbinds, so onStart does not bind
     * again while a bind is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the entries of the item context menu and their handlers. As initialised,
     * ringtone, notification and alarm are offered and share is not.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = false;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = false;
    /**
     * Next visibility the blink runnable applies to the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted to it can touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Track to start once playlist and service are ready, read from the "AutoPlayTrack" extra on
     * first creation; -1 means none. The service connection or refreshList consumes it once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Adopts or seeds the service's playlist on connect, then starts any pending auto-play track
     * or first track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            playbackService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playbackBound = true;

            if (playlist != null && playbackService != null) {
                Playlist servicePlaylist = playbackService.getPlaylist();

                // A service with a non-empty playlist keeps it. If that is the same playlist as
                // ours, its instance replaces ours so the list shows the service's current index
                // and state; if it is another playlist, nothing is handed over. A missing or empty
                // service playlist is given ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 1;
                    playbackService.setAutoPlay(false);
                }

                // A pending auto-play index wins over needsRefresh, and both are cleared so the
                // track starts only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    needsRefresh = false;
                    return;
                }

                // Without an auto-play index, a pending refresh starts from the first track.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; playbackService keeps its reference.
            playbackBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // On connect the shared cache file is selected before the per-activity cache file is
            // passed to mergeAndDelete.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266262_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache connection also drops playlistLoader.
            playlistLoader = null;
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies the current flag and then flips it, so successive runs alternate visible
                // and invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playbackService != null) {
                if (seekBar != null) {
                    int position = playbackService.getPosition();

                    // -1 means the service has no position. The seek bar still gets it, and
                    // setProgress clamps it into range, so the bar sits at its start and the text
                    // reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself a second later only while playing, so the loop ends on pause
                    // or stop and must be posted again to resume.
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266262_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the content view
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores dialog and refresh state, then either builds a fixed playlist on the spot or asks
     * the playlist manager to load the saved one, unless the manager is already busy loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266262_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // True when a track info fetch was in progress when the old instance was saved. It makes
        // the load below pass a maximum age of 0 instead of one day.
        boolean fetchingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            fetchingTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status message into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if music needs to start after the list loads
        Intent intent = getIntent();

        // Read only on first creation, so a recreated activity does not start the auto-play track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // No load is under way, so the track type and file arrays decide whether the playlist can
        // be expanded.
        if (!Audio266262_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266262_track_types,
                    R.array.Audio266262_track_files);

            if (playlistExpandable) {
                refreshPending = true;
                // Maximum age sent with LOAD: 0 while the info dialog is showing or being fetched,
                // otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                long millisecs = showingTrackInfo || fetchingTrackInfo ?
                        0L : DateUtils.DAY_IN_MILLIS;

                loadPlaylist(millisecs);
            } else {
                // A fixed playlist is built in this process from the four resource arrays with the
                // stored shuffle and repeat modes, and is shown at once without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio266262/playlist_62";

                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Audio266262_track_files,
                        R.array.Audio266262_track_titles,
                        R.array.Audio266262_track_descriptions,
                        R.array.Audio266262_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives its
                // playlist.
                tracksBuilder.id = getClass().getName();

                this.playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            // The manager is still busy, so no new load starts. On first creation the expandable
            // flag and the refresh item are set up; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266262_track_types,
                        R.array.Audio266262_track_files);

                refreshPending = playlistExpandable;
            }

            // Shows progress while the manager is still expanding.
            if (Audio266262_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume controls to adjust the music stream at all times
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remembers the starting rotation for onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    private static String getAnalyticsEventName() {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it as "Audio266262_playlist.json". The reply is PLAYLIST_EXPANDED, or ERROR with status
     * ERROR_EXPANDING, and both hide the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266262.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266262_PlaylistManager.class);

        // The manager is first given an empty playlist carrying name, source, the current shuffle
        // and repeat modes and the class name as id, and this is set before the service is
        // started.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Audio266262/playlist_62";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio266262_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266262_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266262_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266262_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266262_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266262_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing how old a saved copy may
     * be. PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs the playlist and
     * PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266262.PlaylistManager.action.LOAD", null, this,
                Audio266262_PlaylistManager.class);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266262_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        // Returning from the system screen that grants the write settings permission
        if (requestCode == 50) {
            // Request 50 is the write-settings screen opened by requestSettingsPermissionAndSet.
            // The result code is ignored and the permission is checked directly. Granted with an
            // action pending, the flow goes on to the storage permission step; refused, the
            // pending action is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestGroup != -1)) {
                    requestRingtonePermissionAndSet(pendingRequestCode, pendingRequestGroup);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestGroup = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops playback when the activity leaves the screen, but not when it is only being rotated.
     * Example: created at ROTATION_0 and paused at ROTATION_90, the values differ and playback
     * goes on; paused at ROTATION_0, a stop intent is sent. The list position is saved either way.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (playbackService != null && playbackService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                // Stop playback unless the activity is only being rotated
                if (initialRotation == rotation) {
                    Intent serviceIntent = new Intent(playbackService.getStopAction(),
                            null, this,
                            playbackService.getClass());

                    startService(serviceIntent);
                }
            }
        }

        saveListPosition();
        // Reset here and set again in onRetainCustomNonConfigurationInstance, which runs after
        // onPause only for a configuration change, so onDestroy sees true only in that case.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy does not stop playback.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves dialog state, refresh state and the status text under the keys onCreate reads; a
        // key spelt differently on either side loses that value.
        super.onSaveInstanceState(savedInstanceState);
        // Put only while a fetch is pending, so onCreate gets null otherwise.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows. Otherwise nothing is
        // saved under that key and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the playback service and registers the playback, ringtone and playlist manager
        // receivers with the local broadcast manager. Each step is skipped when already done, so
        // repeated starts do not bind or register twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playbackBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);

            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if needed; playbackConnection receives it.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (receiver == null) {
            // Playback service broadcasts: state, now-playing text, position, track change and
            // error.
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Every outcome of the playlist manager: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless a save is already running, cancels
        // the cache sync, unbinds and unregisters. playbackService keeps its reference until
        // onDestroy.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio266262_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playbackBound) {
            unbindService(playbackConnection);
            playbackBound = false;
            // Unbinding also clears bindRequested, so the next onStart binds again.
            bindRequested = false;
        }

        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops view references so they are looked up afresh, then collapses the refresh progress.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Stops playback when the activity is going away rather than being recreated for a
        // configuration change, then cancels any info fetch and drops the service reference.
        if (playbackService != null) {
            if (!retainingInstance) {
                if (playbackService.isPlaying()) {
                    Intent serviceIntent = new Intent(playbackService.getStopAction(),
                            null, this,
                            playbackService.getClass());

                    startService(serviceIntent);
                }
            }
        }

        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrackItem = null;
        playbackService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from another screen, an expandable playlist follows the manager's saved status:
        // EXPANDED starts a new expansion, SAVED reloads with a one-day maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266262_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by user action, such as pressing Home, stops playback unless a configuration
        // change is under way.
        if (playbackService != null && !retainingInstance && playbackService.isPlaying()) {
            startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no color, so the earlier value stays.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This is the method that is called when the user presses the Back button in an activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu item that matches the current repeat mode; OFF and any other
        // value check repeat_mode_off.
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.
                    getSubMenu();

            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;

                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;

                        break;
                    case OFF:
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatModeSubMenu.
                        findItem(repeatModeItemId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu. The group id carries the action, 1 ringtone, 2 notification,
        // 3 alarm and 4 share (Menu.NONE is 0), and the item id carries the list position;
        // onContextItemSelected decodes both. The ringtone entry needs canSetRingtone and
        // isPhoneCapable.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && isPhoneCapable()) {
            menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
            menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position and the group id the action. An item id of -1 or an
        // unknown group goes to the superclass; every handled group returns true even when its
        // guard skips the work.
        int playlistPosition = item.getItemId();

        if (playlistPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Track properties: remembers the item and opens progress dialog 3, whose
            // onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem propertiesAudioItem = playlist.getItem(playlistPosition);

                    if (propertiesAudioItem != null) {
                        pendingTrackItem = propertiesAudioItem;
                        showDialog(3);
                    }
                }

                break;
            // Set as ringtone. With write-settings access the flow goes straight to the storage
            // permission step; without it the user is first sent to the settings screen. Groups 2
            // and 3 do the same for notification and alarm.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(1, playlistPosition);
                    } else {
                        requestSettingsPermissionAndSet(1, playlistPosition);
                    }
                }

                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(2, playlistPosition);
                    } else {
                        requestSettingsPermissionAndSet(2, playlistPosition);
                    }
                }

                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(3, playlistPosition);
                    } else {
                        requestSettingsPermissionAndSet(3, playlistPosition);
                    }
                }

                break;
            // Shares the item's now-playing text as plain text through ACTION_SEND, or shows a
            // toast when the item or the playlist is missing.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem currentAudioItem = playlist.getItem(playlistPosition);

                        if (currentAudioItem != null) {
                            String playingText = buildNowPlayingText(currentAudioItem);

                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            // Download, then play, for downloadable items that are not live streams. A play intent
            // for AudioService is built with the index, playlist id, manager prefix, title and a
            // pending reload of the saved playlist, and is handed to the cache service as the
            // auto-play PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // With flags 0, asking again for an equal intent with a code already in
                        // use returns the existing PendingIntent with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
                                this, AudioService.class);

                        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlistPosition);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266262_PlaylistManager.getPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio266262_PlaylistManager.createLoadIntent(this,
                                "Audio266262_playlist.json");

                        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);

                        if (autoplayIntent != null) {
                            // Calls the bound cache service directly; otherwise a DOWNLOAD intent
                            // carries the same URI and auto-play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false,
                                        true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Queues a download without auto-play, for downloadable items that are not live
            // streams.
            case 12:
                if (playlist != null) {
                    AudioItem orderedAudioItem = playlist.getItem(playlistPosition);

                    if (orderedAudioItem != null && orderedAudioItem.isDownloadable()
                            && !orderedAudioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent queueIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            queueIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", orderedAudioItem.uri);
                            queueIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);

                            startService(queueIntent);
                        } else {
                            cacheService.downloadFile(orderedAudioItem.uri);
                        }
                    }
                }

                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelAudioItem = playlist.getItem(playlistPosition);

                    if (cancelAudioItem != null) {
                        cacheService.cancelDownload(cancelAudioItem.uri);
                    }
                }

                break;
            case 14:
            case 15:
                playTrack(playlistPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Pause, and stop in group 17, act only when this item is the current track of the
            // playlist the service is playing.
            case 16:
                if ((playbackService != null) &&
                        (playlist != null) &&
                        playlist.isSame(playbackService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistPosition)) {
                    playbackService.playerType = 1;
                    playbackService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(playbackService.getPauseAction(), null, this,
                            playbackService.getClass());

                    startService(pauseIntent);
                }

                break;
            case 17:
                if ((playbackService != null) &&
                        (playlist != null) &&
                        playlist.isSame(playbackService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistPosition)) {
                    playbackService.playerType = 1;
                    playbackService.setAutoPlay(false);

                    Intent stopIntent = new Intent(playbackService.getStopAction(), null, this,
                            playbackService.getClass());

                    startService(stopIntent);
                }

                break;
            // Reset. For the current playing item the player is reset and, if the cache is bound,
            // the cached size is set to 0; for any other item only the cached size is reset, which
            // needs the bound cache. The list is redrawn only when something changed.
            case 18:
                if (playbackService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSame(playbackService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(false);
                        playbackService.reset();

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(playlistPosition), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(playlistPosition), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // Deletes the item's cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem deleteAudioItem = playlist.getItem(playlistPosition);

                    if (deleteAudioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", deleteAudioItem.uri);

                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(deleteAudioItem.uri);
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
     * Builds share text from an item, wrapped in the listening_to format. Example: title "Song",
     * artist "Ann", no album, year "1999" gives "Song (Ann, 1999)"; album "Hits" and year "1999"
     * with no artist gives "Song (Hits, 1999)". Without a title the URI alone is used, and a null
     * item gives empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String line = title + " (";

                    if (hasArtist) {
                        line = line + artist;

                        if (hasAlbum) {
                            line = line + ", " + album;
                        }

                        if (hasYear) {
                            line = line + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            line = line + year;
                        }
                    } else {
                        line = line + album;

                        if (hasYear) {
                            line = line + ", " + year;
                        }
                    }

                    title = line + ")";
                }

                // A web link gets a space and its URI after the title.
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu. The share item is kept as an always-shown action only when
        // showShareAction is set, and the refresh item only while refreshPending is true.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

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

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Progress requested before the item existed is shown now that it does.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items, and mode items chosen while there is no playlist, go to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the scroll position before the playlist is rebuilt.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.share:
                // Share text comes from the service while it is active, unless its text equals the
                // no_track string, and a web link adds its URI. Otherwise the current playlist
                // item is used, and when all of these give nothing, the app name.
                String playingText = "";

                if (playbackService != null && playbackService.isActive()) {
                    String nowPlaying = playbackService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentAudioItem = playbackService.getCurrentItem();

                    if (currentAudioItem != null && currentAudioItem.isWebLink()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }

                        playingText = playingText + currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);

                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(sequentialMode, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOnMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleOnMode, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.stop:
                // Sends the stop action to the service.
                if (playbackService != null) {
                    Intent stopIntent = new Intent(playbackService.getStopAction(), null, this,
                            playbackService.getClass());

                    startService(stopIntent);
                }

                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Handles the player buttons. Prev and next move the playlist's own cursor when the
        // service is not playing this playlist, and otherwise send rewind or skip to the service.
        if (view != null) {
            int viewId = view.getId();

            switch (viewId) {
                case R.id.play:
                    if (playbackService != null) {
                        // Hands our playlist to the service and plays its current index, or index
                        // 0 when there is no playlist.
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 1;

                        Intent playIntent = new Intent(playbackService.getPlayAction(), null, this,
                                playbackService.getClass());

                        int songIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", songIndex);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (playbackService != null) {
                        Intent pauseIntent = new Intent(playbackService.getPauseAction(), null, this,
                                playbackService.getClass());

                        startService(pauseIntent);
                    }

                    break;
                case R.id.stop:
                    if (playbackService != null) {
                        Intent stopIntent = new Intent(playbackService.getStopAction(), null, this,
                                playbackService.getClass());

                        startService(stopIntent);
                    }

                    break;
                case R.id.prev:
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        break;
                    }

                    // Reached only when isPlayingThisPlaylist is true, which requires
                    // playbackService to be non-null.
                    Intent backIntent = new Intent(playbackService.getRewindAction(), null, this,
                            playbackService.getClass());

                    startService(backIntent);

                    break;
                case R.id.next:
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        break;
                    }

                    Intent skipIntent = new Intent(playbackService.getSkipAction(), null, this,
                            playbackService.getClass());

                    startService(skipIntent);

                    break;
                case R.id.indicator_shuffle:
                    // Toggles shuffle between SEQUENTIAL and SHUFFLE, stores it and toasts the new
                    // state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    String toastMessage;

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastMessage = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastMessage = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, toastMessage);

                    break;
                case R.id.indicator_repeat:
                    // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example
                    // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastMessage = getString(R.string.repeating_current_song);

                            setRepeatMode(repeatMode, toastMessage);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastMessage = getString(R.string.repeating_all_songs);

                            setRepeatMode(repeatMode, toastMessage);

                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toastMessage = getString(R.string.repeat_is_off);

                            setRepeatMode(repeatMode, toastMessage);

                            break;
                        default:
                            return;
                    }

                    break;
                default:

                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Builds the managed dialogs: 2 is the track info dialog and 3 the indeterminate progress
        // shown while info is fetched. Both are filled in onPrepareDialog.
        switch (id) {
            case 2:
                // A new view is inflated for each created dialog and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so it is built anew next time; the listener does nothing when no task is
                // recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Rows are filled only while showingTrackInfo is true. Artist, album, year, stream
            // status and description each show heading, divider and text when the value is
            // non-empty and hide all three otherwise; a missing title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the fetch that matches the item. A live stream uses StreamInfoTask, unless its
            // address failed before, in which case empty info shows at once. An asset uses
            // AssetInfoTask on a descriptor from the APK assets. Anything else uses
            // RemoteInfoTask on the URI.
            AudioItem trackItem = pendingTrackItem;

            // A pending item means the dialog was opened to fetch; without one an error toast is
            // posted instead.
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // For a live stream whose address has not failed before, StreamInfoTask
                    // fetches and StreamInfoLoadCallback reports back.
                    if (shouldFetchStreamInfo(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoLoadCallback callback = new StreamInfoLoadCallback(this, trackItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTrackTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    // A stream address that failed last time gets empty info at once.
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                TrackInfoResultHandler resultHandler = new TrackInfoResultHandler(this, trackItem);

                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                    pendingTrackTask = assetTask;

                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path: the playlist folder and the file joined with a slash when
                        // the folder is set and not empty, so folder "sounds" and file "a.mp3"
                        // give "sounds/a.mp3"; otherwise the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the pending fetch and shows the
                        // fallback info with title and description only.
                        e.printStackTrace();
                        pendingTrackTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new ShowFallbackTrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }

                // Any item that is neither a live stream nor an asset is fetched by URI.
                RemoteInfoTask fileTask = new RemoteInfoTask(resultHandler);
                pendingTrackTask = fileTask;
                fileTask.execute(new String[]{trackItem.uri});
                return;
            }

            if (mainHandler != null) {
                mainHandler.post(new ShowTrackInfoErrorRunnable(this));
            }
        }
    }

    private void showRefreshProgress() {
        // If the refresh item exists its action view is expanded and the flag cleared; if not,
        // refreshInProgress records the request for onCreateOptionsMenu.
        boolean actionAvailable = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            actionAvailable = false;
        }

        refreshInProgress = actionAvailable;
    }

    private void hideRefreshProgress() {
        // Collapses the refresh action view if present and clears any pending request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so true
        // is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void savePlaylist() {
        // Hands the current playlist, possibly null, to the manager and asks it to save it to the
        // playlist file.
        Intent intent = new Intent("com.evretec.ringtones.Audio266262.PlaylistManager.action.SAVE", null,
                this, Audio266262_PlaylistManager.class);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266262_playlist.json");

        // Set the static reference to the playlist shown by the activity (which may be null)
        Audio266262_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored preference first; the fallbacks to playlist, service and then OFF apply only when
        // no preferences object is returned, since loadRepeatMode already turns a missing key into
        // OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playbackService != null) {
                repeatMode = playbackService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference, then playlist, service and SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playbackService != null) {
                shuffleMode = playbackService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the repeat mode of the playlist and saves that state to SharedPreferences
     *
     * @param repeatMode   (RepeatMode) a RepeatMode enum value.
     * @param toastMessage (String) a status message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode reaches the service, the shown playlist and the stored preference, so later
        // getRepeatMode calls and newly loaded playlists pick it up. commit writes synchronously.
        if (playbackService != null) {
            playbackService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Same steps as setRepeatMode, storing the shuffle mode under "SHUFFLE_MODE".
        if (playbackService != null) {
            playbackService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        // A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw IllegalArgumentException.
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        return sharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("SHUFFLE_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Shows a dialog containing a customized message for one of the required permissions.
     *
     * @param newMessage      (String) the custom message
     * @param handleUserReply (DialogInterface.OnClickListener) callback that handles the user reply
     * @param onClickListener (DialogInterface.OnCancelListener) callback that handles a back press
     */
    private void showPermissionDialog(
            String newMessage,
            DialogInterface.OnClickListener handleUserReply,
            DialogInterface.OnCancelListener onClickListener) {

        // OK and Cancel share one listener, which tells them apart by the button value it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(newMessage).setPositiveButton(android.R.string.ok, handleUserReply).setNegativeButton(android.R.string.cancel, handleUserReply)
                .setOnCancelListener(onClickListener).create().show();
    }

    /**
     * First step where writing system settings is not allowed: records action and position,
     * explains why, and on OK opens the system write-settings screen for this package with request
     * code 50, which onActivityResult continues. Cancel, back or any other button drops the
     * pending action.
     */
    private void requestSettingsPermissionAndSet(final int requestCode, final int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingRequestGroup = playlistIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                }
        );
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. When granted, the sound is set at once.
     * Otherwise the permission is requested with the action code 1 to 3 as request code, after a
     * rationale dialog if the system asks for one, and onRequestPermissionsResult finishes using
     * the position kept in pendingRequestGroup.
     */
    private void requestRingtonePermissionAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestGroup = position;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldProvideRationale) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestGroup = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };

                                        // The request code is read from pendingRequestCode when OK
                                        // is pressed, which still holds this call's action unless
                                        // another flow changed it meanwhile.
                                        ActivityCompat.requestPermissions(Audio266262.this,
                                                permissions,
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestGroup = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            // Returns before the reset below so the pending action survives until the permission
            // result arrives.
            return;
        }

        switch (requestCode) {
            case 1:
                // Set the selected item as the ringtone
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:
                // Set the selected item as the notification sound
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:
                // Set the selected item as the alarm sound
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clears the pending action once it has run.
        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Request codes 1 to 3 are the action codes. An empty grantResults, as for an interrupted
        // request, counts as denied. The pending action is cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is set and plays the same playlist as the one shown.
        boolean isPlayingThisPlaylist = false;

        if (playbackService != null) {
            if (playlist != null) {
                isPlayingThisPlaylist = playlist.
                        isSame(playbackService.getPlaylist());
            }
        }

        return isPlayingThisPlaylist;
    }

    private void setTitleText(String message) {
        // Stores the text before the view lookup, so it is saved even when the view is not found.
        this.statusText = message;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(message);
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
     * Hands a newly loaded playlist to the playback service, keeping the current track selected.
     *
     * @param newPlaylist (Playlist)
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // A service playing a different playlist keeps it. If the contents differ, the old index
        // is kept only when the new list shows the playing item there. Otherwise the
        // item is searched in the new list with indexOf, then by URI; -1 if it is not found. An
        // index is applied only when valid for the new playlist, and the service's playback state
        // is copied over.
        if (playbackService != null && newPlaylist != null) {
            Playlist currentPlaylist = playbackService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();

                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    int newCurrentIndex = currentPlaylist.getCurrentIndex();

                    // Example: the service plays item X at index 2, and the new list has another
                    // item at 2 and X at 5. areSame fails, indexOf finds 5, and 5 becomes the
                    // current index.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newCurrentIndex),
                            playbackService.getCurrentItem())) {
                        AudioItem oldCurrentItem = playbackService.getCurrentItem();

                        if (oldCurrentItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(oldCurrentItem);

                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOfUri(oldCurrentItem.uri);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }

                // Copies the service's playback state whenever the service had a playlist.
                newPlaylist.playbackState = playbackService.getPlaybackState();
            }

            // The new playlist is handed over even when the service had none.
            playbackService.setPlaylist(newPlaylist);
            playbackService.playerType = 1;
        }
    }

    private void playTrack(int index) {
        // Moves the playlist to the index and, when the adapter has an item there and a service
        // reference exists, sends the play action for it. With no service reference only the index
        // changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.playerType = 1;
            playbackService.setAutoPlay(false);

            Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(intent);

            // Makes setTitleText look the view up again.
            titleView = null;

            // playbackService can outlive the binding after onStop, so the service is bound again
            // with the same play intent.
            if (!playbackBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void refreshList() {
        // Creates the adapter on the first call and otherwise hands it the current playlist,
        // restores the saved scroll position, then starts the auto-play or first track if one is
        // due.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio266262));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && playbackService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSame(playbackService.getPlaylist());

                // Precedence is isStopped() || (isPaused() && !samePlaylist): a stopped service
                // leads to playTrack, a paused one only when it paused another playlist. Example:
                // paused on this same playlist, nothing restarts.
                if (playbackService.isStopped() || playbackService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }

                // The auto-play index is used up even when the track was not started.
                autoPlayTrackIndex = -1;
            } else {
                if (!needsRefresh) {
                    return;
                }

                boolean samePlaylist = playlist.isSame(playbackService.getPlaylist());

                if (playbackService.isStopped() || playbackService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            // Reached only after an auto-play attempt or a due refresh.
            needsRefresh = false;
        }
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without a TelephonyManager the device counts as phone capable; otherwise any phone type
        // except NONE does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int playlistIndex, int ringtoneType) {
        // Checks for mounted external storage, a playlist, a valid index, an item that is not a
        // live stream and, for ringtones only, a phone-capable device. It then hands item, folder
        // and type to SetRingtoneService; each failed check shows its own toast instead.
        boolean externalStorageMounted = isExternalStorageMounted();

        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem currentSong = null;

                if (playlist.isValidIndex(playlistIndex)) {
                    currentSong = playlist.getItem(playlistIndex);
                }

                if (currentSong != null) {
                    if (currentSong.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", currentSong);
                        ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeName;

        // Names the sound type for messages; any value besides the three RingtoneManager types
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;

                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(typeName);
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());

        return isExternalStorageMounted;
    }

    // Fills the track info fields for a live stream
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;

        // TrackInfo2.empty() is compared by reference, so only that exact instance counts as no
        // data.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // Example: item "Radio" with song title "Tune" gives "Radio", two line separators,
            // then "Tune"; an empty song title leaves "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;

            // Five lines: online when status is non-zero and offline otherwise, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Stream info has no artist, album or year, so those rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the pending fetch at once, then on the main thread closes the progress dialog,
        // fills the fields, resets the scroll and opens dialog 2.
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    // False for the address whose stream info could not be read last time
    private boolean shouldFetchStreamInfo(String url) {
        // A null address is also refused, so such a stream shows empty info.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise
        // whether the file at the service's path exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition in this activity's own preferences, row 0
        // when none is saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int firstVisible = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into the shown playlist. LOADED and EXPANDED both install
     * the manager's playlist with the current modes; LOADED also saves it and EXPANDED also hides
     * the progress. NOT_LOADED starts an expansion, SAVED is ignored, and ERROR hides the progress
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean reapply = false;

            if (loaded) {
                // Decided before the playlist is replaced, because it compares the service's
                // playlist with the old one; it is also true when the service has none.
                if (playbackService != null
                        && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSame(playlist))) {
                    reapply = true;
                }

                // Modes are read before the playlist is replaced and then copied onto the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266262_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // When the service had no playlist or played the old one, it is given the new
                    // instance even if applyPlaylist left its own in place.
                    if (reapply) {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 1;
                    }
                }
                return;
            }

            if ("com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (playbackService != null
                        && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSame(playlist))) {
                    reapply = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio266262_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();

                    if (reapply) {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 1;
                    }
                }

                hideRefreshProgress();
                return;
            }

            if (!"com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evretec.ringtones.Audio266262.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
     * redraws the list, POSITION_CHANGED moves the seek bar and time text, and ERROR shows its
     * message as the title, which also stores it for recreation.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if (!"com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services from a background thread.
         */
        Audio266262 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.playbackService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSame(activity.playbackService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.playbackService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // isCancelled is checked before each item, so cancelling from onStop ends the
                    // loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.playbackService.isPlaying()) {
                                    if (activity.playbackService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state.
                                    if (!activity.playbackService.isPaused()) {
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
                    // Without a playback service only the pinning rules run.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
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

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws the list only when the background pass reported
            // a change.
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
