/*
 * Shows a soundboard screen that lists a playlist of tracks, plays them through a bound audio
 * service and keeps the list, the service and an audio cache service in step. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by a separate playlist
 * manager service, which reports back through local broadcasts that PlaylistManagerReceiver turns
 * into an adopted playlist. A row's context menu can set the track as ringtone, notification or
 * alarm sound after a chain of write-settings and storage permission steps that carry the request
 * in pendingType and pendingPosition. It can also download, cancel, delete or play cached copies,
 * or fetch track metadata into a progress dialog and then an info dialog. Repeat and shuffle modes
 * are kept in shared preferences and pushed to both the playlist and the service, and the list's
 * scroll position is saved on pause and refresh and restored whenever the adapter is set.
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
 * Passes itself three times to the PlaylistAdapter it creates in updateListAdapter, once as the
 * context, once as the row-click listener and once as the context-menu listener; button clicks
 * arrive through onClick and are told apart by view id.
 */
public class Audio266207 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; handed to loadPlaylist as the maximum age of a saved
     * playlist, except in onCreate while track info is pending, where 0 is sent.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;  // 1 day

    /**
     * Dialog ids used with showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills the dialog for each id.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GET_METADATA_ID = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; permission
     * requests use the sound types 1 to 3 as their codes, which arrive through
     * onRequestPermissionsResult instead.
     */
    private static final int CANWRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Same file name goes to the playlist manager for load, save and expand, and to the load
     * intent nested in a download-and-play request, so all of them read and write one saved
     * playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio266207_playlist.json";
    /**
     * Set as the expander path both when the playlist is built directly in onCreate and when
     * expansion is requested in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio266207/playlist_7";
    /**
     * Shared preferences file for repeat and shuffle modes; the list scroll position is kept apart
     * in this activity's own getPreferences store.
     */
    private static final String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFKEY_SHUFFLE_MODE = "SHUFFLE_MODE";
    private static final String PREFKEY_LIST_INDEX = "listIndex";
    /**
     * Int extra naming a row to play on launch; read only on a fresh create, so a recreated
     * activity does not play it again.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * Platform line separator used to join the lines of stream metadata in setStreamTrackInfo.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    protected static final String ACTIVITY_TITLE = "Soundboard";

    /**
     * Keys below are written in onSaveInstanceState and read back in onCreate; the scroll key is
     * written only while the info dialog is showing, and its read defaults to 0.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text put in the track title view by setStatusText; saved and restored so the message
     * survives recreation.
     */
    private String statusText;
    /**
     * Set when the binding to the soundboard service connects and cleared in onDestroy; null until
     * then, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection; while it is null, context actions for download and delete
     * send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper before it is used for the app
     * name in share text.
     */
    int themeColor = -1;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view's offset into trackInfoScrollY.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Text fields shown in the info dialog; a null or empty value hides that field's heading, line
     * and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; non-null means the progress dialog is pending, and it
     * is saved as a parcelable so a recreated activity treats track info as showing.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from the stream-info error callback for codes -1 and -3 and compared with an item uri in
     * isNewBadHtml; volatile so a write from any thread is seen by later reads, and saved across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager; decides whether onCreate loads,
     * onRestart reloads or re-expands, and onStop saves.
     */
    private boolean playlistIsExpandable;
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause; while true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and again once needRefresh is false and the item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it later; also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefresh;

    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private int toolbarColor;

    /**
     * Hold a set-as-sound request across the permission round trips; -1 means none. Type 1, 2 and
     * 3 mean ringtone, notification and alarm, matching the context menu group ids and the
     * permission request codes.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so repeated mode toggles replace the shown text instead of queueing a new toast each
     * time.
     */
    private Toast toast = null;
    private int savedFlagsA = -536870913;
    private int savedFlagsB = -536870913;
    /**
     * With serviceBindRequested, keeps onStart from binding again while an earlier bind is still
     * waiting to connect; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Decide which set-as and share entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected acts on; with shareEnabled false, group 4 is never added.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareInActionBar = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread; used to defer dialog
     * changes out of onPrepareDialog and task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause stops playback only when the rotation still
     * equals it.
     */
    private int lastRotation = -1;
    /**
     * Row to play once the service and playlist are both ready; -1 means none, and each consumer
     * resets it so it fires at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, either adopts the service's playlist when it matches this screen's, or hands
     * this screen's playlist to the service when the service holds none or an empty one; then runs
     * any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to its service; every later use of audioService
            // checks for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist activeList = audioService.getPlaylist();

                // A non-empty service playlist that does not match is left in place, so another
                // screen's playback is not replaced.
                if (activeList != null && activeList.size() != 0) {
                    if (playlist.matches(activeList)) {
                        // Adopting the service's own object keeps the shown current row and state
                        // in line with what is playing; the adapter is told to redraw from it.
                        playlist = activeList;
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) adapter.setPlaylist(activeList);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                }

                // The launch extra wins over playFirstTrack; both are cleared so a later reconnect
                // does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        // Only clears the bound flag; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // On connect the cache service is pointed at the file named audio_cache.dat and then
            // given this screen's own cache file name for mergeAndDelete, in that order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio266207_cache.dat");
        }

        // Losing the cache service also drops playlistLoader.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the time label and then flips it; since it starts false,
     * the first tick hides the label and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing; it stops rescheduling once playback stops or the service or
     * seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
            }
            else if (seekBar == null) {
            }
            else {
                int position = audioService.getPosition();

                // -1 means no position; the bar still receives it and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);

                    // Looked up lazily because the view reference is not set in onCreate.
                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
                else {
                    seekBar.setProgress(position);

                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266207_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TITLE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the user returns from the write-settings screen, a granted permission moves a pending
     * request on to the storage step; a refusal drops it. Other request codes fall through, and
     * super is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CANWRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestStoragePermissionAndSet(pendingType, pendingPosition);
                    }
                }
                else {
                    pendingType = -1;
                    pendingPosition = -1;
                }

                break;
            }
            default : {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons, shuffle and repeat indicators, dispatched by view id; the transport
     * actions need a bound service, and a click does nothing while audioService is null.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Pushes this playlist to the service before the play intent, so the track index in
            // the extra refers to this list; with no playlist the index is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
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
                // When the service holds this playlist, the service rewinds; otherwise only the
                // local selection moves back and the rows are redrawn, with a toast when there is
                // no playlist.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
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
                // Same split as previous: the service skips when it holds this playlist, otherwise
                // the local playlist advances with reason MANUAL.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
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
                // Toggles between the two shuffle modes; any mode other than SEQUENTIAL goes back
                // to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String msg;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, msg);
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String msg;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                switch (repeatMode) {
                case OFF : {
                    msg = getString(R.string.repeating_current_song);
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, msg);
                    break;
                }
                case ONE_TRACK : {
                    msg = getString(R.string.repeating_all_songs);
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, msg);
                    break;
                }
                case ALL_TRACKS : {
                    msg = getString(R.string.repeat_is_off);
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, msg);
                    break;
                }
                default : {
                    break;
                }
                }
            }
        }
    }

    /**
     * The menu item id carries the row index and the group id carries the action, as set in
     * onCreateItemContextMenu; an id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound. Without
            // permission to write system settings the user is asked first, and the request resumes
            // in onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;
            }
            // Shares the row's now-playing text as plain text; a missing playlist or row shows a
            // toast and no share starts.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String msg;

                    if (playlist == null) {
                        msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            msg = buildNowPlayingText(item2);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            // Download then play: a play PendingIntent for this row, carrying its index, playlist
            // id, manager prefix, title and a nested PendingIntent that reloads the saved
            // playlist, is handed to the cache service to fire after the download. Live and
            // non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load intents stay distinct PendingIntents.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this,
                                                       AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio266207_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio266207_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // With no bound cache service the request goes out as a DOWNLOAD
                            // intent with the autoplay extras; otherwise the service's download
                            // method gets the same PendingIntent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            else {
                                audioCacheService.download(item2.uri, false, true, playPendingIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Download only; the fallback intent sets AUTOPLAY to false and carries no play
            // intent.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(item2.uri);
                        }
                    }
                }

                break;
            }
            case 13: {
                // Cancel works only through a bound cache service; there is no intent fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }

                break;
            }
            // Both groups play the row, the same as a row click.
            case 14:
            case 15: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track.
            case 16: {
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case 17: {
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }
            // When the row is the service's current track, playback is reset and its cached size
            // set to 0; for other rows only the cache size is reset, which needs the cache
            // service. Rows are redrawn if either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean streaming = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }

                        streaming = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        streaming = true;
                    }

                    if (streaming) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Deletes the cached copy, through the service when bound or a DELETE intent when not.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }

                break;
            }
            // Stores the row's item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch for gettingTrackInfoItem.
            case 6 : {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null) {
                        gettingTrackInfoItem = item2;
                        showDialog(DIALOG_GET_METADATA_ID);
                    }
                }

                break;
            }
            default : {
                handled = super.onContextItemSelected(item);
                break;
            }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the list view, restores saved state, reads any launch auto-play row, then either
     * requests a saved playlist from the manager, builds one directly from resources, or waits for
     * a load or expansion already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266207_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean wasShowingTrackInfo = false;

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Everything restored here is written by onSaveInstanceState; a saved status text is shown
        // again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A metadata fetch in progress also counts as track info showing, which makes the
            // saved playlist load below ignore its age.
            wasShowingTrackInfo = (gettingTrackInfoItem != null) || wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);

            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // Only a fresh launch reads the auto-play row, so recreation does not play it twice.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set false here, so the playlist is never played from row 0 unless something sets this
        // flag again later.
        playFirstTrack = false;

        // Only one load or expansion runs at a time; if the manager is already busy, its broadcast
        // will deliver the playlist instead.
        if (!Audio266207_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio266207_track_types, R.array.Audio266207_track_files);

            // The load result arrives in PlaylistManagerReceiver; a PLAYLIST_NOT_LOADED broadcast
            // there starts an expansion instead.
            if (playlistIsExpandable) {
                needRefresh = true;

                // Load the saved playlist; a fresh load ignores its age while track info is pending.
                loadPlaylist((showingTrackInfo || wasShowingTrackInfo) ? 0 : DEFAULT_MAX_AGE_MILLISECS);
            }
            else {
                // Non-expandable tracks are built synchronously from the four resource arrays,
                // with the saved modes and the class name as playlist id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                expander = expander.addTracks(this, R.array.Audio266207_track_files, R.array.Audio266207_track_titles,
                                               R.array.Audio266207_track_descriptions, R.array.Audio266207_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                updateListAdapter();
            }
        }
        else {
            // On recreation the restored expandability is kept; on a fresh create while the
            // manager is busy it is computed here, and needRefresh follows it.
            if (savedInstanceState == null) {
                needRefresh = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio266207_track_types, R.array.Audio266207_track_files);
            }

            // If the menu does not exist yet, startRefreshAnimation only records the request for
            // onCreateOptionsMenu.
            if (Audio266207_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Recorded for onPause, which compares the rotation to tell a rotation from leaving the
        // screen.
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (disp != null) {
            lastRotation = disp.getRotation();
        }
    }

    /**
     * The info dialog is built once and filled on each show by onPrepareDialog; OK and cancel both
     * clear showingTrackInfo so a later save does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GET_METADATA_ID: {
                // Indeterminate progress while metadata loads; cancelling it cancels the task and
                // removes the dialog, so the next showDialog builds it again and onPrepareDialog
                // starts a new fetch.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_METADATA_ID);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Builds share text such as title "Song", artist "A", no album, year "1999" giving "Song (A,
     * 1999)"; a web link appends a space and its uri. Without a title the uri is used, and the
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";

        if (item != null && item.title != null &&
            item.title.length() > 0)
        {
            String info = item.title;

            boolean artistKnown = (item.artist != null && item.artist.length() > 0);
            boolean albumKnown = (item.album != null && item.album.length() > 0);
            boolean yearKnown = (item.year != null && item.year.length() > 0);

            if (artistKnown || albumKnown || yearKnown) {
                info = item.title + " (";

                if (artistKnown) {
                    info += item.artist;

                    if (albumKnown) {
                        info += ", " + item.album;
                    }

                    if (yearKnown) {
                        info += ", " + item.year;
                    }
                }
                else if (albumKnown) {
                    info += item.album;

                    if (yearKnown) {
                        info += ", " + item.year;
                    }
                }
                else if (yearKnown) {
                    info += item.year;
                }

                info += ")";
            }

            if (item.isWebLink()) {
                if (info.length() > 0) {
                    info += " ";
                }

                info += item.uri;
            }

            msg += info;
        }
        else if (item != null && item.uri != null) {
            msg += item.uri;
        }

        msg = getString(R.string.listening_to, msg);

        return msg;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same content ad layout that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity is really finishing, not during a configuration change, and
     * cancels any metadata task so its callback does not reach a dead activity.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !configurationChanging) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share and refresh items are removed or kept by shareInActionBar and needRefresh; a refresh
     * animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

       return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Yields "soundboard_event": ACTIVITY_TITLE "Soundboard" in lower case plus "_event".
     */
    private static String getAnalyticsEventName() {
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    /**
     * Unhandled items, and mode items while no playlist exists, fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before expanding, so restoreListPosition returns to it
                // when the new playlist is shown.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    // Items other than single and all leave the mode at OFF; null suppresses the
                    // toast for menu choices.
                    switch (item.getItemId()) {
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    }

                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }

                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    if (item.getItemId() == R.id.shuffle_mode_on) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    }

                    setShuffleMode(shuffleMode, null);
                }
                else {
                    handled = false;
                }

                break;
            }
            // Prefers the service's current title unless it equals the no_track placeholder, then
            // the playlist's current item, and finally the app name, so the share text is never
            // empty.
            case R.id.share: {
                Intent shareIntent = null;
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    // A web link's uri is added after the title, separated by a space.
                    if (item2 != null && item2.isWebLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    msg = buildNowPlayingText(item2);
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stops playback when the screen is left without rotating, saves the list position and ends
     * the configuration-change window.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Stop playback unless the activity is only being rotated.
                Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                if (disp != null) {
                    int rotation = disp.getRotation();

                    // lastRotation is set only in onCreate, so after a rotation the new instance
                    // records the new rotation as its baseline.
                    if (lastRotation == rotation) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }

        saveListPosition();
        // Cleared here because onRetainCustomNonConfigurationInstance runs later in the same
        // teardown, before onDestroy reads the flag.
        configurationChanging = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields on each show, or starts the metadata fetch
     * for the progress dialog; a missing item removes the dialog and shows a toast.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        boolean bSuccess = false;
        TextView titleText;
        View heading;
        View line;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // The info view is filled only while showingTrackInfo is set, so a dialog restored
                // after its OK was pressed stays unfilled.
                if (showingTrackInfo && trackInfoView != null) {
                    titleText = trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // A null or empty title falls back to the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    titleText = trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream and description rows follow one rule: heading,
                    // divider and text are all shown for a non-empty value and all gone otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (titleText != null) {
                            titleText.setText(trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    titleText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (titleText != null) {
                            titleText.setText(trackInfoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    titleText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (titleText != null) {
                            titleText.setText(trackInfoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (titleText != null) {
                            titleText.setText(trackInfoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    titleText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (titleText != null) {
                            titleText.setText(trackInfoDescription);
                            titleText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after layout, when the description
                            // text has its height and the saved offset can be reached.
                            if (scrollView != null) {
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    bSuccess = true;
                }

                break;
            }
            case DIALOG_GET_METADATA_ID: {
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;

                    // Live items query the stream through StreamInfoTask, unless isNewBadHtml says
                    // the uri matches lastBadHtml, in which case the dialog shows an empty result
                    // without a request.
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {

                                @Override
                                public void onMetadata(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                // Only codes -3 and -1 store the message; no other code changes
                                // anything here.
                                @Override
                                public void onError(String message, int responseCode) {
                                    switch (responseCode) {
                                    case -3:
                                    case -1: {
                                        lastBadHtml = message;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                    }
                                }
                            });

                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        gettingTrackInfoItem = item;

                        // Shared by the asset and remote tasks: closes the progress dialog, copies
                        // artist, album and year (empty strings when info is null), takes title
                        // and description from the item, and opens the info dialog at scroll 0.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_GET_METADATA_ID);
                                gettingTrackInfoItem = null;
                                trackInfoTitle = item.title;

                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }

                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(DIALOG_TRACK_INFO_ID);
                            }
                        };

                        // Asset items are opened from the app's assets with the playlist folder as
                        // prefix; for folder "sounds" and uri "a.mp3" the file is "sounds/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String filename = item.uri;
                                String path = (playlist != null) ? playlist.folder : null;

                                if (path != null && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the dialog still shows the
                                // item's title and description, posted so it runs after this
                                // dialog preparation returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_METADATA_ID);
                                            gettingTrackInfoItem = null;
                                            trackInfoTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[] {item.uri});
                        }
                    }

                    bSuccess = true;
                }

                // Posted rather than run at once, because the progress dialog is still being
                // prepared when this point is reached.
                if (!bSuccess && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_METADATA_ID);

                            Toast.makeText(Audio266207.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Checks the submenu item for the current repeat mode; modes other than ONE_TRACK and
     * ALL_TRACKS check the OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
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
     * Request codes 1 to 3 are the sound types used when the storage permission was requested; a
     * grant sets the pending row, and the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists, re-expands when the manager last expanded and reloads when it last
     * saved; other statuses leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio266207_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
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
     * Marks the teardown as a configuration change, so onDestroy leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back; the scroll offset is captured
     * only from a visible info dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);

        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the soundboard service once and registers the three local receivers; each step is
     * guarded so a repeated onStart neither binds nor registers twice, and onStop undoes all of
     * them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters the receivers and drops view references that onStart
     * does not restore.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio266207_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 leaves the previous toolbar colour in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Pressing Home or switching apps stops playback, except during a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configurationChanging) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the playlist, then persists it with a synchronous commit
     * so getRepeatMode sees it at once; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFKEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Same steps as setRepeatMode, for the shuffle mode and its own key.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFKEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and must tell them apart by the button id; dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service resolves.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String html) {
        boolean bIsNewBad = (html != null && !html.equals(lastBadHtml));
        return bIsNewBad;
    }

    /**
     * Stores the request as pending, then asks before opening the system screen for this package's
     * write-settings permission; the answer returns in onActivityResult with code 50, and
     * declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, final int index) {
        pendingType = type;
        pendingPosition = index;
        String explanation = getString(R.string.write_settings_permission_request);

        showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, CANWRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Remembers the text for saving and writes it to the track title view, looked up lazily.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist to the row, fetches the item through the adapter and, only with an item
     * and a bound service, pushes the playlist and sends a play intent for that index. It binds
     * again with the same intent if the binding had dropped.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so setStatusText looks the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the request, then sets the sound at once if storage permission is held; otherwise
     * asks for it, showing a rationale dialog first when the platform says so. The result returns
     * in onRequestPermissionsResult with the type as request code.
     */
    private void requestStoragePermissionAndSet(int type, final int index) {
        pendingType = type;
        pendingPosition = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String explanation = getString(R.string.file_save_permission_request);

                showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingType as request code, which still holds type unless
                                // the dialog was declined or cancelled.
                                ActivityCompat.requestPermissions(Audio266207.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
            case 1: {
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist and a valid row exist, the item is not a
     * live stream and, for ringtones, that the device has telephony; each failure shows its own
     * toast. Otherwise SetRingtoneService gets the item, folder and type.
     */
    private void setAsSound(int index, int type) {
        String failMessage = "";

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        failMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        failMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    failMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
                }
            }
            else {
                failMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
            }
        }
        else {
            failMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Registers an empty playlist with the current modes and id as the manager's current playlist
     * and sends the resource array ids in the intent, so the manager adds the tracks itself and
     * saves after expanding. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266207.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                   Audio266207_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio266207_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266207_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266207_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266207_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266207_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The stored preference comes first; loadRepeatModePref returns null only when there is no
     * preferences object, so the playlist, service and OFF fallbacks apply just then.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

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
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a max age of 0 is passed
     * from onCreate while track info is pending.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266207.PlaylistManager.action.LOAD", null, this,
                                   Audio266207_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
     * position, then runs any pending auto-play once both a playlist and a service exist.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266207));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play starts only when the service is stopped, or is paused on a different
        // playlist. autoPlayTrack is consumed either way, so it fires at most once.
        if (autoPlayTrack >= 0) {
            boolean inSync = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else {
            // Row 0 is played under the same condition as auto-play, and the flag is cleared
            // afterwards.
            if (!playFirstTrack) {
                return;
            }

            boolean inSync = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                playTrack(0);
            }
        }

        playFirstTrack = false;
    }

    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isServicePlayingAlbum = (audioService != null
                                         && playlist != null
                                         && playlist.matches(audioService.getPlaylist()));

        return isServicePlayingAlbum;
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatModeText = prefs.getString(PREFKEY_REPEAT_MODE, defaultValue);
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeText = prefs.getString(PREFKEY_SHUFFLE_MODE, defaultValue);
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }

        return shuffleMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREFKEY_LIST_INDEX, firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt(PREFKEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The manager reads the playlist through setCurrentPlaylist, so it must be set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266207.PlaylistManager.action.SAVE", null, this,
                                   Audio266207_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Audio266207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's playlist is replaced only if it is the one this screen already holds, or
        // if it matches the new playlist. A different playlist playing in the service is left
        // alone. Playlist.prepare() runs whenever the service holds any playlist, even when
        // this method then returns early.
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist skips the matching and just receives the new one.
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                Playlist.prepare();

                if (!activePlaylist.matches((Object) playlist)) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Work out which entry in the new playlist is the track the service has now.
                    // The active playlist's current index is trusted only when the new
                    // playlist's item there is the service's current item. Otherwise the new
                    // playlist is searched by item, then by uri. If neither is found, or the
                    // service has no current item, the index stays -1.
                    int index = activePlaylist.getCurrentIndex();

                    // For example, service index 3 is kept only if the new playlist's item 3 is
                    // the service's current item; otherwise item lookup and then uri lookup
                    // decide, and an invalid result leaves the new playlist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so the list shows the same state for the
                // track that is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Each entry's group id is the action and its item id the row index, which
     * onContextItemSelected decodes; the ringtone entry also needs telephony on the device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item2 = playlist.getItem(index);

            if (item2 != null) {
                menu.setHeaderTitle(item2.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indices are ignored; any other row is played through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A missing telephony service counts as available; only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean available = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return available;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the action view expands and the request is cleared; otherwise
     * refreshAnimating stays true for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    // Fills the track info fields for a live stream.
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String text;

        // TrackInfo2.empty() is compared by identity and counts as no data. For example, title
        // "Radio" with stream name "Live" becomes "Radio", two line separators, then "Live". An
        // empty name leaves just the item title.
        if (info != null && info != TrackInfo2.empty()) {
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + NEWLINE + NEWLINE + info.getSongTitle() : item.title;
            // Non-zero status reads as online; the listener counts and bitrate go through their
            // format strings, one per line.
            text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                NEWLINE +
                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                NEWLINE +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                NEWLINE +
                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                NEWLINE +
                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            text = "";
        }

        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog switch, so it runs on the
     * activity's thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_METADATA_ID);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

	/**
	 * Handles service broadcasts only while the service holds this playlist: state changes redraw
	 * rows, position changes move the seek bar and time label, and errors show their message as
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                }
                else {
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(seekPosition));
                    }
                }
			}
            else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            }
			else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

                if (message != null) {
					setStatusText(message);
                }
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
			else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * forcePlayback is worked out before the playlist field is replaced, because it compares
         * the service with the old playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean forcePlayback = (audioService != null
                                         && (audioService.getPlaylist() == null
                                             || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A loaded playlist is adopted with the current modes, synced to the service,
                // shown, and saved again.
                Playlist loadedPlaylist = Audio266207_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    savePlaylist();

                    if (forcePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or one older than the max age, leads to a fresh expansion.
                expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forcePlayback = (audioService != null
                                         && (audioService.getPlaylist() == null
                                             || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same adoption as a load, but without a save here, since expandPlaylist already
                // asked the manager to save after expanding.
                Playlist expandedPlaylist = Audio266207_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    if (forcePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evretec.ringtones.Audio266207.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and asks
     * onPostExecute to redraw rows when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a check.
         */
        Audio266207 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean refreshList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                CacheItem cacheItem;

                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() is used as the comparison
                    // item for every row.
                    AudioItem nowPlayingItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int upper = activity.playlist.size();
                    boolean itemUpdated = false;

                    for (int i = 0; i < upper; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameTrack(nowPlayingItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A pinned record is unpinned when caching is off or its file is
                                // missing; an unpinned DOWNLOADED record is pinned if its file
                                // exists and reset to NONE if not.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        itemUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    itemUpdated = true;
                                }

                                // Uses the state read before the updates above, so a record just
                                // reset to NONE is still judged by its old state.
                                CacheItem.CacheState itemState = cacheItem.state;

                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsActive || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        itemUpdated = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // unchanged.
                            if (playlistIsActive && currentTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(url, state);
                                itemUpdated = true;
                            }
                        }
                    }

                    refreshList = itemUpdated;
                }
                else {
                    // Without a service only the pin reconciliation runs; records that need no
                    // change are skipped.
                    int upper = activity.playlist.size();
                    boolean itemUpdated = false;

                    for (int i = 0; i < upper; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemPinned(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemUpdated = true;
                            }
                        }
                    }

                    refreshList = itemUpdated;
                }
            }

            return Boolean.valueOf(refreshList);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, a record changed and the list view still
         * exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            boolean refreshList = ((Boolean)result).booleanValue();

            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
