/*
 * Shows a list of audio tracks and plays them through a bound audio service, and lets the user set
 * a track as ringtone, notification sound or alarm sound once the storage and system-settings
 * permissions are granted. The playlist is either built at once from four resource arrays or, when
 * it is expandable, loaded or expanded by Audio266226_PlaylistManager; the result comes back as a
 * local broadcast. PlaylistManagerReceiver swaps the `playlist` field and passes it on to the
 * service. The methods share several pieces of mutable state: `playlist`, `audioService`, the
 * pendingType/pendingPosition pair for permission round trips, and the trackInfo* fields that feed
 * the track info dialog across recreation. onStart binds the service and registers the receivers.
 * onStop saves state, unbinds and unregisters. onPause and onUserLeaveHint stop playback unless a
 * rotation or retained instance is detected.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the row click and context-menu listener for its own PlaylistAdapter, which
 * refreshAdapter creates with `this` in both roles. It also handles clicks on the player buttons
 * (play, pause, stop, prev, next, shuffle and repeat indicators) in onClick.
 */
public class Audio266226 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Dialog Ids
    protected static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * TRACK_INFO_PROGRESS starts the metadata request inside onPrepareDialog. TRACK_INFO_DIALOG
     * then shows whatever the trackInfo* fields hold.
     */
    protected static final int TRACK_INFO_PROGRESS = 3;

    // Dialog content
    AudioItem pendingItem;
    /**
     * The running info task. The progress dialog's cancel listener cancels it with interruption,
     * and so does onDestroy. Each result path sets it back to null, so a non-null value means a
     * request is still in flight.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the message from the last stream error with code -3 or -1. isNewErrorHtml compares an
     * item's uri against it, and on a match the stream request is skipped and an empty info dialog
     * is shown. It is saved under "LastBad7Html" so the choice survives recreation.
     */
    volatile String lastErrorHtml;

    // Track info dialog content
    boolean showingTrackInfo;
    /**
     * Inflated fresh in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState
     * for the scroll position of the dialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings are written by the task callbacks and by setStreamTrackInfo. Each one
     * is saved into and restored from the instance bundle. A null or empty value hides that row's
     * heading, separator and text in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. onSaveInstanceState takes it from the live view,
     * and onPrepareDialog posts it back. New info always resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * -1 marks "not yet resolved". onCreate replaces it once with the theme color, which is then
     * passed to ThemeHelper.getAppName for the fallback share text.
     */
    int defaultColor = -1;

    /**
     * Last text shown in the track title view. It is saved under "StatusText" and shown again in
     * onCreate after recreation.
     */
    private String statusText;

    // Request codes
    private static final int REQUEST_SETTINGS_ON_ACTIVITY_RESULT = 50;

    // Context menu item ids
    static final int MENU_ORDER_RINGTONE = 1;
    static final int MENU_ORDER_NOTIFICATION_SOUND = 2;
    static final int MENU_ORDER_ALARM_SOUND = 3;

    static final int MENU_ORDER_SHARE = 4;

    // Other media operations
    static final int MENU_ORDER_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_ORDER_DOWNLOAD = 12;
    static final int MENU_ORDER_CANCEL_DOWNLOAD = 13;

    static final int MENU_ORDER_PLAY = 14;
    static final int MENU_ORDER_PLAY_SELECTED = 15;

    // Editing
    static final int MENU_ORDER_PAUSE = 16;
    static final int MENU_ORDER_STOP = 17;
    static final int MENU_ORDER_REINIT = 18;
    static final int MENU_ORDER_DELETE_CACHED_FILE = 19;

    static final int MENU_ORDER_TRACK_INFO = 6;

    private static boolean soundboardEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private Playlist playlist;
    private AudioService audioService;
    private int pendingType = -1;    // Menu group of the pending operation, also used as permission request code.
    private int pendingPosition = -1;    // Track index of pending operation.
    private PlaylistLoader playlistLoader;
    /**
     * Replaced in onStart by the value from PodcastPreferences, so this initial STREAM only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int startFlags = -536870913;
    private int endFlags = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set before each
     * bindService call, so onStart does not bind a second time while a connection is pending.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private Audio266226.AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private Audio266226.CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    private Audio266226.SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause. While it is
     * true, onDestroy and onUserLeaveHint do not send the stop action to the service.
     */
    private boolean retainingInstance;

    /**
     * These flags gate which context-menu entries onCreateItemContextMenu adds.
     * onContextItemSelected checks them again before acting, so a disabled entry does nothing even
     * if its group id arrives.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu entirely.
     */
    private boolean showShareAction = false;

    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshSpinning records that
     * the progress action view should be expanded as soon as refreshItem exists. Both are saved in
     * the instance bundle, but refreshItem is not.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private boolean playlistExpandable; // JSON playlist needs expanding after loading.
    /**
     * Null until onCreateOptionsMenu runs, and also null when needRefreshAction is false.
     * showRefreshAction and hideRefreshAction must tolerate that.
     */
    private MenuItem refreshItem;

    // Initial window position.
    private boolean startAtFirstTrack;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on first creation; -1 means
     * none. It is consumed at most once, either in onServiceConnected or in refreshAdapter, each
     * of which resets it to -1. For example, extra 3 leads to playTrack(3) and then -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate. onPause compares against it so that playback keeps
     * running only when the device has been rotated.
     */
    private int rotationAtStart = -1;

    /**
     * Last toolbar color reported by onToolbarSwatchReady; -1 reports are ignored.
     */
    private int toolbarColor;

    /**
     * Flipped after every blink tick, so successive ticks alternate VISIBLE and INVISIBLE on the
     * current time view.
     */
    private boolean titleVisible = false;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. The info
     * callbacks use it to run dialog changes after onPrepareDialog returns.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a serviceRef whose get() yields the service instance. Its result
            // is cast straight to AudioService and stored for direct calls.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // matches ours, the activity adopts the service's instance, so both share one current
            // index and state. If the service has none, or an empty one, ours is pushed to it. If
            // the service has a non-empty playlist that does not match, neither side changes.
            if ((playlist != null) && (audioService != null)) {
                // Make sure service is playing selected playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();

                // A requested track from the intent takes precedence over the first-track start.
                // Both markers are cleared, so a later reconnect will not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtFirstTrack = false;
                    return;
                }
                if (startAtFirstTrack) {
                    playTrack(0);
                    startAtFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service. cacheBound turns true here and false on
            // disconnect.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first; the activity-specific cache file name is
            // then passed to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio266226_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader reference is dropped together with the cache binding.
            playlistLoader = null;
            isAutoPlayEnabled();
        }
    };

    // Toggles the visibility of the current time view on each tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the current time view has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the service position once. It reschedules itself every 1000 ms only
            // while the service reports playing, so the loop ends by itself after a pause or stop.
            // If the seek bar is gone, it calls updatePlayerControls instead and does not
            // reschedule.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still written to the bar, but the time label shows
                    // "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio266226.this.progressUpdater, 1000L);
                    }
                    return;
                }
                updatePlayerControls();
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" and appends the uri for web links. When there is no
     * title it uses the uri alone. The text is then passed through the listening_to format. A null
     * item, or one with neither title nor uri, formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                // Build text from track metadata.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The detail group is added only when at least one of artist, album or year is
                // present. The opening "(" is added here and the matching ")" is added with the
                // title below. Examples: artist "A" and year "1999" give "Song (A, 1999)"; only
                // album "X" gives "Song (X)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = "";
                    details = details + "(";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum ) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else {
                        details = details + year;
                    }
                    title = title + " " + details + ")";
                }

                // Web links append their uri after a space, for example "Song (A) http-uri". This
                // runs only on the titled branch.
                if (item.isWebLink()) {
                    // Add link
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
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
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266226_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so all instances of this activity share it. It decides
        // reachability of the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must be set here, before onStart, because onStart registers
        // receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266226_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only on the first creation of this instance, because -1 is the unresolved
        // marker.
        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending; // True if the track info dialog is shown or being prepared
        if (savedInstanceState != null) {
            // Restore track info dialog
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Restoring the last error lets a recreated activity keep skipping a stream that
            // already failed.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means the progress dialog was up when the state was saved.
            // trackInfoPending then makes the playlist load below pass a max age of 0 rather than
            // one day.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status text again at once. setTrackTitle also stores it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore toolbar progress, if needed.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Extras are read only on first creation. After a rotation, autoPlayTrack stays -1, so the
        // requested track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startAtFirstTrack = false;

        // When the playlist manager is idle, an expandable playlist is loaded through the service.
        // The max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally and 0 while a track info
        // dialog is shown or pending. A non-expandable playlist is instead built here from the
        // four resource arrays and shown at once.
        if (!Audio266226_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266226_track_types,
                    R.array.Audio266226_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The expander is keyed "Audio266226/playlist_26", marked MANUAL, and given the
                // stored shuffle and repeat modes. The class name serves as playlist id, which
                // other code compares through matches().
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio266226/playlist_26";
                expander = expander.addTracks(this,
                        R.array.Audio266226_track_files,
                        R.array.Audio266226_track_titles,
                        R.array.Audio266226_track_descriptions,
                        R.array.Audio266226_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy with this playlist. On a fresh start the expandable flag
            // is computed here, because no bundle supplied it. The spinner is shown only while an
            // expansion runs.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266226_track_types,
                        R.array.Audio266226_track_files);
            }
            if (Audio266226_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is the baseline that onPause uses to tell a rotation apart from
        // leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationAtStart = display.getRotation();
        }
    } // End onCreate()

    private void setTrackTitle(String status_text) {
        // The view lookup is cached. playTrack and onStop null titleView so the next call finds
        // the view again.
        statusText = status_text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status_text);
        }
    }

    private void setCurrentTime(String time) {
        // Lazily looks up the current time view. Nothing is shown if the layout lacks
        // R.id.time_current.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String formatTime(int position) {
        // Formatting of the millisecond position is left entirely to TimeFormatter.
        return TimeFormatter.format(position);
    }

    private static boolean updatePlayerControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static boolean updateTrackList() {
        return false;
    }

    private boolean fileExists(String path) {
        // Returns false when the cache service is unbound, or when the path is null or empty.
        // Otherwise it resolves the cache file name to a full path through the service and checks
        // the disk. CacheSyncTask calls it from its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state equals MEDIA_MOUNTED; read-only or removed
        // storage returns false.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Expects RingtoneManager types, not menu groups. TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2
     * and TYPE_ALARM is 4, while MENU_ORDER_ALARM_SOUND is 3, so passing the menu group for alarms
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String type_name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                type_name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                type_name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                type_name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return type_name;
    }

    /*
     * Set item in playlist as ringtone, notification sound or alarm sound,
     * according to the menu group in 'type'.
     */
    private void setAsTypeWithPermission(final int type, final int itemIndex) {
        // The pair is recorded before any dialog or request, because the permission result only
        // returns the request code. The menu group (1, 2 or 3) doubles as that code, and
        // onRequestPermissionsResult reads pendingPosition to find the track.
        pendingType = type;
        pendingPosition = itemIndex;
        // When storage write permission is already granted, the item is handed to setSelectedAs
        // immediately and the pending pair is cleared. Otherwise the operation continues
        // asynchronously.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean rationaleDisplayed = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // If a rationale should be shown, the user sees it first. OK issues the request, and
            // Cancel, back or any other button clears the pending pair so a later result cannot
            // act on a stale index.
            if (rationaleDisplayed) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onItemSelectedListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingType at click time, which
                                // equals `type` unless another operation replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio266226.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                return;
                            }

                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionRationale(message, onItemSelectedListener, onCancelListener);

            } else {
                // Without a rationale the request goes out directly. The answer arrives in
                // onRequestPermissionsResult with `type` as its code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission grant has been approved previously and not revoked.
            switch (type) {
                // Maps each menu group to the matching RingtoneManager type. An unknown group
                // matches no case, so nothing is set, but the pending pair is still cleared below.
                case MENU_ORDER_RINGTONE: {
                    setSelectedAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_ORDER_NOTIFICATION_SOUND: {
                    setSelectedAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_ORDER_ALARM_SOUND: {
                    setSelectedAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The operation finished synchronously here, so nothing remains pending.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private boolean canWriteSystemSettings() {
        // From Android M (API 23) onward, writing system settings needs the user's explicit grant,
        // checked with Settings.System.canWrite; below M this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsAndSet(final int type, final int itemIndex) {
        // Records the pending pair and shows a rationale. OK opens the system
        // MANAGE_WRITE_SETTINGS screen for this package with request code 50. The flow resumes in
        // onActivityResult and then onRequestSettingsResult, which re-enters
        // setAsTypeWithPermission for the storage step.
        pendingType = type;
        pendingPosition = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, REQUEST_SETTINGS_ON_ACTIVITY_RESULT);
                        return;
                    }

                    default: {
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionRationale(message, onClickListener, onCancelListener);
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener ) {
        // Both buttons share one click listener, which tells them apart by `which`
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back goes to the cancel listener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void onRequestSettingsResult(int resultCode) {
        // resultCode is not consulted; the outcome rests on checking canWrite again. When the
        // grant is present and both pending values are set, the flow continues into the
        // storage-permission step. Otherwise the pending pair is dropped.
        if (canWriteSystemSettings()) {
            if ((pendingType != -1) && (pendingPosition != -1)) {
                setAsTypeWithPermission(pendingType, pendingPosition);
            }
        } else {
            // Permission denied or canceled by user
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    // Service activity handlers

    private void playTrack(int index) {
        // The playlist's current index moves even when nothing can play. Playback itself needs
        // both an adapter item at that index and a connected service. The playlist is then handed
        // to the service with autoplay off, and a play intent carrying TRACK_INDEX is started.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next setTrackTitle to look the view up again.
            titleView = null;
            // Binds with the same play intent when not yet bound. serviceBinding is set so that
            // onStart does not start a second bind.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is connected, a playlist exists, and the service's playlist
        // matches it. The prev, next and broadcast paths use it to decide whether to act on the
        // service or only locally.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // Sets an item in playlist as ringtone, notification sound or alarm sound,
    // according to 'type': RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM

    private void setSelectedAs(int itemIndex, int type) {
        // The checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and telephony available when the type is ringtone. Each failure shows a long
        // toast and stops. On success the item, the playlist's asset folder and the
        // RingtoneManager type go to SetRingtoneService, which reports back through broadcasts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs phone capability; notification and alarm sounds
                    // may be set on devices without telephony.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder); // Name of directory containing audio asset.
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    } // end setSelectedAs(int itemIndex, int type)

    private static String getEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // Only request code 50, the write-settings screen, is handled here. super still receives
        // every result, including that one.
        if (requestCode == REQUEST_SETTINGS_ON_ACTIVITY_RESULT) {
            // Modify system write permissions (minimum SDK is Android M)
            onRequestSettingsResult(resultCode);
        }

        // Allow superclass to process intent as well.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Reads the preference file that setRepeatMode writes. A missing key yields OFF. A stored
        // name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
        SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Same file and rules as loadRepeatMode. An unknown stored name throws from valueOf.
        SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, so "listIndex" does not collide with
        // other activities. A missing value scrolls to item 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex  = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void refreshAdapter() {
        // Does nothing before onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both listeners and the row
        // layout. Later calls only swap the playlist into the existing adapter, so scroll state
        // and listeners stay the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266226));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position after every adapter change, using the index last written by
        // saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.matches(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on a
                // playlist that does not match ours. The requested track is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                // Do auto play only once per session..
                autoPlayTrack = -1;
            } else {
                // Without a first-track request, the method returns here. In that case
                // startAtFirstTrack is left untouched.
                if (!startAtFirstTrack) {
                    return;
                }
                boolean match = playlist.matches(audioService.getPlaylist());
                // The first track starts when the service reports streaming, or when it is paused
                // on a different playlist.
                if (audioService.isStreaming() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            }
            startAtFirstTrack = false;
        }
    }

    // Returns preferred repeat mode (set recently by user), or playlist repeat mode

    private Playlist.RepeatMode getRepeatMode() {
        // A stored preference wins. The fallbacks (playlist, then service, then OFF) apply only
        // when loadRepeatMode returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Returns preferred shuffle mode (set recently by user), or playlist shuffle mode

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored preference wins. The fallbacks (playlist, then service, then SEQUENTIAL) apply
        // only when loadShuffleMode returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        // The playlist is published through the manager's static setter before the SAVE intent
        // starts, so the service reads the current instance. It writes to
        // "Audio266226_playlist.json", the same file that load and expand use.
        Intent intent = new Intent("com.evretec.ringtones.Audio266226.PlaylistManager.action.SAVE", null, this,
                Audio266226_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266226_playlist.json");
        Audio266226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case TRACK_INFO_DIALOG: {
                // A new view is inflated each time the dialog is created. trackInfoView always
                // points at the live dialog's content, which onPrepareDialog and
                // onSaveInstanceState rely on.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // OK and cancel both clear showingTrackInfo. A closed dialog is
                                // then neither refilled nor saved as showing.
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }

            case TRACK_INFO_PROGRESS: {
                // An indeterminate spinner shown while metadata is fetched.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the task and forgets the item. removeDialog
                        // discards the dialog, so the next showDialog(TRACK_INFO_PROGRESS) creates
                        // it again and runs onPrepareDialog, which starts a new request.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default: {
                dialog = super.onCreateDialog(id);
                return dialog;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, including the automatic re-show after recreation. The
        // fetch in the progress case is therefore restarted from the restored pendingItem.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG: {
                // The fields are written only while showingTrackInfo is true. Each of the artist,
                // album, year, shoutcast and description rows shows its heading, separator and
                // text when the value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;

                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // A null or empty title shows the track_has_no_title string rather than a
                        // blank line.
                        CharSequence info = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        view.setText((info));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText((trackInfoShoutcast));
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    // The description row is last. If it is empty, or its text view is missing,
                    // the method returns before the scroll restore, so the saved offset is applied
                    // only when a description is shown.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText((trackInfoDescription));
                            view.setVisibility(View.VISIBLE);
                        } else {
                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        return;
                    }

                    ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted, so it runs after the dialog has laid out its content.
                    // trackInfoScrollY is read when the runnable runs, not when it is posted.
                    if (scroll != null) {
                        // Restore the saved scroll position.
                        final ScrollView scrollView = scroll;
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            }

            case TRACK_INFO_PROGRESS: {
                // The fetch starts here, when the progress dialog is prepared. Live streams use
                // StreamInfoTask, asset items use AssetInfoTask on an opened asset descriptor, and
                // other items use RemoteInfoTask on the uri. A null pendingItem removes the dialog
                // and shows a toast instead.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals the last recorded error skips the request and
                        // goes straight to an empty info dialog.
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 info) {
                                    // showTrackInfoDialog clears the pending state and posts the
                                    // dialog swap to the handler.
                                    showTrackInfoDialog(item, info);
                                }

                                @Override
                                public void onError(String errorMessage, int errorCode) {
                                    // Only error codes -3 and -1 are remembered for skipping later
                                    // requests; other codes leave lastErrorHtml as it was.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastErrorHtml = errorMessage;
                                    }
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Skip GET request, since failure is likely.
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Shared by the asset and remote paths. A null info blanks artist, album
                        // and year. Shoutcast is always blank for these items, and the title and
                        // description come from the playlist item. The callback removes the
                        // spinner, clears the pending state and shows the info dialog.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(TRACK_INFO_PROGRESS);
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
                                pendingTask = null;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };
                        // The asset path is folder plus "/" plus uri when the playlist has a
                        // non-empty folder, and the bare uri otherwise. For example, folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try {
                                String uri = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                String filePath = path != null && !"".equals(path) ? path + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted so the progress dialog is removed and the info dialog
                                    // shown after onPrepareDialog returns, not inside it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS);
                                            pendingItem = null;
                                            pendingTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Request metadata for item hosted on remote server
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted for the same reason as above; the progress dialog is removed
                        // before the failure toast appears.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS);
                                Toast.makeText(Audio266226.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Set up share options
        if (showShareAction) {
            // The share item is kept and pinned to the toolbar only when showShareAction is set;
            // otherwise it is removed from the inflated menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Replace placeholder icon with requested icon.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here because the saved state cannot hold it. A spin requested
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a three-argument overload of the base class, passing the inflater and
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry matching the current repeat mode is checked,
        // so it follows changes made with the repeat indicator button.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // ONE_TRACK checks the single item and ALL_TRACKS the all item; OFF leaves the off
                // item checked.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position first, so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // item falls through to super. A null message means no toast.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";

                // Report service status
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getCurrentTitle();
                    if ((text != null) && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);

                    handled = true;
                }
                break;
            }

            // Stop is sent to the service only when connected, but the item counts as handled
            // either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        // Anything not handled above goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private void startPlaylistExpand() {
        // Publishes an empty playlist shell with key, source, modes and id, then passes the four
        // resource array ids so the manager can fill it. SAVE_AFTER_EXPANDING lets the manager
        // store the result itself. The expanded list returns as a PLAYLIST_EXPANDED broadcast, and
        // the spinner runs until then.
        Intent intent = new Intent("com.evretec.ringtones.Audio266226.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266226_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio266226/playlist_26";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio266226_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266226_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266226_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266226_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266226_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266226_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Takes the first fully visible row. When none is (NO_POSITION, -1), 0 is stored.
            // commit writes synchronously, so the value is in place before the activity goes
            // further.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
        // receiver turns into an expansion. A max age of 0 rules out reusing an existing file by
        // age.
        Intent intent = new Intent("com.evretec.ringtones.Audio266226.PlaylistManager.action.LOAD", null, this,
                Audio266226_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266226_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis); // Maximum age allowed to reuse an existing playlist.
        startService(intent);
    }

    private void showRefreshAction() {
        boolean pending;
        // Before the menu exists, the spin is only remembered; onCreateOptionsMenu applies it
        // later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Show progress once the menu item is available.
            pending = true;
        }
        refreshSpinning = pending;
    }

    private void hideRefreshAction() {
        // The flag is cleared even without a menu item, so a later menu build does not start
        // spinning.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and resumes from the playlist's
                // current index, or 0 without a playlist. Nothing happens while the service is
                // unbound.
                if (audioService != null) {
                    // Play current playlist, resuming from current song.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if( id == R.id.prev ) {
                // When the service is playing this playlist, prev and next go to the service as
                // rewind and skip actions. Otherwise only the local current index moves and the
                // list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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

            } else if( id == R.id.next ) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode new_mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(new_mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode new_mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(new_mode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the playlist, then stores it under "REPEAT_MODE",
        // which loadRepeatMode reads. A single toast instance is reused, so quick presses replace
        // its text instead of stacking toasts.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to the service and the playlist, stores it under "SHUFFLE_MODE", and
        // shows the optional message through the shared toast.
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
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

    private boolean isNewErrorHtml(String html) {
        // False for a null uri; true when the uri differs from the last recorded error.
        return html != null && !html.equals(lastErrorHtml);
    }

    private void setStreamTrackInfo(AudioItem item, TrackInfo2 stats) {
        String shoutcast;
        // stats is compared by reference with TrackInfo2.empty(). A non-empty song title is added
        // below the item title after a blank line. The shoutcast block lists status, current and
        // unique listeners, peak, max and bitrate, each on its own line using the system line
        // separator.
        if (stats != null && stats != TrackInfo2.empty()) {
            String line_separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + line_separator + line_separator + stats.getSongTitle()
                    : item.title;
            StringBuilder sb = new StringBuilder();
            sb.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(line_separator);
            sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
            sb.append(line_separator);
            sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
            sb.append(line_separator);
            sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
            sb.append(line_separator);
            sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream info has no artist, album or year, so those rows are blanked and hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 stats) {
        // The pending state is cleared immediately, on the thread the callback runs on. The dialog
        // swap itself is posted to the handler.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS);
                    setStreamTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private void updateServicePlaylist(Playlist newPlaylist) {
        // Only acts with a connected service and a new playlist. If the service's playlist matches
        // neither the old nor the new one, the method returns and leaves the service alone. If it
        // matches the old one, the new list is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist mediaPlaylist = audioService.getPlaylist();
            if (mediaPlaylist != null) {
                Playlist.prepare();

                if (!mediaPlaylist.matches((Object) playlist)) {
                    if (!mediaPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Preserve current playback position in the new playlist
                    int index = mediaPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new playlist before it replaces
                // the old one in the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // No menu is shown for a missing playlist or an invalid index.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each entry uses its operation as the group id and the track index as the item id;
        // onContextItemSelected decodes both. The ringtone entry appears only on devices with
        // telephony.
        if (showRingtoneMenu && hasPhoneService()) {
            menu.add(MENU_ORDER_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(MENU_ORDER_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(MENU_ORDER_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu) {
            menu.add(MENU_ORDER_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    } // end onCreateContextMenu

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored; any other index goes to playTrack, which checks it against
        // the adapter.
        if (index < 0) {
            return;
        }

        // Play or pause selected item.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index. An id of -1 cannot be a track, so it goes to super.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info (group 6) stores the item and shows the progress dialog, whose
        // onPrepareDialog starts the fetch.
        if (groupId == MENU_ORDER_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_ORDER_RINGTONE: {
                // Without the write-settings grant, the system-settings request runs first;
                // otherwise the flow goes straight to the storage-permission step.
                if (showRingtoneMenu) {
                    if (canWriteSystemSettings()) {
                        setAsTypeWithPermission(MENU_ORDER_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndSet(MENU_ORDER_RINGTONE, index);
                    }
                }
                break;
            }

            case MENU_ORDER_NOTIFICATION_SOUND: {
                if (showNotificationMenu) {
                    if (canWriteSystemSettings()) {
                        setAsTypeWithPermission(MENU_ORDER_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsAndSet(MENU_ORDER_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }

            case MENU_ORDER_ALARM_SOUND: {
                if (showAlarmMenu) {
                    if (canWriteSystemSettings()) {
                        setAsTypeWithPermission(MENU_ORDER_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsAndSet(MENU_ORDER_ALARM_SOUND, index);
                    }
                }
                break;
            }

            case MENU_ORDER_SHARE: {
                // Shares the same text that buildNowPlayingText gives for the chosen item, with
                // the app name as fallback.
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, defaultColor));
                            }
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

            case MENU_ORDER_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.
                        // PendingIntent equality ignores extras, so separate codes keep earlier
                        // download-and-play requests from being merged with this one. The play
                        // intent carries a load intent so the playlist can be read back from
                        // "Audio266226_playlist.json".
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266226_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio266226_PlaylistManager.createLoadIntent(this, "Audio266226_playlist.json");
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Uses the bound cache service when present. Otherwise it starts
                            // AudioCacheService with a DOWNLOAD intent that carries autoplay and
                            // the same play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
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

            case MENU_ORDER_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download, with no autoplay, either through a DOWNLOAD intent or
                        // through the bound service.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case MENU_ORDER_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case MENU_ORDER_PLAY:
            case MENU_ORDER_PLAY_SELECTED: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_ORDER_PAUSE: {
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case MENU_ORDER_STOP: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case MENU_ORDER_REINIT: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current row of the playing playlist, the service is reset and the
                    // cached size zeroed. For any other row, only the cached size is zeroed, which
                    // needs the cache service. The list is redrawn only if something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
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
            }

            case MENU_ORDER_DELETE_CACHED_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting a cached file uses the bound service or a DELETE intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Each handled group ends here; only unknown groups and id -1 reach super.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Playback stops on destroy unless the instance is being retained across a configuration
        // change. A running info task is cancelled so its callback cannot touch this activity.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved only while a fetch runs; its presence on restore marks the
        // progress dialog as pending.
        if (pendingItem != null) { // Save last pending item.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        // Saves scroll position of the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing. Otherwise no
        // key is written and the restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",  trackInfoDescription);

        // Don't save MenuItem refresh item; it must be set again in onCreateOptionsMenu()
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true; // Don't stop active audio streams on end.
        // Nothing extra is retained; the flag is the only effect.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups 1 to 3 set by setAsTypeWithPermission. The track comes
        // from pendingPosition, and the grant counts only when the first result is
        // PERMISSION_GRANTED. Other codes go to super.
        switch (requestCode) {
            case MENU_ORDER_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSelectedAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_ORDER_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSelectedAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_ORDER_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSelectedAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Indicate operation is completed.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. If the manager reports EXPANDED,
        // expansion runs again; if it reports SAVED, the file is reloaded with a one-day max age.
        // Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266226_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneService == null)
                || (phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service matched (or had no playlist) is decided before `playlist` is
            // replaced, because afterwards the field holds the new list. The stored modes override
            // those in the loaded list. The service and adapter are updated and the state saved,
            // and a matching service is then given the new list.
            if ("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatchesService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playlistMatchesService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load playlist and apply user settings
                Playlist newPlaylist = Audio266226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylistState();

                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateTrackList();
                    updatePlayerControls();
                    isAutoPlayEnabled();
                }

            } else if ("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so one is built by expansion.
                startPlaylistExpand();

            } else if ("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved here, because the expand
                // request asked the manager to save afterwards. The spinner stops here.
                boolean matches = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    matches = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load playlist and apply user settings
                Playlist newPlaylist = Audio266226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshAction();

            } else if ("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING stops the spinner.
                String statusExtra = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service is playing this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                // Any state change redraws every row so the play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label. Without a seek bar,
                // updatePlayerControls is called instead.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                } else {
                    updatePlayerControls();
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // Service error messages replace the track title text and are saved as statusText.
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    // Brings cache states of playlist items in line with stored files and the player state.
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and returns whether any cache entry changed. Pinned items
            // are unpinned when caching is off or the file is gone. Unpinned DOWNLOADED items
            // become pinned when the file exists, and NONE otherwise. The loop stops early once
            // the task is cancelled.
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.none(),
                    // and playingPlaylist stays false, so the current-item branch below never
                    // runs.
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.none();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && fileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && fileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items start downloading if
                                // downloadable and not a live stream. A PLAYING or STREAMING entry
                                // that is not the current track of this playlist is marked
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // entry is left unchanged.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the pinned and downloaded states are
                    // reconciled; no playback states are set.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && fileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            // onCancelled is empty, so a cancelled run updates nothing.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reloaded from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to SoundboardService with the START action and player type 1. The two flags stop a
        // second bind while one is bound or pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only when its field is
        // null. onStop unregisters and nulls it, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            // Create and register broadcast receiver.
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

        if (setRingtoneReceiver == null) {
            // Create and register broadcast receiver.
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create and register broadcast receiver.
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable playlist when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio266226_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // The background sync is cancelled so it stops touching the cache service after the
        // activity leaves the screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only if the connection completed, then clears both flags so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped and refetched later. hideRefreshAction clears
        // refreshSpinning, so after a restart the spinner returns only if shown again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback stops on pause when the rotation is unchanged. Example: created at ROTATION_0
        // and still ROTATION_0 when the user leaves stops playback; at ROTATION_90 it keeps
        // playing.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Keep playing across rotation changes only.
                if (rotationAtStart == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // Save position in playlist.
        saveListPosition();

        // Cleared after each pause, so only a retain that happens after this pause can protect
        // playback in onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 is ignored, keeping the last valid value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by the home key stops playback unless the instance is being retained.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        // The activity's content is the audio_main layout, which holds R.id.recycler and the
        // contentAdLayout used in onCreate.
        setContentView(R.layout.audio_main);
    }
}
