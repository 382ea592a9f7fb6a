/*
 * Soundboard screen that lists a playlist of audio tracks in a RecyclerView and drives playback,
 * caching and ringtone assignment through services. onCreate builds the playlist in one of two
 * ways. It builds it directly from resource arrays, or, when the playlist is expandable, it asks
 * Audio266211_PlaylistManager to load or expand it. The manager answers with local broadcasts
 * handled by PlaylistManagerReceiver, which swaps in the new playlist, pushes it to the audio
 * service and redraws the list. onStart binds the player service and registers three local
 * receivers, and onStop undoes both and saves an expandable playlist. Taps, toolbar buttons and
 * context-menu items become Intents or direct calls to the audio, cache or SetRingtoneService
 * services, with permission prompts in between that park the request in pendingRequestCode and
 * pendingTrackIndex.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's two callback interfaces, so PlaylistAdapter calls onItemClick and
 * onCreateItemContextMenu, and implements View.OnClickListener so the transport buttons and mode
 * indicators are routed to onClick.
 */
public class Audio266211 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Text last shown in the title view, kept so it can be written under KEY_STATUSTEXT and put
     * back in onCreate after recreation; setTitleText updates it together with the view.
     */
    private String statusText;

    /**
     * Bundle key for failedUrl, the stream URL whose metadata request last failed.
     */
    private static final String KEY_BAD7HTML = "LastBad7Html";
    /**
     * Bundle key for trackInfoItem; finding it in the saved state tells onCreate that an info
     * fetch was under way when the activity was torn down.
     */
    private static final String KEY_TRACKINFOITEM = "GettingTrackInfo";
    private static final String KEY_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String KEY_TRACKINFOTITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFOALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFOARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFOYEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFODESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFOSCROLLY = "TrackInfoScrollY";
    /**
     * Bundle key for progressWaiting, so a refresh progress request made before the menu existed
     * survives recreation.
     */
    private static final String KEY_STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";
    private static final String KEY_NEEDREFRESHACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUSTEXT = "StatusText";
    /**
     * Key in the activity's own preferences (getPreferences) for the first fully visible list row,
     * written by saveListPosition and read by restoreListPosition.
     */
    private static final String KEY_LISTINDEX = "listIndex";
    /**
     * Repeat and shuffle are stored as enum constant names in the shared
     * "com.evretec.ringtones.SoundBoardActivity" preferences file, under these two keys.
     */
    private static final String KEY_REPEATMODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLEMODE = "SHUFFLE_MODE";

    /**
     * Local broadcast manager obtained in onCreate; all three receivers register here, so they
     * only see broadcasts sent through the in-process LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by playerConnection once the bind completes and cleared in onDestroy; nearly every
     * method checks it for null, because taps can arrive before the bind finishes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. When it is null, cache actions fall back to starting
     * AudioCacheService with an Intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * playerBound is true while a connection is live; playerBinding marks a bind request in
     * flight. onStart checks both so it does not bind twice, and onStop clears both so the next
     * onStart binds again.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private CacheSyncTask cacheTask;
    /**
     * URL of the last stream whose metadata fetch failed with error -3 or -1; isNewFailure
     * compares against it so the same URL is not fetched again. It is volatile because a task
     * callback writes it and other code reads it.
     */
    private volatile String failedUrl;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is recreated for a configuration change, and cleared in onPause. onDestroy and
     * onUserLeaveHint read it to keep playing across such a recreation.
     */
    private boolean configChanging;
    /**
     * Scroll offset of the track-info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after the layout pass.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track-info dialog (id 2) displays. They are filled by
     * setStreamTrackInfo or the TrackInfoCallback and saved and restored with the instance state,
     * so the dialog can be rebuilt after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog(3), and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null when it delivers a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * When true, track 0 is played once both the service and the playlist are available, in
     * onServiceConnected or refreshList; it is cleared after that attempt.
     */
    private boolean autoPlayFirst;
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * read by onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    /**
     * True when showRefreshAction ran before refreshItem existed; onCreateOptionsMenu then calls
     * showRefreshAction again once the item is found.
     */
    private boolean progressWaiting;
    private MenuItem refreshItem;
    /**
     * -1 means the theme colour has not been read yet; onCreate fills it once from ThemeHelper.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Action number (1 ringtone, 2 notification, 3 alarm) and track index parked while a
     * permission dialog or the system settings screen is up; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, or -1. It is consumed by
     * onServiceConnected or refreshList, whichever finds both the service and the playlist first.
     */
    private int autoPlayIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Default only; onStart overwrites it from PodcastPreferences each time the activity becomes
     * visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by setRepeatMode and setShuffleMode, so a new mode message replaces the
     * text of the one showing instead of queuing another toast.
     */
    private Toast toast = null;
    private int hiddenFlags = -536870913;
    private int shownFlags = -536870913;
    /** Whether to show the "set as ringtone" menu item */
    private boolean allowRingtone = true;
    /** Whether to show the "set as notification sound" menu item */
    private boolean allowNotificationSound = true;
    /** Whether to show the "set as alarm sound" menu item */
    private boolean allowAlarmSound = true;
    /** Whether to show the "send" menu item */
    private boolean allowShare = false;
    /** Whether to show the "send" action item */
    private boolean showShareAction = false;
    /**
     * Visibility state toggled by timeBlinker; each run shows the view if this is true and then
     * flips it.
     */
    private boolean timeVisible = false;
    /**
     * Shared by all instances of the activity and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciles the activity's playlist with the one the service already holds, then starts any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; if get() returns null, the null check
            // below skips all playlist work, and only playerBound is set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;

            if (playlist != null && audioService != null)
            {
                // A service that already has a non-empty playlist may be mid-playback, so its
                // playlist is only adopted when it matches ours and is never replaced here.
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // Adopting the service's instance makes the activity and service share one
                    // Playlist object, so the current index and state seen by the list follow
                    // playback; the adapter is rebound to that object.
                    if (playlist.matches(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins over autoPlayFirst. Both are cleared after use, so
                // a later reconnect does not restart playback.
                if (autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same binder pattern as the player connection: the service comes out of the
            // ServiceBinder's serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is selected before mergeAndDelete is called with this activity's own
            // cache file name, so that call works against the shared audio_cache.dat.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266211_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A lost cache connection also drops the playlist loader reference.
            playlistLoader = null;
        }
    };
    // Toggles the current time view on and off
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Shows or hides the view from the current state and then flips it, so successive
                // runs alternate between VISIBLE and INVISIBLE.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar and elapsed-time text. It reposts
     * itself only while the service reports playing, so the loop ends by itself after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                final int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is available; the text then reads
                // "0:00" instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Posting on the seek bar ties the callback to that view's message queue; the
                    // next tick happens 1000 ms later.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation from the user leaving. -1 until onCreate sets it.
     */
    private int initialRotation = -1;

    /**
     * Sets up the list, restores dialog and refresh state, records any auto-play request, then
     * obtains a playlist either synchronously from resources or asynchronously from the playlist
     * manager.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Becomes true when the saved state carried trackInfoItem, meaning a track-info fetch was
        // in progress; it shortens the playlist reload age below.
        boolean retaining = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266211_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Rows have a fixed size, so RecyclerView can skip relayout of the list itself when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Restores the track-info dialog fields and refresh-menu flags; the dialog itself is
        // re-shown by the framework's managed-dialog mechanism, and onPrepareDialog refills it
        // from these fields.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWINGTRACKINFO);
            failedUrl = savedInstanceState.getString(KEY_BAD7HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_TRACKINFOITEM);
            retaining = trackInfoItem != null;
            trackTitle = savedInstanceState.getString(KEY_TRACKINFOTITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACKINFOALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACKINFOARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACKINFOYEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACKINFOSHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACKINFODESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFOSCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUSTEXT);
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            progressWaiting = savedInstanceState.getBoolean(KEY_STARTPROGRESSWHENACTIONREADY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEEDREFRESHACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLISTISEXPANDABLE);
        }

        final Intent intent = getIntent();
        // Only read on a fresh start, so a recreated activity does not restart the track the
        // Intent asked for.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already busy, decide here where the playlist comes from;
        // otherwise its result will arrive through PlaylistManagerReceiver.
        if (!Audio266211_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and files arrays; an expandable
            // playlist is loaded by the manager service instead of being built inline.
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio266211_track_types,
                            R.array.Audio266211_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age of the saved playlist: one day unless track info state was restored
                final boolean stateIsMissing = !showingTrackInfo && !retaining;
                // The age is sent as the MAX_AGE_MILLISECS extra. For example, a cold start asks
                // with DateUtils.DAY_IN_MILLIS (86 400 000 ms), while a recreation that restored a
                // showing dialog or an info fetch asks with 0.
                loadPlaylist(stateIsMissing ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                // Builds the playlist in place from the files, titles, descriptions and types
                // arrays, tagged MANUAL and carrying the stored shuffle and repeat modes, then
                // shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio266211/playlist_11";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Audio266211_track_files,
                        R.array.Audio266211_track_titles,
                        R.array.Audio266211_track_descriptions,
                        R.array.Audio266211_track_types);
                filledExpander.source = Playlist.PlaylistSource.MANUAL;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                // Records this activity's class name as the playlist owner.
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                // The service is usually not bound yet here, so refreshList only sets up the
                // adapter; auto-play then happens in onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are still computed, so the menu knows whether to offer
            // refresh; after recreation they came from the Bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266211_track_types,
                        R.array.Audio266211_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress at once if an expansion is already running; before the
            // menu exists this only sets progressWaiting.
            if (Audio266211_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Display display;

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remembered for onPause, which stops playback only when the rotation is unchanged.
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
    }

    /** ListView and MediaPlayer */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        final String eventName = getAnalyticsEventName();
        final String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Called by the playlist adapter to build the context menu of a track.
     *
     * @param menu     The context menu.
     * @param position The position in the list.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                // Fallback header used when the playlist has no item at that position.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when the device has telephony, as decided by
            // isPhoneDevice; notification and alarm entries depend only on their flags.
            if (allowRingtone && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group ID; the item ID carries the row position. Handled cases return true,
     * and unknown groups or a -1 position go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID is the track position; punt if it's -1
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
        case 1:
            if (allowRingtone) {
                // Setting a system sound needs WRITE_SETTINGS from API 23 on. With it, the flow
                // goes straight to the storage-permission step; without it, a dialog leads to the
                // system settings screen, and onActivityResult resumes the parked request.
                if (canWriteSettings()) {
                    setAudioTypeWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            if (allowNotificationSound) {
                if (canWriteSettings()) {
                    setAudioTypeWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            if (allowAlarmSound) {
                if (canWriteSettings()) {
                    setAudioTypeWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
        case 4:
            if (allowShare) {
                // The share text comes from buildNowPlayingText for the chosen row, not for the
                // playing track; the app name is used if that text is empty.
                final String mimeType = "text/plain";
                String playerStatusText;
                String trackTitle;
                Intent shareIntent = null;

                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        playerStatusText = buildNowPlayingText(trackItem);
                        if (playerStatusText.length() == 0) {
                            trackTitle = ThemeHelper.getAppName(this, this.themeColor);
                            playerStatusText = getString(R.string.listening_to, trackTitle);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(mimeType);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, playerStatusText);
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
        // Group 6 stores the item and opens progress dialog 3; onPrepareDialog(3) then starts the
        // fetch that fills dialog 2.
        case 6:
            if (this.playlist != null) {
                final AudioItem trackItem = this.playlist.getItem(position);
                if (trackItem != null) {
                    trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            break;
        // Group 11 downloads a cacheable, non-live track and plays it afterwards. A PLAY Intent
        // for AudioService is wrapped in a PendingIntent that the cache service can fire once the
        // file is ready, and a second PendingIntent reloads the playlist.
        case 11:
            if (this.playlist != null) {
                final AudioItem trackItem = this.playlist.getItem(position);
                if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next(), so neither
                    // replaces the other or an earlier one.
                    final int requestCode = RequestCodes.next();
                    final Playlist currentPlaylist = this.playlist;
                    final String restoreTitle = trackItem.title;
                    final Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
                            this, AudioService.class);
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    if (currentPlaylist != null) {
                        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    // Passes the manager's action prefix and, when the title is non-empty, the
                    // track title, so the service can handle the playlist and title without this
                    // activity.
                    intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio266211_PlaylistManager.getActionPrefix());
                    if (restoreTitle != null && !restoreTitle.isEmpty()) {
                        intent.putExtra("com.evretec.ringtones.extra.TITLE", restoreTitle);
                    }
                    Intent loadPlaylistIntent = Audio266211_PlaylistManager.createLoadIntent(this,
                            "Audio266211_playlist.json");
                    intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        // With the cache service bound, it is called directly; otherwise a
                        // DOWNLOAD Intent carrying AUTOPLAY true and the play PendingIntent starts
                        // it.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        final String eventName = getAnalyticsEventName();
                        final String activityName = getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Group 12 downloads the same kind of track without auto-play, either through the bound
        // service or with AUTOPLAY false in the Intent.
        case 12:
            if (this.playlist != null) {
                final AudioItem trackItem = this.playlist.getItem(position);
                if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    } else {
                        cacheService.downloadFile(trackItem.uri);
                    }
                }
            }
            break;
        // Group 13 cancels a download, and only when the cache service is bound; there is no
        // Intent fallback.
        case 13:
            if (this.playlist != null && cacheService != null) {
                final AudioItem trackItem = this.playlist.getItem(position);
                if (trackItem != null) {
                    cacheService.cancelDownload(trackItem.uri);
                }
            }
            break;
        // Groups 14 and 15 both simply play the track at that row.
        case 14:
        case 15:
            playTrackAt(position);
            final String eventName = getAnalyticsEventName();
            final String activityName = getActivityTitleForAnalytics();
            break;
        // Group 16 pauses, and only when the row is the current track of the playlist the service
        // holds, so a pause on another row is ignored.
        case 16:
            if (audioService != null && this.playlist != null
                    && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        // Group 17 stops, with the same guard as pause.
        case 17:
            if (audioService != null && this.playlist != null
                    && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Group 18 resets. For the service's current track, the player is reset and the cached
        // size is zeroed; for any other row, only the cached size is zeroed, which needs the bound
        // cache service. The list is redrawn only when something changed.
        case 18:
            if (audioService != null && this.playlist != null) {
                boolean refresh = false;
                if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (cacheService != null) {
                        cacheService.setItemSize(this.playlist.getUri(position), 0);
                    }
                    refresh = true;
                } else if (cacheService != null) {
                    cacheService.setItemSize(this.playlist.getUri(position), 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Group 19 deletes the cached copy, directly through the bound service or with a DELETE
        // Intent.
        case 19:
            if (this.playlist != null) {
                final AudioItem trackItem = this.playlist.getItem(position);
                if (trackItem != null) {
                    if (cacheService == null) {
                        Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", trackItem.uri);
                        startService(cacheIntent);
                    } else {
                        cacheService.deleteCachedFile(trackItem.uri);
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
     * Builds "title (album, artist, year)", keeping only the non-empty parts, and appends the URI
     * for web links. For example, title "Chime", no album, artist "Band", year "2001" gives "Chime
     * (Band, 2001)". The result is then wrapped in the listening_to format string.
     */
    private final String buildNowPlayingText(final AudioItem trackItem)  {
        String trackTitle;
        String playerStatusText = "";

        if (trackItem != null)  {
            trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String trackAlbum = trackItem.album;
                final String trackArtist = trackItem.artist;
                final String trackYear = trackItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                playerStatusText = trackTitle;
                // The parenthesis is opened only if at least one detail exists, so a bare title
                // stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    playerStatusText += " (";
                    if (hasAlbum) {
                        playerStatusText += trackAlbum;
                        if (hasArtist) {
                            playerStatusText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            playerStatusText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        playerStatusText += trackArtist;
                        if (hasYear) {
                            playerStatusText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        playerStatusText += trackYear;
                    }
                    playerStatusText += ")";
                }
                // For web links, the URI follows after a space, so the shared text carries a
                // usable address.
                if (trackItem.isWebLink()) {
                    if (playerStatusText.length() > 0) {
                        playerStatusText += " ";
                    }
                    playerStatusText += trackItem.uri;
                }
            } else {
                // Without a title, the URI stands in; if that is empty too, the text stays "".
                trackTitle = trackItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    trackTitle = trackItem.uri;
                    playerStatusText = trackTitle;
                }
            }
        }
        // The wrap happens even when the text is empty, so the result is the format string filled
        // with "".
        playerStatusText = getString(R.string.listening_to, playerStatusText);

        return playerStatusText;
    }

    /**
     * Handles the transport buttons and the two mode indicators. Prev and next go to the service
     * when it is playing this playlist; otherwise they only move the local selection.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        // Hands the playlist to the service before starting it, so the play action starts at the
        // playlist's current index, or 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(playIntent);

                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null)
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffle, message);
            } else {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffle, message);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
            final Playlist.RepeatMode repeat = getRepeatMode();

            switch(repeat) {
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

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. The grant is checked again, since the user may return
     * without granting it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both parked values must still be set; a cancel path may already have cleared
                // them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Repeat the action that requested permission in the first place
                    setAudioTypeWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clean up
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes are left to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1–3 are the action numbers passed to requestPermissions by
     * setAudioTypeWithPermission, so each maps back to its RingtoneManager type. A denial or empty
     * result does nothing for those codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clean up
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parks the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, it shows a
     * rationale dialog or asks directly, using the action number as the request code, and returns;
     * onRequestPermissionsResult continues from there. If it is granted, action 1, 2 or 3 becomes
     * the matching RingtoneManager type at once.
     */
    private void setAudioTypeWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The permission request uses pendingRequestCode as read when OK is
                            // pressed.
                            ActivityCompat.requestPermissions(Audio266211.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clean up
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clean up
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
            return;
        }

        // Any other action number is ignored; the parked values are cleared either way.
        switch(requestCode) {
        case 1:
            setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Clean up
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by the which argument.
     * Dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Ends a stream-info fetch. The task and item are cleared immediately, and the dialog swap is
     * posted so it runs on the handler's thread: the progress dialog 3 is removed, the fields are
     * filled, the scroll is reset to the top, and the info dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Real metadata, that is anything other than the
     * shared TrackInfo2.empty() instance (compared by reference), adds the song title and a
     * five-line status block; otherwise only the item title shows.
     */
    private void setStreamTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            final String separator = System.getProperty("line.separator");
            // The song title goes below the stream title after a blank line. For example, "Radio"
            // and "Song" become "Radio", an empty line, then "Song".
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The five lines, each ending in the line separator except the last, are: online or
            // offline by whether status is non-zero, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Streams have no artist, album or year here, so those sections are hidden by
        // onPrepareDialog; the description comes from the playlist item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name in shared
     * preferences with a synchronous commit so getRepeatMode reads it back at once, and shows the
     * message only when one is given. The options menu passes null and so shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        final SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEATMODE, repeat.name());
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
     * Same sequence as setRepeatMode, for the shuffle mode and its key.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffle);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        final SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLEMODE, shuffle.name());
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
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * that the service's path for the name exists on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The view is looked up lazily, so the time can be written even after references were dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored first, so it is saved even if the title view cannot be found yet.
     */
    private void setTitleText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service's playlist is unrelated to both the old and the new playlist, nothing changes. If it
     * matches only the new one, the current index is carried over. Playback state is copied in
     * either case before the swap.
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // If the service already plays our old playlist, the index carry-over is skipped,
                // and only the playback state is copied.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when the new playlist has the same item
                    // there. Otherwise the playing item is searched by identity and then by URI.
                    // For example, if b.mp3 plays at index 3 but sits at index 5 in the new list,
                    // index 5 is chosen.
                    int curIndex = currentPlaylist.getCurrentIndex();
                    if (curIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(curIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            curIndex = newPlaylist.indexOf(currentItem);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's own
                    // current index alone.
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Dialog 2 is the track-info display and dialog 3 the indeterminate "getting track info"
     * progress; the work behind dialog 3 starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Clearing the flag on OK or cancel stops the dialog from being
                            // refilled after the next recreation.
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
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so a fresh
            // one is created next time; nothing happens if no task is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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

    /**
     * Dialog 2 is refilled on every show from the saved fields. Dialog 3 starts the right fetch
     * for the selected item: stream metadata, an asset file or a remote URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when its string is non-empty, and is otherwise GONE.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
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
            }
        } else if (id == 3) {
            final AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // A stream whose URL failed last time skips the network and shows the dialog
                    // with empty info.
                    if (isNewFailure(infoItem.uri)) {
                        trackInfoItem = infoItem;
                        final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackInfo2 trackInfo) {
                                showTrackInfo(infoItem, trackInfo);
                            }

                            @Override
                            public final void onError(String url, int error) {
                                // Only error codes -3 and -1 mark the URL as failed; other errors
                                // leave failedUrl unchanged.
                                if (error == -3 || error == -1) {
                                    failedUrl = url;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfo(infoItem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = infoItem;
                // Shared by the asset and remote tasks: it removes the progress dialog and shows
                // dialog 2 with the returned artist, album and year, or blanks when info is null.
                final TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        removeDialog(3);
                        trackInfoItem = null;
                        trackTitle = infoItem.title;
                        if (info != null) {
                            trackArtist = info.artist;
                            trackAlbum = info.album;
                            trackYear = info.year;
                        } else {
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                        }
                        trackShoutcast = "";
                        trackDescription = infoItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        trackInfoTask = null;
                        showDialog(2);
                    }
                };
                // Asset paths are resolved against the playlist folder. For example, folder
                // "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or empty folder
                // leaves "a.mp3".
                if (infoItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        final String fileName = infoItem.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoItem = null;
                                    trackInfoTask = null;
                                    trackTitle = infoItem.title;
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                    trackShoutcast = "";
                                    trackDescription = infoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any non-stream, non-asset item is fetched by its URI.
                final RemoteInfoTask uriTask = new RemoteInfoTask(callback);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{infoItem.uri});
                return;
            }
            // Posted so the progress dialog is removed after the current prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio266211.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player service if no bind is live or pending, and registers the three local
     * receivers once each; onStop unregisters them and clears the fields, so the pattern repeats
     * on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBinding) {
            playerBinding = true;
            // The bind goes to SoundboardService with its START action; the connection casts the
            // returned binder's service to AudioService.
            final Intent serviceIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
                    this, SoundboardService.class);
            serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioReceiver == null) {
            filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED triggers a new expansion, and SAVED a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio266211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Stops playback when the activity is paused without a rotation change. For example, created
     * at ROTATION_0 and paused at ROTATION_90 keeps playing, while Home at the same rotation stops
     * it. The list position is then saved.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                // Stop playback unless the activity is only being rotated
                if (initialRotation == currentRotation) {
                    final Intent stopPlayback = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopPlayback);
                }
            }
        }

        saveListPosition();

        // The configuration-change flag lasts only until the next pause.
        configChanging = false;
    }

    /**
     * Releases everything onStart set up. An expandable playlist is saved unless the manager is
     * already saving or expanding it, the sync task is cancelled, the service is unbound and the
     * receivers are unregistered.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio266211_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (playerBound)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped; setTitleText looks the title view up again when needed.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The framework calls this only when recreating the activity for a configuration change, which
     * makes it a reliable place to set configChanging before onDestroy runs.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields and flags. The scroll offset is read from the live ScrollView, and
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable(KEY_TRACKINFOITEM, trackInfoItem);
        }
        outState.putString(KEY_BAD7HTML, failedUrl);

        outState.putBoolean(KEY_SHOWINGTRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACKINFOSCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACKINFOTITLE, trackTitle);
        outState.putString(KEY_TRACKINFOALBUM, trackAlbum);
        outState.putString(KEY_TRACKINFOARTIST, trackArtist);
        outState.putString(KEY_TRACKINFOYEAR, trackYear);
        outState.putString(KEY_TRACKINFOSHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACKINFODESCRIPTION, trackDescription);
        outState.putBoolean(KEY_STARTPROGRESSWHENACTIONREADY, progressWaiting);
        outState.putBoolean(KEY_NEEDREFRESHACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLISTISEXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUSTEXT, statusText);
    }

    /**
     * Keeps or removes the share and refresh items according to the flags. If refresh progress was
     * requested before the menu existed, it is shown now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWaiting)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Checks the submenu entry that matches the current repeat mode each time the menu is about to
     * show, so the check mark follows changes made through the indicator button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkedRepeat = R.id.repeat_mode_off;
                switch (repeat)
                {
                case OFF:
                    checkedRepeat = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedRepeat = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedRepeat = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem repeatModeItem = submenu.findItem(checkedRepeat);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat and shuffle entries take effect only when a playlist exists; otherwise they fall
     * through to the superclass like unknown IDs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        boolean handled = false;
        switch(id)
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent stopPlayback = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopPlayback);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    setShuffleMode(shuffle, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    setShuffleMode(shuffle, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position first, because the list is rebuilt when the expanded
            // playlist arrives and restoreListPosition scrolls back to it.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Sharing prefers the service's now-playing title, unless it is the no_track
            // placeholder, plus the URI for web links. Without a current track in the service, the
            // local current item is used, and as a last resort the app name.
            case R.id.share:
            {
                String playerStatusText = "";
                String trackTitle;

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    trackTitle = audioService.getNowPlayingTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        playerStatusText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isWebLink())
                    {
                        if (playerStatusText.length() > 0)
                        {
                            playerStatusText += " ";
                        }
                        playerStatusText += trackItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        playerStatusText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (playerStatusText.length() == 0)
                {
                    trackTitle = ThemeHelper.getAppName(this, this.themeColor);
                    playerStatusText = getString(R.string.listening_to, trackTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playerStatusText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Leaving through Home or another user action stops playback, except during a configuration
     * change.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !configChanging)
        {
            if (audioService.isPlaying())
            {
                final Intent stopPlayback = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopPlayback);
            }
        }
    }

    /**
     * Stops playback unless the activity is only being recreated, cancels any info fetch and drops
     * the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                final Intent stopPlayback = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopPlayback);
            }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266211_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * -1 means no swatch colour, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int backColor, final int titleColor) {
        if (backColor != -1) {
            toolbarColor = backColor;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. A state
     * change redraws the rows, a position change moves the seek bar and time text, and an error
     * message replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                final int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar reference is null, for example
                // after onStop.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(formatTime(value));
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache records with the playlist and, when the player is bound, with playback. It
     * returns true when any record changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio266211 activity;

        @Override
        protected final Object doInBackground(final Object[] args)
        {
            final Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean prefetch = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // With a different playlist active in the service, AudioItem.none() stands in
                    // for the current item, so no row counts as current.
                    final boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.none();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String sourceUrl = item.uri;
                        final boolean isCurrent = item.matches(currentItem);
                        if (activity.cacheService.hasItem(sourceUrl))
                        {
                            final CacheItem info = activity.cacheService.getCacheItem(sourceUrl);
                            // A pinned record stays pinned only while caching is enabled and its
                            // file exists; otherwise it is unpinned.
                            if (info.pinned)
                            {
                                if (!(cacheEnabled && activity.cachedFileExists(info.fileName)))
                                {
                                    activity.cacheService.setItemPinned(sourceUrl, false);
                                    result = true;
                                }
                            }
                            else if (info.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cachedFileExists(info.fileName))
                                {
                                    activity.cacheService.setItemPinned(sourceUrl, true);
                                } else {
                                    activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            /*
                             * Start downloading any item that's queued.
                             */
                            final CacheItem.CacheState state = info.state;
                            if (prefetch && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            /*
                             * Correct the state if it was left playing or streaming although the
                             * item isn't the one being played.
                             */
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrent))
                            {
                                activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current row's record is made to mirror the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused. Other player states leave it
                        // unchanged.
                        if (isPlayingPlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player, only the pin and download reconciliation runs; continue
                    // skips setting result for records that needed no change.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String sourceUrl = item.uri;
                        if (activity.cacheService.hasItem(sourceUrl))
                        {
                            final CacheItem info = activity.cacheService.getCacheItem(sourceUrl);
                            if (info.pinned)
                            {
                                if (cacheEnabled && activity.cachedFileExists(info.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemPinned(sourceUrl, false);
                            }
                            else if (info.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cachedFileExists(info.fileName))
                                {
                                    activity.cacheService.setItemPinned(sourceUrl, true);
                                } else {
                                    activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }

                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a boxed boolean, so the cast and unboxing here hold; nothing
            // is redrawn after a cancel.
            final Boolean shouldNotify = (Boolean) result;
            if (!isCancelled() && shouldNotify)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * False for a null URL or the URL that failed last, so such requests go straight to empty
     * info.
     */
    private final boolean isNewFailure(final String url) {
        return url != null && !url.equals(failedUrl);
    }

    /**
     * The playlist object is passed through the manager's static setter, not the Intent, which
     * carries only the action and file name.
     */
    private final void savePlaylist() {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266211.PlaylistManager.action.SAVE",
                null,
                this,
                Audio266211_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266211_playlist.json");
        Audio266211_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row. -1, which means no row is fully visible, becomes 0. The
     * commit is synchronous, so refresh can read it back at once.
     */
    private final void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LISTINDEX, index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 if none was saved.
     */
    private final void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(KEY_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the playlist, then restores the
     * scroll position. Pending auto-play starts only if the service is stopped, or paused on a
     * different playlist, so a playing or paused track of this playlist is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266211);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                boolean playNow = false;
                if (audioService.isStopped()) {
                    playNow = true;
                } else if (audioService.isPaused()) {
                    if (!isPlayingPlaylist) {
                        playNow = true;
                    }
                }
                if (playNow) {
                    playTrackAt(autoPlayIndex);
                }
                // Clean up
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                boolean playNow = false;
                if (audioService.isStopped()) {
                    playNow = true;
                } else if (audioService.isPaused()) {
                    if (!isPlayingPlaylist) {
                        playNow = true;
                    }
                }
                if (playNow) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to auto-play, this return skips the clear below, where
                // autoPlayFirst is already false.
                return;
            }
            // Clean up
            autoPlayFirst = false;
        }
    }

    /**
     * Selects the row, hands the playlist to the service and sends a play action with the index.
     * Nothing is sent unless the adapter has an item at that position and the service is bound.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            // Select the track in the playlist
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            final AudioItem item = (AudioItem) adapter.getItem(position);
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                    startService(intent);
                    // The title view reference is dropped so setTitleText looks it up again.
                    titleView = null;
                    // If the connection was lost, the play Intent is reused to bind again;
                    // onServiceConnected will then reconcile playlists.
                    if (!playerBound) {
                        playerBinding = true;
                        bindService(intent, playerConnection, BIND_AUTO_CREATE);
                    }
                }
            }
        }
    }

    /**
     * Sends the selected track to SetRingtoneService with its folder and RingtoneManager type. It
     * refuses when external storage is not mounted, when the index is invalid, for live streams,
     * and for ringtones on devices without telephony; each refusal shows its own toast.
     */
    private void setItemAsSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    final String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by this activity; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        final int labelId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(labelId);
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then OFF apply only
     * when loadRepeatMode returns null.
     */
    private final Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Reads the constant name written by setRepeatMode and defaults to OFF. The stored string must
     * be a RepeatMode name for valueOf to succeed.
     */
    private final Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", 0);
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEATMODE,
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same as loadRepeatMode, defaulting to SEQUENTIAL.
     */
    private final Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", 0);
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLEMODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Expanding the refresh item's action view shows progress.
     */
    private final void showRefreshAction() {
        boolean progressAction = false;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            // The menu isn't ready yet; remember to show progress once it is
            progressAction = true;
        }
        progressWaiting = progressAction;
    }

    private final void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWaiting = false;
    }

    /**
     * Same precedence as getRepeatMode: the stored preference, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private final Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Seeds the manager with an empty playlist carrying path, source, modes and owner. Unlike
     * onCreate, no tracks are added; the four track resource IDs travel in the Intent, and
     * SAVE_AFTER_EXPANDING asks the manager to save the result. Progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private final void expandPlaylist()
    {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266211.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio266211_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio266211/playlist_11";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio266211_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266211_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266211_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266211_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266211_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266211_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds; 0
     * and DateUtils.DAY_IN_MILLIS are the values used here.
     */
    private final void loadPlaylist(final long ifOlderThan)
    {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266211.PlaylistManager.action.LOAD",
                null,
                this,
                Audio266211_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266211_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThan);
        startService(intent);
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the local one and reach
     * the service; a failed load triggers an expansion; an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: true when the bound service has no playlist or is
                // playing the old local one, so it should follow the new one.
                final boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The current user modes are read before the swap and then forced onto the new
                // playlist, overriding whatever was stored with it.
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio266211_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again right away; expanded ones are saved by the
                    // manager because of SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist, the playlist is rebuilt by expansion instead.
                expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode origRepeatMode = getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio266211_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evretec.ringtones.Audio266211.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The status extra must be a PlaylistStatus constant name for valueOf; only
                    // ERROR_EXPANDING acts, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists, and the two playlists match.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
                true;
    }

    /**
     * Parks the request and explains the need. OK opens the system write-settings page for this
     * package with request code 50, handled in onActivityResult; cancel or dismiss clears the
     * parked values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.evretec.ringtones"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Clean up
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clean up
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager also
     * counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        final TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
