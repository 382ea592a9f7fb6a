/*
 * Runs a soundboard screen in which a RecyclerView lists the tracks of one Playlist, and taps,
 * buttons and menus become Intents or direct calls to a bound playback service, a cache service or
 * SetRingtoneService. The playlist is either built here from resource arrays or, when
 * Playlist.isExpandable says so, obtained from Audio266257_PlaylistManager, which is asked to load
 * a saved copy or to expand the arrays; its broadcasts are handled by PlaylistManagerReceiver. The
 * playback binding and three local broadcast receivers are set up in onStart and torn down in
 * onStop. Shared fields such as playlist, audioService, the pending ringtone request and the
 * track-info strings link the callbacks, and many of them travel through the saved-instance Bundle
 * across recreation. Setting a ringtone runs two permission steps, system write-settings access
 * and then external-storage permission, before SetRingtoneService is started.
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
 * The activity is its own click, row-click and context-menu listener; refreshList passes this for
 * all three when it creates the PlaylistAdapter.
 */
public class Audio266257 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable hands it this activity together
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Fetched in onCreate and used to register the three receivers in onStart and unregister them
     * in onStop, so these broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // true if service bound for playback
    private boolean serviceBound = false;

    // true if bind requested for playback
    private boolean bindRequested = false;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * True while the track-info dialog should be up. The dialog's OK button and cancel clear it,
     * it is saved under "ShowingTrackInfo", and onPrepareDialog fills the view only while it is
     * set.
     */
    boolean showingTrackInfo;

    /**
     * Inflated once in onCreateDialog for TRACK_INFO_DIALOG and reused by onPrepareDialog and
     * onSaveInstanceState to reach the text views and the scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the dialog's scroll view. It is reset to 0 for each newly shown track,
     * sampled in onSaveInstanceState and applied again after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is set by the context-menu choice, cleared when a
     * result or failure arrives, and saved as a Parcelable; in onCreate a restored value counts as
     * an open track-info view.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that onDestroy and the progress dialog's cancel handler can
     * cancel it; null when no fetch is in flight.
     */
    TrackInfoTask metadataTask;
    /**
     * Last html reported by a failed stream query, compared by isNewBadHtml before a new query
     * starts. It is written from a task callback, and volatile makes that write visible to reads
     * on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable over the track types and files arrays. It chooses between
     * the manager-backed playlist and the one built in onCreate, and it gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection plays track 0, unless an auto-play
     * index is waiting; the paths that act on it clear it.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so onDestroy and
     * onUserLeaveHint leave playback running through a configuration change.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu's refresh item, or null before the menu exists or when needRefreshAction is false;
     * startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start requested before refreshItem existed, so that onCreateOptionsMenu
     * can start it later; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists and
     * saved under "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * Last text put in the title view, kept so that onSaveInstanceState can pass it to the next
     * instance.
     */
    private String statusText;

    // playlist for this activity's stream
    private Playlist playlist;

    private PlaylistLoader playlistLoader;

    // seekbar tracking progress of current track
    private SeekBar seekBar;

    // text view to show time elapsed
    private TextView currentTimeView;

    /**
     * Found lazily by setStatusText. onStop and playTrack reset it to null so that the next call
     * looks it up again.
     */
    private TextView titleView;

    // bar color for the Toolbar
    private int toolbarSwatch;

    /**
     * -1 means not read yet. onCreate fills it from the theme, and the share fallbacks pass it to
     * ThemeHelper.getAppName.
     */
    int defaultColor = -1;

    /**
     * Code of the pending ringtone request, where 1 is ringtone, 2 notification and 3 alarm, the
     * same values used for the context-menu groups and the permission request codes; -1 means
     * none. pendingTrackIndex holds the playlist position that goes with it.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so each new mode message replaces the
     * text of the same Toast instead of creating another.
     */
    private Toast toast = null;
    private int uiFlagsA = -536870913;
    private int uiFlagsB = -536870913;

    private CacheSyncTask cacheTask;
    /**
     * Bound playback service, set in onServiceConnected and nulled in onDestroy. Transport
     * commands go to it as Intents built from its action getters, while playlist and mode changes
     * are direct calls.
     */
    private AudioService audioService;
    /**
     * Cache service, used directly when non-null; otherwise the context-menu actions fall back to
     * Intents addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each flag decides both whether the matching context-menu group is added and whether a
     * selection in that group is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * When true, the share item is shown on the toolbar with an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = false;

    /**
     * Flipped by blinkUpdater on each tick to alternate the visibility of the time label.
     */
    private boolean labelVisible = false;

    /**
     * Created together with the activity on the main thread, so runnables posted to it run on that
     * thread and may touch views.
     */
    private final Handler handler = new Handler();

    // broadcast receiver for ringtone setter service
    private SetRingtoneReceiver setRingtoneReceiver;

    // broadcast receiver for audio service
    private AudioServiceReceiver audioServiceReceiver;

    // broadcast receiver for playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // preference key of the repeat mode
    private static final String REPEAT_MODE_HINT = "REPEAT_MODE";
    /**
     * Preference key for the shuffle mode, stored as the enum name in the same preferences file as
     * REPEAT_MODE_HINT.
     */
    private static final String SHUFFLE_MODE_HINT = "SHUFFLE_MODE";

    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation from any other pause.
     */
    private int rotation = -1;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. The service connection or refreshList uses it once and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. When there is a title, any of artist, album and year
     * follow it in parentheses, separated by commas, and then the url after a space if hasUrl() is
     * true: title "Song", artist "A", no album, year "1999" and url "u" give "Song (A, 1999) u".
     * Without a title only a non-empty url is used. The name is then formatted through
     * R.string.listening_to.
     */
    private String getListeningToText(final AudioItem t) {
        String name = "";
        if (t != null) {
            String title = t.title;
            if (title != null && title.length() > 0) {
                final String artist = t.artist;
                final String album = t.album;
                final String year = t.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // Without an artist the parentheses still appear: album and year alone give "Song
                // (Album, 1999)", and year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                if (t.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + t.url;
                }
                name = title;
            } else {
                // no title
                final String url = t.url;
                if (url != null && url.length() > 0) {
                    name = t.url;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Second permission step, reached after write-settings access is confirmed. The request is
     * recorded first so that the rationale dialog or onRequestPermissionsResult can finish it
     * later, and ringtoneType (1 to 3) doubles as the permission request code. If storage
     * permission is already granted, 1, 2 and 3 map to RingtoneManager's ringtone, notification
     * and alarm types, and the pending pair is cleared at once.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the permission request goes out only after the
            // user confirms, and declining or cancelling drops the pending pair. Otherwise the
            // request is made directly and the pending pair stays set for
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // display reason for the app needing permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showConfirmDialog gives this one listener to both buttons, so the
                            // switch on which separates confirm from decline.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio266257.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file. The argument is sent
     * as the MAX_AGE_MILLISECS extra: onCreate passes ONE_DAY on a plain start and 0 when track
     * info was open, and onRestart passes ONE_DAY. PlaylistManagerReceiver handles the LOADED and
     * NOT_LOADED broadcasts.
     */
    private void loadPlaylistFromCache(long minAgeMillis) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266257.PlaylistManager.action.LOAD", null,
            this, Audio266257_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266257_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillis);
        startService(intent);
    }

    /**
     * Reconciles playlists once the playback service is bound. If the service has an empty
     * playlist, this one is handed over. If the service's playlist matches this one, its instance
     * replaces the activity's and is pushed into the adapter, so both sides share one object. A
     * non-empty service playlist that does not match is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, whose serviceRef is expected to hold an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A waiting auto-play index takes priority over a pending refresh, and either way
                // refreshPending is cleared once the service has acted.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, the service first selects "audio_cache.dat" and then merges and
            // deletes "Audio266257_cache.dat", in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio266257_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list, its layout manager and the default color are set up before saved state is
        // read, because setStatusText and the later playlist steps rely on them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266257_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getThemeColor(this);
        }
        
        // viewCreated ends up true when track info was showing or a fetch was in progress, and
        // such a recreation asks for the cached playlist with 0 instead of ONE_DAY.
        boolean viewCreated;
        if (savedInstanceState != null) {
            viewCreated = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = viewCreated;
            // These keys must stay identical to the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                viewCreated = true;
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
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            viewCreated = false;
        }

        final Intent intent = getIntent();
        // The auto-play index is read only when there is no saved state, so a recreation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is already loading or expanding, nothing new is requested and the screen
        // waits for its broadcast. Otherwise an expandable playlist is requested from the cache,
        // and a fixed one is built right here.
        final boolean refreshRequired = Audio266257_PlaylistManager.isLoadingOrExpanding(this);
        if (!refreshRequired) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio266257_track_types, R.array.Audio266257_track_files);
            // With an expandable playlist, playlist stays null until PlaylistManagerReceiver
            // installs the manager's playlist.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFromCache(!showingTrackInfo && !viewCreated ? ONE_DAY : 0);
            } else {
                // Builds the playlist from the parallel resource arrays of files, titles,
                // descriptions and types, with the same id string that expandPlaylist uses and the
                // persisted shuffle and repeat modes.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio266257/playlist_57";
                final Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                    R.array.Audio266257_track_files,
                    R.array.Audio266257_track_titles,
                    R.array.Audio266257_track_descriptions,
                    R.array.Audio266257_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // A recreation keeps the saved flags, while a fresh start recomputes expandability,
            // and needRefreshAction takes the same value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266257_track_types, R.array.Audio266257_track_files);
            }
            // startRefreshAnimation postpones the spinner if the options menu has not been created
            // yet.
            if (Audio266257_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        // Kept for the rotation check in onPause.
        if (d != null) rotation = d.getRotation();
    }

    // The Runnable that updates the stream progress.
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and the time label, then posts itself
        // again after 1000 ms while the service reports that it is playing. A position of -1 shows
        // "0:00". It stops when audioService or seekBar is null.
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                final int streamPosition = audioService.getPosition();
                if (streamPosition != -1) {
                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText(TimeFormatter.format(streamPosition));
                } else {
                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Playback is stopped only when the activity really ends; during a configuration change
        // retainingInstance is true and playback continues. Any running info task is then
        // cancelled with interruption allowed.
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                // stop playing background music if leaving the activity
                final Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle click events of individual buttons
     *
     * @param view button clicked
     */
    @Override
    public void onClick(final View view) {
        // Play hands this playlist to the service and starts at its current index, or at 0 without
        // a playlist, tagged with player type 1 like the other service calls in this class.
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
                    (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);

                final String label = getAnalyticsEventName();
                final String category = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it holds this playlist. Otherwise they
            // just move this playlist's cursor and redraw the rows, and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                // move back within current track or skip to previous track
                Intent intent = new Intent(audioService.getRewindAction(), null,
                    this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // skip forward
                Intent intent = new Intent(audioService.getSkipAction(), null,
                    this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            ShuffleMode mode = getShuffleMode();
            final String text;
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                text = getString(R.string.audio_shuffle_is_on);
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
                text = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, text);
        } else if (id == R.id.indicator_repeat) {
            // toggle repeat mode
            RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step
            // through setRepeatMode.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Set and remember the repeat mode
     *
     * @param repeatMode      desired repeat mode
     * @param message message to display when changing repeat mode
     */
    private void setRepeatMode(RepeatMode repeatMode, final String message) {
        // The mode goes to the service, to the playlist and to preferences. commit writes
        // synchronously, so loadRepeatMode sees the new value at once. A null or empty message
        // shows no toast, as the options-menu path requires.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_HINT, repeatMode.name());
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
     * Mirrors setRepeatMode for shuffle: it updates the service and the playlist, stores the enum
     * name under SHUFFLE_MODE_HINT, then shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, final String message) {
        if (audioService != null)
            audioService.setShuffleMode(shuffleMode);
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_HINT, shuffleMode.name());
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
     * Listen for audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Returns early unless the service is playing this screen's playlist, so events for
         * another playlist never move this seek bar or status text. A state change redraws the
         * rows, a position change moves the seek bar and the label, and an error message replaces
         * the status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int streamPosition = intent.
                        getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(streamPosition);
                    setCurrentTimeText(TimeFormatter.format(streamPosition));
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Listen for audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listen for ringtone setter broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Receive playlist updates from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Installs the playlist published by Audio266257_PlaylistManager.getCurrentPlaylist after
         * a load or an expansion, applying the persisted repeat and shuffle modes before handing
         * it on. A failed load falls back to expandPlaylist, and an expansion error only stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playOnSet is computed before playlist is replaced, so it compares the service's
                // playlist with the previous one; a service without any playlist also counts.
                final boolean playOnSet = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio266257_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    // save the loaded playlist
                    Audio266257.this.savePlaylist();

                    // give the playlist to the audio service if it was playing this one
                    if (playOnSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that savePlaylist is not called, because
                // expandPlaylist already sets SAVE_AFTER_EXPANDING. The spinner stops even if the
                // manager returned no playlist.
                final boolean playOnSet = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio266257_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    // give the playlist to the audio service if it was playing this one
                    if (playOnSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Hands newPlaylist to the service while keeping its place. If the service's playlist matches
     * neither the playlist field nor newPlaylist, the method returns and the service keeps its
     * own. If it matches newPlaylist but not the field, the service's index is carried over: it is
     * kept when the item there is the same track, otherwise it is found by item and then by url,
     * so a current item that moved from 3 to 5 yields 5. An invalid result leaves newPlaylist's
     * own index.
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on
                    int playlistTrack = oldPlaylist.getCurrentIndex();
                    if (playlistTrack == -1 ||
                        !AudioItem.isSameTrack(newPlaylist.getItem(playlistTrack),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistTrack = newPlaylist.indexOf(currentItem);
                            if (playlistTrack == -1)
                                playlistTrack = newPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            playlistTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistTrack)) {
                        newPlaylist.setCurrentIndex(playlistTrack);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the service
                // had a playlist, even when the index was not carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setCurrentTimeText(final String text) {
        // The label is looked up once and cached; if the view is missing, the text is dropped.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause with an unchanged rotation, for example when another activity covers this one,
        // stops playback that is running; only a changed rotation lets it continue. The scroll
        // position is saved and retainingInstance is cleared on every pause.
        if (audioService != null && audioService.isPlaying()) {
            final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (d != null) {
                if (rotation == d.getRotation()) {
                    // stop audio unless the screen was rotated
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The product is computed in int arithmetic and fits
     * before it is widened to long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    @Override
    protected void onRestart() {
        super.onRestart();

        // check for playlist updates
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio266257_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(ONE_DAY);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Promoting the share item needs shareActionVisible; otherwise the item is removed so it
        // never shows.
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner start that
        // startRefreshAnimation postponed runs here once the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266257_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
        // -1 means no color was supplied, so the previous swatch is kept.
        if (bgColor != -1) {
            toolbarSwatch = bgColor;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The mode items are handled only when a playlist exists, and they pass a null message, so
        // no toast appears; otherwise the id falls through to the superclass.
        if (id == R.id.shuffle_mode_off) {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            // don't repeat songs
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            // repeat the current song
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            // repeat the entire song list
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            // The share text prefers what the service is playing: its title, unless it equals the
            // no_track string, followed by the item url. Without a current service track it uses
            // the playlist's current item, and an empty result falls back to the app name.
            handled = true;
            String listeningTo = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                // get stream title if there is one
                String tag = audioService.getCurrentTitle();
                if (tag != null && tag.length() > 0 &&
                    !tag.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, tag);
                }

                // add URL to the stream if there is one
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (listeningTo.length() > 0) listeningTo = listeningTo + " ";
                    listeningTo = listeningTo + currentItem.url;
                }
            } else if (playlist != null) {
                final int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    final AudioItem t = playlist.getCurrentItem();
                    listeningTo = getListeningToText(t);
                }
            }
            if (listeningTo.length() == 0)
                listeningTo = getString(R.string.listening_to,
                    ThemeHelper.getAppName(this, defaultColor));
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.refresh) {
            handled = true;
            // The scroll position is saved first, so refreshList can restore it after the expanded
            // playlist arrives.
            saveScrollPosition();
            expandPlaylist();

            final String label = getAnalyticsEventName();
            final String category = getActivityTitleForAnalytics();
        }
        
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Builds a playlist with this screen's id, source and modes but without an addTracks call,
     * publishes it through setCurrentPlaylist, then starts EXPAND with the ids of the four
     * resource arrays, the JSON filename and the save-after-expanding flag. The spinner starts
     * right away.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266257.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio266257_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio266257/playlist_57";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        final Playlist loadPlaylist = playlistExpander.build();
        Audio266257_PlaylistManager.setCurrentPlaylist(loadPlaylist);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio266257_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio266257_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio266257_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio266257_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266257_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The current playlist is published through setCurrentPlaylist before SAVE starts, so the
     * Intent itself carries only the filename.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266257.PlaylistManager.action.SAVE", null,
            this, Audio266257_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266257_playlist.json");
        Audio266257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; startProgressWhenReady records
     * whether that still has to happen later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // menu not created yet; start once it is
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clearing the flag also cancels a spinner start that was postponed until the menu existed.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The adapter is created once and reused afterwards. An auto-play track is played only when
     * the service is stopped, or when it is paused on a different playlist. autoPlayTrack is
     * cleared either way. Without auto-play or a pending refresh, the method returns early and
     * leaves refreshPending unchanged.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio266257));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The saved scroll position is applied after every adapter update, not only the first.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // play first track if refreshing current playlist
                if (refreshPending) {
                    final boolean matches = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            refreshPending = false;
        }
    }

    private void restoreScrollPosition() {
        // Reads the row index from this activity's own preferences (getPreferences); it is 0 when
        // nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first completely visible row, or 0 when the layout manager reports -1
            // because no row is fully visible.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        // True only for a non-null value that differs from lastBadHtml: with lastBadHtml "a", the
        // value "a" gives false, "b" gives true, and null gives false.
        if (html != null && !html.equals(lastBadHtml)) isNew = true;
        return isNew;
    }

    /**
     * Shows the result of a stream info query. It clears the task and pending item immediately,
     * then does the view work on the main thread through handler: it closes the progress dialog,
     * fills the dialog fields and shows the dialog. Artist, album and year are blanked, so only
     * the title, the statistics and the description appear.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_GETTING);

                String shoutcastInfo = "";
                if (info != null && info != TrackInfo2.empty()) {
                    final String lineFeed = System.getProperty("line.separator");
                    // A song title from info is appended to the item title after two line
                    // separators. The statistics block is built only when info is non-null and is
                    // not the object returned by TrackInfo2.empty().
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A status of 0 selects the offline string and any other value the online one;
                    // listener counts, peak, maximum and bitrate follow, one per line.
                    shoutcastInfo = getString(
                        (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                        lineFeed + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                        lineFeed + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                        lineFeed + getString(R.string.metadata_max_listeners, info.maxListeners) +
                        lineFeed + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                // The item url becomes the status text and is therefore also saved with the
                // instance state.
                setStatusText(item.url);
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as -1 are dropped; any other row starts playback through
        // playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String label = getAnalyticsEventName();
        final String category = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry stores its action in the group id (1 ringtone, 2 notification, 3 alarm, 4
        // share) and the row position in the item id, and onContextItemSelected decodes both. The
        // ringtone entry is added only when hasTelephony returns true.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if (track != null ) {
            menu.setHeaderTitle(track.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, using the item id as the row position; an item id of -1 and
     * unknown groups go to the superclass, and the handled groups return true. Groups 1 to 3 first
     * require write-settings access, then setRingtoneWithPermission takes care of storage
     * permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean logEvent = false;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        }
                        else requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        }
                        else requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        }
                        else requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem t = playlist.getItem(itemId);
                            if (t != null) {
                                // The same share text as in the options menu, built from the
                                // chosen row instead of the current track.
                                String listeningTo = getListeningToText(t);
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, defaultColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6:
                    // show track info
                    if (playlist != null) {
                        final AudioItem t = playlist.getItem(itemId);
                        if (t != null) {
                            // Only the item is stored and the progress dialog shown;
                            // onPrepareDialog starts the actual fetch.
                            pendingItem = t;
                            showDialog(TRACK_INFO_GETTING);
                        }
                    }
                    break;
                case 11:
                    // download and auto-play now
                    if (playlist != null) {
                        final AudioItem t = playlist.getItem(itemId);
                        // Download then play: a PLAY Intent for this index, playlist id and
                        // manager prefix, holding a PendingIntent that reloads the saved playlist,
                        // is wrapped in its own PendingIntent and handed to the cache service,
                        // either directly or through a DOWNLOAD Intent with AUTOPLAY true. Live
                        // and non-downloadable items are skipped.
                        if (t != null && t.isDownloadable() && !t.type.isLive()) {
                            final int cacheRequestId = RequestCodes.next();
                            final Playlist p = playlist;
                            final String title = t.title;
                            // play track
                            Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
                                this, AudioService.class);
                            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (p != null) playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", p.id);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266257_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio266257_PlaylistManager.createLoadIntent(this,
                                "Audio266257_playlist.json");
                            final PendingIntent loadPlaylist = PendingIntent.getService(this,
                                RequestCodes.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                            final PendingIntent playTrack = PendingIntent.getService(this,
                                cacheRequestId, playIntent, 0);
                            if (playTrack != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(t.url, false, true, playTrack);
                                } else {
                                    // queue item for streaming
                                    Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evretec.ringtones.extra.FROM_URI", t.url);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playTrack);
                                    startService(intent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // queue item for download
                    if (playlist != null) {
                        final AudioItem t = playlist.getItem(itemId);
                        // Queues a download without playback; the Intent fallback sends AUTOPLAY
                        // false.
                        if (t != null && t.isDownloadable() && !t.type.isLive()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", t.url);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(t.url);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling requires the bound cache service; this case has no Intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem t = playlist.getItem(itemId);
                        if (t != null) {
                            audioCacheService.cancelDownload(t.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both group ids play the row directly and count as a loggable event.
                    playTrack(itemId);
                    logEvent = true;
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // playable.
                    if (this.audioService != null && playlist != null &&
                        playlist.matches(this.audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        // pause current track
                        this.audioService.playerType = 1;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && playlist != null &&
                        playlist.matches(this.audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        // stop current track
                        this.audioService.playerType = 1;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // reset file to be downloaded again
                    boolean refreshList = false;
                    // Resets a track so it is downloaded again. If the track is in the service's
                    // playlist and playable, playback is reset and the cached size set to 0 when
                    // the cache service is bound; otherwise only the cached size is reset. The
                    // rows redraw whenever either branch ran.
                    if (this.audioService != null && playlist != null) {
                        if (playlist.matches(this.audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                            // stop current track
                            this.audioService.playerType = 1;
                            this.audioService.setAutoStart(false);

                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                // reset size to indicate nothing has been downloaded
                                audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
                            }

                            refreshList = true;
                        } else if (audioCacheService != null) {
                            // reset size to indicate nothing has been downloaded
                            audioCacheService.setItemSize(playlist.getUrl(itemId), 0);

                            refreshList = true;
                        }

                        if (refreshList) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: {
                    // Deletes the cached file through the bound service, or through a DELETE
                    // Intent when the service is not bound.
                    if (playlist != null) {
                        AudioItem t = playlist.getItem(itemId);
                        if (t != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", t.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(t.url);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            if (logEvent) {
                final String label = getAnalyticsEventName();
                final String category = getActivityTitleForAnalytics();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setStatusText(final String text) {
        // statusText is kept even when the view cannot be found, so the text still reaches
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Managed-dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_GETTING = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog wraps trackInfoView, and both its OK button and cancel clear
        // showingTrackInfo. Cancelling the progress dialog stops a running task and removes the
        // dialog, so the next showDialog builds a fresh one.
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            }
            case TRACK_INFO_GETTING: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(TRACK_INFO_GETTING);
                            }
                        }
                    });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each section (artist, album, year, statistics and description) is
        // hidden entirely, heading and rule included, when its text is null or empty, and a
        // missing title shows track_has_no_title. For the progress dialog, this is where fetching
        // starts.
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (underline != null) underline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (underline != null) underline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (underline != null) underline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (underline != null) underline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (underline != null) underline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (underline != null) underline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (underline != null) underline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (underline != null) underline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (underline != null) underline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (underline != null) underline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the saved offset is applied after the new
                                // description has been laid out.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_GETTING: {
                // Live streams are queried with StreamInfoTask unless isNewBadHtml rejects their
                // url, in which case empty info is shown at once. Files use AssetInfoTask on an
                // asset descriptor or RemoteInfoTask on the url. Without a pending item, the
                // dialog closes with a toast.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;
                            StreamInfoTask.MetadataCallback callback =
                                new StreamInfoTask.MetadataCallback() {
                                    @Override
                                    public void onMetadata(TrackInfo2 trackInfo2) {
                                        showTrackInfo(item, trackInfo2);
                                    }

                                    @Override
                                    public void onError(String html, int error) {
                                        // Only error codes -3 and -1 record the html for later
                                        // isNewBadHtml checks.
                                        if (error == -3 || error == -1) {
                                            lastBadHtml = html;
                                        }
                                    }
                                };
                            StreamInfoTask newTask = new StreamInfoTask(callback);
                            metadataTask = newTask;
                            newTask.execute(item.url);
                        } else {
                            // can't get new info yet because last result wasn't valid
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Result handler for both file tasks. It fills title, artist, album and
                        // year, blanking the last three when trackInfo is null, clears the
                        // statistics, then replaces the progress dialog with the info dialog.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                removeDialog(TRACK_INFO_GETTING);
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
                                metadataTask = null;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask newTask = new AssetInfoTask(callback);
                            metadataTask = newTask;
                            try {
                                String filePath = item.url;
                                // Assets are opened under the playlist folder when one is set:
                                // folder "sounds" and url "a.mp3" open "sounds/a.mp3".
                                final String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                                newTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_GETTING);
                                            pendingItem = null;
                                            metadataTask = null;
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
                            RemoteInfoTask newTask = new RemoteInfoTask(callback);
                            metadataTask = newTask;
                            newTask.execute(item.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_GETTING);
                                Toast.makeText(Audio266257.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service and the playlist both exist and the playlist matches the
        // service's; it routes the transport buttons and filters the service broadcasts.
        return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }

    private ShuffleMode getShuffleMode() {
        // The stored preference wins. Because loadShuffleMode turns a missing key into SEQUENTIAL,
        // the playlist, service and default fallbacks run only when no SharedPreferences object is
        // returned.
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, with OFF both for a missing key and as the final default.
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            // A missing key reads as OFF. valueOf throws IllegalArgumentException if the stored
            // text is not a RepeatMode name, so this key must hold only names written by
            // setRepeatMode.
            String s = prefs.getString(REPEAT_MODE_HINT, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(s);
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString(SHUFFLE_MODE_HINT, ShuffleMode.SEQUENTIAL.name());
            // Throws IllegalArgumentException for a stored string that is not a ShuffleMode name.
            shuffleMode = ShuffleMode.valueOf(s);
        }
        return shuffleMode;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys that onCreate reads back. The scroll offset is sampled from the live
        // scroll view only while the info dialog is showing; otherwise the key is absent and
        // onCreate's default of 0 applies.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds to SoundboardService at most once, guarded by serviceBound and bindRequested, then
        // registers the three local receivers, each behind a null check so that a repeated onStart
        // does not register twice. onStop undoes both steps.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // cache work, unbinds and unregisters, then drops the cached views and stops the spinner.
        // serviceBound and bindRequested are reset together so the next onStart binds again.
        if (playlistExpandable && !Audio266257_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves the screen, for example with Home, playback stops unless a
        // configuration change is keeping the instance.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change for onDestroy and onUserLeaveHint; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry for the current mode; OFF and any unlisted mode map to
        // repeat_mode_off.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used in setRingtoneWithPermission. A grant
        // sets pendingTrackIndex for that type, and a denial does nothing. The pending pair is
        // cleared for every code, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen (code 50). If access is now granted and the
        // pending pair is complete, the flow moves on to the storage-permission step; without
        // access the request is dropped. Other codes only reach the superclass.
        if (requestCode == RINGTONE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On each tick, labelVisible is applied to the time label and then flipped, so successive
     * ticks alternate between visible and invisible; nothing happens while the label is null.
     */
    private BlinkTimer blinkUpdater = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * First permission step. It stores the pending pair and, on confirm, opens the system
     * write-settings screen for this app with RINGTONE_SETTINGS_REQUEST, so onActivityResult can
     * resume the request; declining or cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, final int position) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.evretec.ringtones"));
                            startActivityForResult(intent, RINGTONE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private static final int RINGTONE_SETTINGS_REQUEST = 50;

    /**
     * One click listener serves both OK and Cancel, so each caller's listener has to switch on
     * which.
     */
    private void showConfirmDialog(String message,
                           DialogInterface.OnClickListener okClickListener,
                           DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Moves the playlist cursor first, then fetches the item through the adapter at the same
     * position. A null item or a missing service means nothing is sent. The play Intent carries
     * the index and, when the connection is down, is reused to bind again.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoStart(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;

                if (!serviceBound) {
                    // bind service to set playlist
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
     * is not live, and, for the ringtone type only, that a phone radio exists. Each failure shows
     * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(final int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(position)
                    ? playlist.getItem(position) : null);
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. The callers in this class pass only
     * those types; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int names;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                names = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                names = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                names = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(names);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service returns for that name.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and redraws
     * the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Reference to the owning activity; it must be set before execute, because doInBackground
         * dereferences it without checking.
         */
        Audio266257 activity;

        @Override
        protected void onCancelled() {
            // nothing to do here
        }

        /**
         * Returns false without a playlist or a cache service. A pinned entry loses its pin when
         * caching is off or its file is gone. An unpinned DOWNLOADED entry is pinned when caching
         * is on and its file exists, and is otherwise reset to NONE. The loop checks isCancelled
         * before each item.
         */
        @Override
        protected Boolean doInBackground(final Void... empty) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoResume = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingCurrentPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, the current item is
                    // AudioItem.empty() and playingCurrentPlaylist is false, so no row is treated
                    // as current.
                    final AudioItem currentItem = (playingCurrentPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String filePath = item.url;
                            final boolean itemIsCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(filePath)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(filePath, true);
                                    } else {
                                        // allow cached file to be cleaned up
                                        activity.audioCacheService.setItemStatus(filePath, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the cacheItem fetched before any update in
                                // this pass. QUEUED entries resume downloading when auto-download
                                // is on, and PLAYING or STREAMING entries become STOPPED unless
                                // they are this playlist's current item.
                                final CacheState status = cacheItem.state;
                                if (autoResume && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) &&
                                    (!playingCurrentPlaylist || !itemIsCurrent)) {
                                    activity.audioCacheService.setItemStatus(filePath, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item then becomes STREAMING or PLAYING, according to
                            // isStreaming, while playing, or PAUSED when paused; a stopped service
                            // leaves it alone here.
                            if (playingCurrentPlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filePath, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filePath, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filePath, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the pin reconciliation runs; kept pins and
                    // unpinned entries that are not DOWNLOADED move to the next item without
                    // marking a change.
                    final int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String filePath = item.url;
                            if (activity.audioCacheService.hasItem(filePath)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(filePath, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(filePath, true);
                                    } else {
                                        // allow cached file to be cleaned up
                                        activity.audioCacheService.setItemStatus(filePath, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // The rows are redrawn only when the task finished without being cancelled and
            // reported a change.
            if (isCancelled() || !changed) return;
            if (activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
