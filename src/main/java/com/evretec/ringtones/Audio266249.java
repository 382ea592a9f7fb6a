/*
 * Drives a soundboard screen that lists audio tracks, plays them through a bound audio service,
 * and lets the user set a track as ringtone, notification or alarm sound. The track list comes
 * straight from resource arrays, or, when it is expandable, from a playlist manager service. That
 * service loads a saved JSON copy or expands and saves a fresh one, and answers through local
 * broadcasts. onStart binds the player and registers three receivers; onStop undoes both, saves an
 * expandable playlist and cancels cache work. A ringtone request passes a write-settings screen
 * and a storage permission before the ringtone service starts, and the pending choice is kept in
 * two fields between the steps.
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

import java.io.File;
import java.io.IOException;

public class Audio266249 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Holds a ringtone choice that is waiting on a permission step: the menu group (1 ringtone, 2
     * notification, 3 alarm) and the list position. Both go back to -1 once the step ends, whether
     * it succeeds, is refused or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int sentinelA = 0xDFFFFFFF, sentinelB = 0xDFFFFFFF;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind starts, before onServiceConnected sets serviceBound, so an onStart in
     * between does not bind twice. It is cleared together with serviceBound on unbind.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    private boolean titleVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate. A rotation recreates the activity, so onPause
     * compares the current rotation with this one to tell a rotation from the user leaving.
     */
    private int initialRotation = -1;
    private PlaylistLoader pendingLoad;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is played and reset once
     * both the service and the playlist are ready, in whichever of onServiceConnected or
     * refreshList comes second.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    int themeColor = -1; // -1 means not yet set
    /**
     * Set only by onRetainCustomNonConfigurationInstance and cleared in onPause. While it is set,
     * onDestroy and onUserLeaveHint skip stopping playback.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * starts the spinner then. It is saved and restored with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is made true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the track list is built through the playlist manager (loaded from JSON or expanded)
     * rather than directly from resource arrays. It decides saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private LocalBroadcastManager broadcastManager;

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // titleVisible records what this run applies and is then flipped. Starting from
                // false, the first run hides the view, the second shows it, and so on; nothing
                // happens while the view has not been looked up yet.
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays. Each run moves the seek bar and time label to
     * the service position and reposts itself only if playback goes on, so the loop ends by itself
     * when playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view. A run that fires
                        // after onStop finds seekBar null and skips the seek-bar update.
                        seekBar.postDelayed(Audio266249.this.progressUpdater, 1000L);
                    }
                    return;
                }
                updateServiceState();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final int resTitleId = R.string.Audio266249_activity_title;
        setToolbarTitle(resTitleId);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A value already set is kept; -1 means the theme color still has to be read.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        boolean showingInfo = false;
        // See if we have saved values for some vars
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote under the same keys. showingInfo also turns
            // true when a track-info lookup was in progress (GettingTrackInfo present), so the
            // playlist load below passes a max age of 0 instead of one day.
            showingTrackInfo = showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status or error line is shown again at once; setTitleText also keeps it in
            // statusText for the next save.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. After recreation autoPlayTrack stays -1,
        // so the new instance does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Three cases follow. If the manager is idle and the list is expandable, the saved JSON
        // copy is loaded. If the manager is idle and the list is fixed, it is built here. If the
        // manager is busy, the code waits for its broadcast.
        if (! Audio266249_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is not currently being loaded or expanded by the playlist manager
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266249_track_types, R.array.Audio266249_track_files);
            if (playlistExpandable) {
                // Load the playlist from a JSON file so we don't have to expand it
                needRefresh = true;
                // The max age is 86,400,000 ms (1000 * 60 * 60 * 24, one day) normally, and 0 when
                // track info is showing or being fetched. The int product fits because it is below
                // 2^31.
                long maxAgeMilliSecs = ! showingTrackInfo && ! showingInfo ? 1000 * 60 * 60 * 24 : 0; // 1 day if not showing track info
                loadPlaylist(maxAgeMilliSecs);
                // Playlist will be refreshed after receipt of the PLAYLIST_LOADED broadcast.
            } else {
                // Create the playlist from the (custom) track list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A fixed list is built at once from the four resource arrays, under the same
                // playlist id that expandPlaylist uses, with the stored shuffle and repeat modes
                // applied.
                builder.playlistId = "Audio266249/playlist_49";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio266249_track_files, R.array.Audio266249_track_titles, R.array.Audio266249_track_descriptions, R.array.Audio266249_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Runs only on a fresh start; after recreation playlistExpandable and needRefresh
            // already came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266249_track_types, R.array.Audio266249_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio266249_PlaylistManager.isExpanding(this)) {
                // Playlist is currently expanding; the PLAYLIST_EXPANDED broadcast will trigger refreshList().
                startRefreshing();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation baseline for onPause.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    private static boolean updateServiceState() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updateCachedPlaylist() {
        return false;
    }

    private static boolean updateDownloadStates() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266249_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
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
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 stands for no swatch color, in which case the previous toolbar color is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start, so a preference change made elsewhere applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player service with BIND_AUTO_CREATE, which creates the service if needed; the
        // result arrives in playerConnection.onServiceConnected. This runs on every start because
        // onStop unbinds.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            service.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a start/stop cycle leaves exactly one registration.
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and errors.
            // AudioServiceReceiver drops them unless the service plays this list.
            IntentFilter receiverFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Outcomes reported by the ringtone service.
            IntentFilter expansionReceiverFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            expansionReceiverFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            expansionReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, expansionReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Results of the playlist manager's LOAD, SAVE and EXPAND requests, plus its errors.
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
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
        // Stops playback when the user leaves, but not when the pause comes from a rotation.
        // Example: created at ROTATION_0 and paused at ROTATION_90, the rotations differ and the
        // track keeps playing; paused at ROTATION_0, it is stopped. A null display skips the
        // check, and playback continues.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    // Stop the audio unless the pause comes from a rotation
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
        }
        // The scroll position is saved on every pause so refreshList can restore it.
        saveScrollPosition();
        // Reset here. During a configuration change, onRetainCustomNonConfigurationInstance runs
        // after onStop and sets it again before onDestroy.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back to its JSON file unless the manager is already saving
        // or expanding it.
        if (playlistExpandable && ! Audio266249_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) makes the sync loop stop at its next isCancelled check and suppresses its
        // adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only after a completed connection. Both flags are cleared so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropped so the views are looked up again after the next start. This also makes a
        // progressUpdater run that is still pending skip the seek bar.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears progressWhenReady.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // Stops playback on final destruction, but not while retainingInstance is set by a
        // configuration change.
        if (audioService != null && ! retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        // A running track-info lookup is cancelled and dropped, along with the pending item and
        // the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout when the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
        // Stops playback when the user leaves the screen by their own action, unless
        // retainingInstance is set.
        if (audioService != null && ! retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called for configuration changes, after onStop and before onDestroy, so onDestroy sees
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item whose info was being fetched is saved so onCreate can mark track info as
        // showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read live only while the dialog is shown; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the "listening to" text for an item: its title with artist, album and year,
     * followed by the URL for remote items.
     * @param item the item to be described
     * @return the description for the item
     */
    private String describeItem(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String TITLE_PREFIX = " (";
                final String TITLE_SEPARATOR = ", ";
                final String TITLE_SEPARATOR2 = ", ";
                final String TITLE_SUFFIX = ")";
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                String title = "";
                // Example: title Bell, artist Band, album Tones and no year give "Bell (Band,
                // Tones)". Title Bell with only an album gives "Bell (Tones)". With none of the
                // three, the result is just "Bell".
                if (hasArtist || hasAlbum || hasYear) {
                    title += item.title + TITLE_PREFIX;
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += TITLE_SEPARATOR + item.album;
                        }
                        if (hasYear) {
                            title += TITLE_SEPARATOR2 + item.year;
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            title += TITLE_SEPARATOR2 + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += TITLE_SUFFIX;
                } else {
                    title = item.title;
                }
                // Remote items get their URL appended after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                sb.append(title);
            } else if (item.url != null && item.url.length() > 0) {
                sb.append(item.url);
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String contentName = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        // The list position is stored as the menu item id and the action as the group id (1
        // ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected decodes both. An
        // invalid position gets no header and no items.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio; hasTelephony also answers true when no
            // telephony manager exists.
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids here are list positions; -1 is left to the base class.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 opens the track-info progress dialog (id 3); onPrepareDialog for that id starts
        // the lookup for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need the system write-settings right. Without it the user is
            // sent to the settings screen, and the choice resumes in onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
            } break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
            } break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
            } break;
            // Share sends a plain-text ACTION_SEND with describeItem's text, falling back to the
            // app name when that text is empty.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String title = describeItem(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
            } break;
            // Group 11 downloads the item into the cache and plays it when the download completes.
            case 11:
                downloadAndPlay(position);
                break;
            // Group 12 queues a cache download without playing, and only for cacheable, non-live
            // items. Without a bound cache service, the request goes to AudioCacheService as a
            // started DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && ! item.source.isLive()) {
                        if (cacheService == null) {
                            // Normally we should only get here if the cache service hasn't been bound yet
                            Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(item.url);
                        }
                    }
                }
                break;
            // Group 13 cancels a running download, which needs the bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            // Groups 14 and 15 both just play the track.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the chosen position is the current track of
            // the playlist the service holds; auto-advance is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            // Group 18 sets the item's recorded cache size to 0. If the item is the current track,
            // the player is reset first. The list is redrawn only when something was cleared.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(position), 0);
                        }
                        cleared = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUrl(position), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, through the bound service or a started DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService == null) {
                            // Normally we should only get here if the cache service hasn't been bound yet
                            Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(item.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets the chosen sound once storage may be written. The type doubles as the permission
     * request code, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
     * notification and alarm. Both pending fields are stored first because the flow may go on in a
     * dialog or a permission callback.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, a confirm dialog explains why. OK asks the system
            // again; Cancel or back clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio266249.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    } break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingPosition = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                // Process continues in onRequestPermissionsResult()...
            }
        } else {
            // With the permission already held, the sound is set at once. Menu group 3 maps to
            // RingtoneManager.TYPE_ALARM, whose constant is 4, not 3.
            switch (type) {
                case 1:
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the menu group passed as type; any other code goes to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending choice is cleared in every case, whether granted or not.
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * Below API 23 (Build.VERSION_CODES.M), writing system settings needs no runtime grant, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the user to grant WRITE_SETTINGS. OK opens the system screen for this package with
     * request code 50, and onActivityResult picks up from there; Cancel or back clears the pending
     * choice.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. The grant is checked again because the result
        // code does not carry it. If granted, the stored choice goes on to the storage-permission
        // step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable list is refreshed from the manager's last status.
        // EXPANDED triggers a new expansion, and SAVED reloads the JSON copy with a one-day max
        // age. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266249_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 1000 * 60 * 60 * 24; // 1 day
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    /**
     * Current status or error line; it is saved with the instance state and shown again in
     * onCreate.
     */
    private String statusText;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track-info dialog. Its inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. OK
            // and cancel both clear showingTrackInfo.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            // Dialog 3 is the spinner shown while track info is fetched. Cancelling it stops the
            // task and removes the dialog, so the next showDialog(3) builds it anew; with no task
            // running, the cancel does nothing more.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio266249.this);
                dialog = progressDialog;
                progressDialog.setMessage(Audio266249.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio266249.this.removeDialog(3);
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
     * Text shown by dialog 2, filled by the lookups and kept across recreation in the instance
     * state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the page passed to the last stream-lookup error callback for codes -3 or -1; volatile
     * so a write from that callback is seen by other threads.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    boolean showingTrackInfo;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills the dialog from the trackInfo fields. Each optional section (artist,
                // album, year, stream status, description) shows its heading, line and text only
                // when its value is non-empty, and sets all three to GONE otherwise, so no empty
                // headings remain.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    // Track title
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Stream status metadata
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            // Without a description view the switch is left here, which skips the
                            // scroll restore.
                            break;
                        }
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the dialog has laid out. It restores
                            // the offset saved before recreation, or 0 after a fresh lookup.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried for stream status. A lookup runs only when the
                    // item's URL differs from lastBadHtml; otherwise the dialog is filled at once
                    // from an empty info record.
                    if (item.source.isLive()) {
                        // Only poll for stream metadata if the page differs from the last one that failed
                        if (hasNewBadHtml(item.url)) {
                            pendingItem = item;
                            // The task runs on item.url, and onMetadata passes the result to
                            // showTrackInfo.
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                                @Override
                                public void onError(String html, int errorCode) {
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = html; // prevents us from re-polling a page that does not contain a stream URL
                                    }
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            // lastBadHtml is the same, so don't bother polling again
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Shared by the asset and remote paths. It closes the spinner, copies
                        // title and description from the item, takes artist, album and year from
                        // the metadata (empty strings when there is none), and opens dialog 2 at
                        // scroll 0.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo metaData) {
                                removeDialog(3);
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                if (metaData != null) {
                                    trackInfoArtist = metaData.artist;
                                    trackInfoAlbum = metaData.album;
                                    trackInfoYear = metaData.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                infoTask = null;
                                showDialog(2);
                            }
                        };
                        // Assets are read through a file descriptor; anything else is read by URL.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String asset = item.url;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder sounds and url bell.mp3 open sounds/bell.mp3; a
                                // null or empty folder opens bell.mp3.
                                if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                                    asset = playlist.folder + "/" + asset;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            pendingItem = null;
                                            infoTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio266249.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True when url is non-null and differs from the stored lastBadHtml; a null url always gives
     * false.
     */
    private boolean hasNewBadHtml(String url) {
        boolean newBadHtml = url != null && ! url.equals(lastBadHtml);
        return newBadHtml;
    }

    /**
     * Fills the track-info fields from a stream lookup and shows dialog 2. infoTask and
     * pendingItem are cleared first, so the spinner's cancel listener and onSaveInstanceState no
     * longer see a pending lookup. The UI work is posted to handler, which belongs to the thread
     * that created the activity.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // TrackInfo2.empty() is compared by reference. With a song title, the dialog
                    // title becomes the item title, a blank line and then the song title. The
                    // status text lists online or offline state, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String LINE_SEPARATOR = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + LINE_SEPARATOR + LINE_SEPARATOR + trackInfo.getSongTitle() : item.title;
                        shoutcastInfo =
                            getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LINE_SEPARATOR +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + LINE_SEPARATOR +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + LINE_SEPARATOR +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + LINE_SEPARATOR +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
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
                    showDialog(2);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Needs a bound cache service and a non-empty name. The service turns the cache file name into
     * a path, which is then checked on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Looks the view up lazily and caches it; nothing happens when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Also records the text in statusText, so it survives recreation even when the view is
     * missing.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True when the bound service holds a playlist that matches the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder hands out the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateServiceState();
            if (playlist != null && audioService != null) {
                // Three cases. If the service holds a matching non-empty list, that instance is
                // adopted here, keeping its current index and state, and given to the adapter. If
                // it holds nothing or an empty list, ours replaces it. If it holds a different
                // list, that list is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(updateCachedPlaylist());
                        updateCachedPlaylist();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(updateCachedPlaylist());
                }
                updateCachedPlaylist();
                // A track requested by the launch intent wins over autoPlayPending; both are
                // cleared once handled.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service from the binder, then calls selectFile and mergeAndDelete with the
            // two cache file names before updateCachedPlaylist runs.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266249_cache.dat");
            updateCachedPlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingLoad is dropped when the cache service goes away.
            cacheBound = false;
            pendingLoad = null;
            updateCachedPlaylist();
        }
    };

    @Override
    public void onClick(View v) {
        if (null != v) {
            switch (v.getId()) {
                // Play hands our playlist to the service and asks it to play the current index, or
                // 0 when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
                        service.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackNum);
                        service.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        startService(service);
                        String eventName = getEventName();
                        String contentName = getActivityTitleForAnalytics();
                    }
                } break;
                case R.id.pause: {
                    if (audioService != null) {
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                } break;

                case R.id.stop: {
                    if (audioService != null) {
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                } break;

                // Previous and next go through the service only when it plays this list. Otherwise
                // only the local current index moves, and the list is redrawn to show it.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent service = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(service);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent service = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(service);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;

                // Toggles between SEQUENTIAL and SHUFFLE and shows the new state in the shared
                // toast.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        String format = getString(R.string.audio_shuffle_is_on);
                        applyShuffleMode(mode, format);
                    } else {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        String format = getString(R.string.audio_shuffle_is_off);
                        applyShuffleMode(mode, format);
                    }
                } break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                } break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // When enabled, the share item is pinned to the toolbar with an icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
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
        // The refresh item exists only for expandable lists. If a spinner was asked for before the
        // menu existed, it starts now that refreshMenuItem is set.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the repeat submenu entry for the current mode; repeat_mode_off covers OFF and any
        // other value.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Yields soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position and asks the manager for a fresh expansion.
                // The spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
                saveScrollPosition();
                expandPlaylist();
                String eventName = getEventName();
                String contentName = getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            // The submenu choices apply without a toast (null message) and count as handled only
            // when a playlist exists; otherwise the base class gets them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    applyShuffleMode(mode, null);
                    handled = true;
                }
            } break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    applyShuffleMode(mode, null);
                    handled = true;
                }
            } break;
            case R.id.share: {
                String title = "";
                // Share text prefers the service's current track: its title, unless it is the
                // no_track placeholder, plus the URL for remote items. Otherwise the playlist's
                // current item is described, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playlistTitle = audioService.getCurrentTitle();
                    if (playlistTitle != null && playlistTitle.length() > 0 && ! playlistTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, playlistTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                handled = true;
            } break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist, then stores it by enum name in shared
     * preferences, where getRepeatMode reads it first. commit writes synchronously. The single
     * toast is reused, so quick taps replace its text instead of queueing toasts; a null or empty
     * message shows none.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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
     * Same steps as applyRepeatMode, for the shuffle mode stored under SHUFFLE_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The stored preference wins. getSavedRepeatMode defaults to OFF, so the playlist, service and
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * As with getRepeatMode, the stored value defaults to SEQUENTIAL, so the fallbacks apply only
     * when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row stored by saveScrollPosition, or to 0 if none was
     * stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible (for example, an empty list) and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. An empty
     * playlist carrying the id, modes and owner is set as the manager's current playlist before
     * the intent is sent. The manager is told to save the result to the JSON file and answers with
     * PLAYLIST_EXPANDED; the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266249.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio266249_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio266249/playlist_49";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio266249_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266249_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266249_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266249_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266249_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266249_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Asks the manager to read the saved JSON copy, passing the age limit. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266249.PlaylistManager.action.LOAD",
                null, this,
                Audio266249_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266249_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then restores the scroll
     * position. A pending autoplay starts only if the service is stopped, or paused on a different
     * playlist, so a paused track of this list is not restarted. Without a bound service nothing
     * is consumed, and onServiceConnected handles it later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266249));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatch)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // Adopts the service's current position in a newly loaded playlist and hands the playlist to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // A service list that matches the shown playlist keeps the new list's own index. A list
        // that matches neither the shown nor the new list makes the method return without handing
        // anything over. Otherwise the current index is carried over. Example: the service is at
        // index 3; the new list has a different item there and the same item at 5, so index 5 is
        // used. An invalid result is not applied. The playback state is then copied and the new
        // list is given to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (! serviceList.matches((Object) playlist)) {
                    if (! serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Selects the track locally, then asks the service to play that index with auto-advance off.
     * The item is read through the adapter, so nothing plays before refreshList has created it.
     * titleView is dropped so it is looked up again. If the service is not bound yet, the same
     * intent is used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            startService(service);
            titleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts a cache download whose completion plays the track. The PLAY intent carries the index,
     * playlist id, manager action prefix, title and a PendingIntent that reloads the saved
     * playlist, and is itself wrapped in a PendingIntent. Each PendingIntent gets its own code
     * from RequestCodes.next(); with flags 0, intents that differ only in extras would otherwise
     * share one record with the old extras. Live or non-cacheable items are ignored.
     */
    private void downloadAndPlay(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isCacheable() && ! item.source.isLive()) {
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = item.title;
                // The track to play once the download completes
                Intent serviceIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                if (currentPlaylist != null) {
                    serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                }
                serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266249_PlaylistManager.getActionPrefix());
                if (title != null && ! title.isEmpty()) {
                    serviceIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                }
                Intent loadIntent = Audio266249_PlaylistManager.newLoadIntent(this, "Audio266249_playlist.json");
                serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                if (autoplayIntent != null) {
                    if (cacheService != null) {
                        cacheService.download(item.url, false, true, autoplayIntent);
                    } else {
                        // Normally we should only get here if the cache service hasn't been bound yet
                        Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
                        cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(cacheIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * defers this to onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean startNow = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startNow = true;
        }
        progressWhenReady = ! startNow;
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist to save is handed over through the manager's current-playlist slot, so it is
     * set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266249.PlaylistManager.action.SAVE",
                null, Audio266249.this,
                Audio266249_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266249_playlist.json");
        Audio266249_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED: playlistMatch is computed before the playlist field changes, so it tells
            // whether the service held no list or the old one. The loaded list then replaces the
            // shown one with the stored modes reapplied. It is synced with the service, shown, and
            // saved back, and it is given to the service when the service's list matched.
            if ("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266249_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateDownloadStates();
                    updateServiceState();
                    updateCachedPlaylist();
                }
            } else if ("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266249_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCachedPlaylist();
                }
                stopRefreshing();
            } else if ("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.evretec.ringtones.Audio266249.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action here, and it ends the spinner. valueOf throws
                // on a status name outside PlaylistStatus.
                String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                        } break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast it receives leads to updateCachedPlaylist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCachedPlaylist();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name;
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
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        return name;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and, for TYPE_RINGTONE only, a phone radio. When all pass, SetRingtoneService gets the item,
     * the playlist folder and the type. Each failure shows its own toast; those for storage and
     * live streams name the sound type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (! item.source.isLive()) {
                        if (type != RingtoneManager.TYPE_RINGTONE || hasTelephony()) {
                            Intent intent = new Intent(Audio266249.this, SetRingtoneService.class);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio266249.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(Audio266249.this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio266249.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio266249.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(Audio266249.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False only when the telephony manager reports PHONE_TYPE_NONE, as on a device without a
     * phone radio; a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, as are all broadcasts while no
            // service is bound.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws every row.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int type = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar to the broadcast position, or to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    updateServiceState();
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // An error message is shown as the status line and kept in statusText.
                String errorString = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTitleText(errorString);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio266249 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and isCurrentItem is computed against it.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is tested on each pass, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (! (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! isCurrentPlaylist || ! isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused. When the player is stopped, the entry is left
                            // as it is and changed is not touched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the pinned and DOWNLOADED reconciliation runs; queued
                    // downloads and play states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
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
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
