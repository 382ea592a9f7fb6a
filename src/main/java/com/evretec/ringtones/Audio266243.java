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
 * The activity is its own listener for the player buttons and for the adapter's item clicks and
 * item context menus; refreshList passes this three times to the PlaylistAdapter for those roles.
 */
public class Audio266243 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Used as the expander id both in onCreate and in expandPlaylist, so the directly built list
     * and the manager-built list carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio266243/playlist_43";
    /**
     * File name sent to the playlist manager for LOAD, SAVE and EXPAND, and also used in the
     * reload intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILE = "Audio266243_playlist.json";
    /**
     * Merged into the shared cache file by mergeAndDelete once the cache service connects.
     */
    private static final String CACHE_FILE = "Audio266243_cache.dat";

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once, and onPrepareDialog fills
     * it every time showDialog is called.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Indeterminate progress dialog shown while metadata for pendingItem is fetched;
     * onPrepareDialog starts the fetch.
     */
    private static final int DIALOG_METADATA = 3;

    private static boolean autoPlayEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // saved state
    private static final String ERROR_HTML = "LastBad7Html";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. TRACK_FETCH_ACTIVE
     * holds the parcelable pendingItem, not a flag.
     */
    private static final String TRACK_INFO_ACTIVE = "ShowingTrackInfo";
    private static final String TRACK_FETCH_ACTIVE = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // details shown in the track info dialog
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog. The fetch callbacks set these fields,
     * onPrepareDialog reads them, and they are saved in the bundle so a dialog reshown after
     * recreation keeps its content; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; set before showDialog(DIALOG_METADATA) and cleared
     * when the fetch finishes, fails or is cancelled. A non-null value restored in onCreate counts
     * as showing track info.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Set from the StreamInfoTask error callback and compared with a stream uri by hasNewError to
     * decide whether a live stream is queried again.
     */
    volatile String lastErrorHtml;

    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by soundboardConnection when the service binds; every use checks for null because it
     * stays null until then.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. When it is null, the cache actions in the context menu start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
     * manager. It drives loading in onCreate and onRestart, saving in onStop, and whether the
     * refresh item is shown.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both a playlist and the service are available, in
     * refreshList or on service connection; cleared after that first check.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
     * during recreation, and reset in onPause. While it is true, onDestroy and onUserLeaveHint do
     * not stop playback.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a request to animate the refresh item made before the menu existed;
     * onCreateOptionsMenu replays it and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist currentPlaylist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    private int toolbarSwatch;
    /**
     * -1 means the theme color has not been read yet; onCreate reads it once.
     */
    int themeColor = -1;
    /**
     * -1 means no pending request. Sound types 1, 2 and 3 match the context menu groups and the
     * permission request codes; the track index is the item id from that menu.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int pendingFlags = -536870913;
    private int lastFlags = -536870913;
    /**
     * soundboardBinding is set while a bind is in flight so onStart does not bind twice before the
     * connection callback arrives; onStop clears both flags after unbinding.
     */
    private boolean soundboardBound = false;
    private boolean soundboardBinding = false;
    /**
     * Gate both which context menu items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Current phase of the blinking time display, flipped by blinkTimer on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; used to post dialog changes out of task
     * callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when the activity was created; onPause compares against it to tell a pause
     * caused by rotation apart from other pauses.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; cleared once it
     * has been played.
     */
    private int autoPlayTrack = -1;

    /**
     * True only when the service is bound, a playlist is loaded, and the service's playlist is the
     * same one by isSamePlaylist. Transport buttons and service broadcasts are routed to the
     * service only in that case.
     */
    private boolean isCurrentPlaylistActive() {
        if (audioService != null &&
            currentPlaylist != null &&
            currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    private static String getEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266243_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        // Creates the list first, then restores the dialog and refresh state, then chooses where
        // the playlist comes from, since that choice depends on the restored flags.
        super.onCreate(savedInstanceState);

        // set up broadcast receivers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266243_activity_title);

        // Fixed size lets the RecyclerView skip relayout of itself when adapter content changes.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        // The local shadows the field: it also becomes true when a metadata fetch was in progress,
        // so a restored fetch counts as showing info when the playlist max age is chosen below.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_ACTIVE);
            this.showingTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString(ERROR_HTML);
            // A non-null parcelable here means the progress dialog was up when state was saved;
            // the dialog system can reshow it, and onPrepareDialog then restarts the fetch for
            // this item.
            pendingItem = savedInstanceState.getParcelable(TRACK_FETCH_ACTIVE);
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Pushes the restored status text into the title view; setStatusText also stores it
            // back into the field.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }
        Intent intent = getIntent();

        // The extra is read only on first creation, so a recreated activity does not replay the
        // track it was launched with.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set Default Playlist here
        boolean isExpanding = Audio266243_PlaylistManager.isLoadingOrExpanding(this);

        // Cleared here, so without an intent track the list does not start playing by itself.
        autoPlayPending = false;
        // When the manager is neither loading nor expanding, decide from the resource arrays
        // whether the list needs the manager at all.
        if (!isExpanding) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266243_track_types,
                    R.array.Audio266243_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes one day on a fresh start and 0 when a restored dialog or fetch is active.
                // For example, restoring with a pendingItem makes the local true, so maxAge is 0L.
                final long maxAgeMillisecs = (!this.showingTrackInfo && !showingTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // The arrays need no expansion: the playlist is built in place with the saved
                // shuffle and repeat modes and shown at once, with no broadcast to wait for.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio266243_track_files,
                        R.array.Audio266243_track_titles,
                        R.array.Audio266243_track_descriptions,
                        R.array.Audio266243_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is already busy and its broadcast will deliver the list. On a fresh
            // start the flags are recomputed; on recreation the restored values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266243_track_types,
                        R.array.Audio266243_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio266243_PlaylistManager.isExpanding(this)) {
                // Starts the spinner, or defers it via startProgressWhenReady if the menu does not
                // exist yet.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // load ad bar
        final LinearLayout layout = findViewById(
                R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        final WindowManager wm = (WindowManager)getSystemService(
                Context.WINDOW_SERVICE);
        // Rotation is recorded only when a display is available; otherwise it stays -1.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon when shareActionEnabled, and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // Keeping the refresh item in refreshMenuItem lets start and stopRefreshAnimation expand
        // and collapse it. If an animation was requested before the menu existed, it is started
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases mark handled only when they acted; anything else falls through to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            // With an active service the message uses the now-playing text, skipped when it is
            // empty or equals the no_track string, and adds the current item's uri for remote
            // items. Otherwise it describes the list's current item. If that yields nothing, the
            // app name is used.
            String message = "";

            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null &&
                    title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem item2 =
                        audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (message.length() > 0 ) {
                        message += " ";
                    }
                    message += item2.uri;
                }
            } else if (currentPlaylist != null &&
                    currentPlaylist.getCurrentIndex() != -1) {
                AudioItem item2 = currentPlaylist.getCurrentItem();
                message = describeItem(item2);
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ThemeHelper.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            this.startActivity(shareIntent);

            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is stored before the list is rebuilt, so refreshList can restore
            // it when PLAYLIST_EXPANDED arrives.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Repeat and shuffle choices need a loaded playlist; without one they stay unhandled and
        // reach the superclass.
        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            if (currentPlaylist != null) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            if (currentPlaylist != null) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Reported as handled even when no service is bound, so the superclass never sees it.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * This hook is called when an item is selected in the context menu for an item in the
     * RecyclerView.
     *
     * @param item the item in the menu that was selected.
     * @return true to indicate that this item consumes the click and no further processing is
     *         needed; false to indicate that the click should continue to be processed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items come from onCreateItemContextMenu, where the item id is the track index and the
        // group id is the action. NO_POSITION is left to the superclass.
        int itemNum = item.getItemId();
        if (itemNum == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // item id is track index
        AudioItem audioItem = null;
        switch (item.getGroupId()) {
        // Groups 1 to 3 share one flow: if system settings are writable, go straight to the
        // storage permission step; otherwise ask for write-settings access first. Both paths store
        // the sound type and index in the pending fields.
        case 1: // set as ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(1, itemNum);
                } else {
                    requestWriteSettingsPermission(1, itemNum);
                }
            }
            break;

        case 2: // set as notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(2, itemNum);
                } else {
                    requestWriteSettingsPermission(2, itemNum);
                }
            }
            break;

        case 3: // set as alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(3, itemNum);
                } else {
                    requestWriteSettingsPermission(3, itemNum);
                }
            }
            break;
        case 4: // optional share group
            // Shares a text description of the chosen item; a missing playlist or item shows an
            // error toast instead.
            if (shareEnabled) {
                String message = "";
                Intent shareIntent = null;
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemNum);
                    if (audioItem != null) {
                        message = describeItem(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    ThemeHelper.getAppName(this, themeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
            }
            break;
        // Only records the item and shows the progress dialog; onPrepareDialog starts the fetch
        // for pendingItem.
        case 6: // get track info was clicked
            if (currentPlaylist != null) {
                audioItem = currentPlaylist.getItem(itemNum);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_METADATA);
                }
            }
            break;
        // Builds a PendingIntent that starts PLAY for this index once the download finishes. It
        // carries the playlist id, the manager prefix, the title and a nested reload intent for
        // the playlist file. Each PendingIntent gets its own request code from
        // RequestCodes.next(), so it is not matched with an earlier one for an equal intent.
        case 11: // download and play
            if (currentPlaylist != null) {
                audioItem = currentPlaylist.getItem(itemNum);
                if (audioItem != null &&
                    audioItem.isCacheable()) {
                    if (!audioItem.type.isLiveStream()) {
                        int intentRequestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.evretec.ringtones.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemNum);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            // lets the audio service find the playlist when it gets this intent
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266243_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio266243_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                intentRequestCode,
                                playIntent,
                                0);
                        if (playPendingIntent != null) {

                            // A bound cache service takes the request directly; otherwise the
                            // service is started with a DOWNLOAD intent that carries the same
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        // Downloads without playing; only cacheable, non-live items qualify.
        case 12: // cache was clicked
            if (currentPlaylist != null) {
                audioItem = currentPlaylist.getItem(itemNum);
                if (audioItem != null &&
                    audioItem.isCacheable()) {
                    if (!audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (cacheService == null) {
                            // cache service is not bound, so start it with a download request
                            intent = new Intent(
                                    "com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
            }
            break;
        // Cancelling needs the bound service; without one nothing happens.
        case 13: // remove from cache was clicked
            if (currentPlaylist != null &&
                cacheService != null) {
                audioItem = currentPlaylist.getItem(itemNum);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            // Groups 14 and 15 both simply play the track.
            playTrack(itemNum);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16: // pause the current track
            // Acts only when this list is the one the service plays and the chosen row is its
            // current track, so pausing another row does not pause unrelated playback. Autoplay is
            // turned off first.
            if (audioService != null &&
                    currentPlaylist != null &&
                    isCurrentPlaylistActive() &&
                    currentPlaylist.isCurrentIndex(itemNum)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            }
            break;
        case 17: // stop the current track
            if (audioService != null &&
                    currentPlaylist != null &&
                    isCurrentPlaylistActive() &&
                    currentPlaylist.isCurrentIndex(itemNum)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            }
            break;
        case 18: // reset the cached track, stopping it first if it is the current one
            if (audioService != null &&
                    currentPlaylist != null) {
                // changed is set whenever a cache entry was reset, so rows are redrawn only then.
                boolean changed = false;
                if (isCurrentPlaylistActive() &&
                        currentPlaylist.isCurrentIndex(itemNum)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (cacheService != null) {
                        cacheService.setItemSize(currentPlaylist.getUri(itemNum), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setItemSize(currentPlaylist.getUri(itemNum), 0);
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
        case 19: // delete from cache was clicked
            if (currentPlaylist != null) {
                audioItem = currentPlaylist.getItem(itemNum);
                if (audioItem != null) {
                    if (cacheService == null) {
                        Intent intent = new Intent(
                                "com.evretec.ringtones.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;
        // Unknown groups go to the superclass; every known group returns true even when its checks
        // led to no action.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // One handler serves every player button; the view id selects the action.
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent;


        if (id == R.id.play) {
            // Hands the current playlist to the service and plays its current index, or 0 when no
            // playlist exists.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 1;
                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // With an active playlist the service changes track; otherwise only the local index
            // moves and the rows are redrawn, and playback does not start.
            if (isCurrentPlaylistActive()) {
                intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast naming the new state.
            String message;
            Playlist.ShuffleMode nextMode;
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                nextMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                nextMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            this.setShuffleMode(nextMode, message);
        } else if (id == R.id.indicator_repeat) {
            String message;
            Playlist.RepeatMode nextMode;
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (currentMode) {
            case OFF:
                nextMode = Playlist.RepeatMode.ONE_TRACK;
                message = getString(R.string.repeating_current_song);
                this.setRepeatMode(nextMode, message);
                break;
            case ONE_TRACK:
                nextMode = Playlist.RepeatMode.ALL_TRACKS;
                message = getString(R.string.repeating_all_songs);
                this.setRepeatMode(nextMode, message);
                break;
            case ALL_TRACKS:
                nextMode = Playlist.RepeatMode.OFF;
                message = getString(R.string.repeat_is_off);
                this.setRepeatMode(nextMode, message);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // highlight appropriate repeat mode
        MenuItem rmenuitem = menu.findItem(R.id.repeat_mode);
        if (rmenuitem != null) {
            SubMenu subMenu = rmenuitem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    break;
                }
                MenuItem menuitem = subMenu.findItem(id);
                if (menuitem != null) {
                    menuitem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Receive the result from a previous call to
     * {@link #startActivityForResult(android.content.Intent, int)}.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code used when opening the system write-settings screen. The result code is
        // ignored and permission is checked again: if granted, the stored choice continues to the
        // storage permission step; otherwise it is dropped.
        switch (requestCode) {
        case 50: // write settings permission
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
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
     * Callback for the result from requesting permissions.
     *
     * @param requestCode The request code passed in
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the sound types 1 to 3, because requestSetSound passes the type as
        // the code. Each maps to the matching RingtoneManager type.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the operation.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the operation.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the operation.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending choice is cleared after every result, including codes handled by the
        // superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists resync here. EXPANDED expands again, SAVED reloads with a
        // one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266243_PlaylistManager.readStatus(this);
            if (status ==
                PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status ==
                    PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause, so onDestroy during recreation leaves
        // playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is pending, so a later restore sees null and does not reopen
        // the progress dialog.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(TRACK_FETCH_ACTIVE, pendingItem);
        }
        savedInstanceState.putString(ERROR_HTML, lastErrorHtml);
        savedInstanceState.putBoolean(TRACK_INFO_ACTIVE, this.showingTrackInfo);
        // Reads the scroll offset from the live dialog only while it is showing; onPrepareDialog
        // scrolls back to it after recreation.
        if (this.showingTrackInfo &&
            trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The soundboard service is bound at most once per start; soundboardBinding covers the gap
        // until onServiceConnected sets soundboardBound.
        if (!soundboardBound &&
                !soundboardBinding) {
            soundboardBinding = true;
            Intent intent =
                    new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                            SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            this.bindService(intent, soundboardConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so every start and stop pair registers once. Actions in a filter that
        // onReceive does not match are ignored.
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
            IntentFilter filter = new IntentFilter(
                    "com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its child views. Both OK and cancel clear showingTrackInfo so it is not saved
        // as open.
        case DIALOG_SHOW_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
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
                    }).create();
            break;
        case DIALOG_METADATA:
            // progress dialog shown while track metadata is fetched in the background;
            // cancelling it cancels the pending task
            ProgressDialog metadataDialog = new ProgressDialog(this);
            // Cancelling the dialog cancels the pending task with interruption and removes the
            // dialog, so the next showDialog builds a fresh one; with no task running, cancel
            // leaves the state as it is.
            metadataDialog.setMessage(getString(R.string.getting_track_info));
            metadataDialog.setIndeterminate(true);
            metadataDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_METADATA);
                            }
                        }
                    });
            dialog = metadataDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, including a reshow after recreation, so all
        // text is applied here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);
        String text = null;
        TextView textView = null;
        View heading = null;
        View line = null;
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            // The dialog may be reshown after it was dismissed; without the flag or its view there
            // is nothing to fill.
            if (!showingTrackInfo ||
                    trackInfoView == null) {
                return;
            }
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                } else {
                    text = getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when the text is non-empty; otherwise all three are hidden.
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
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
                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting defers the scroll until the pending layout pass has measured the
                        // new text, so the restored offset applies to the laid-out content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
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
            break;
        case DIALOG_METADATA:
            // A null pending item means there is nothing to fetch; the else branch dismisses the
            // dialog and shows a toast.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                String path = null;
                if (item.type.isLiveStream()) {

                    // hasNewError is false when the uri is null or equals lastErrorHtml; in that
                    // case basic info is shown without querying. With lastErrorHtml null and a
                    // non-null uri, the stream is queried.
                    if (!hasNewError(item.uri)) {
                        // display basic track title etc. info without querying the stream
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = item;

                    StreamInfoTask streamInfoTask = new StreamInfoTask(
                            new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String html, int error) {
                                    // Only error codes -3 and -1 record the returned html; other
                                    // errors leave lastErrorHtml unchanged.
                                    if (error == -3 ||
                                        error == -1) {
                                        lastErrorHtml = html;
                                    }
                                }
                            });
                    pendingTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                } else {
                    pendingItem = item;

                    // Shared by the asset and remote tasks. It dismisses the progress dialog,
                    // fills the fields from the metadata or with empty strings when it is null,
                    // resets the scroll to the top and opens the info dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            removeDialog(DIALOG_METADATA);
                            pendingItem = null;
                            trackInfoTitle = item.title;
                            if (metadata != null) {
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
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
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty; for
                    // example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            path = item.uri;
                            String dir = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                path =
                                        dir +
                                        "/" +
                                        path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler == null) {
                                break;
                            }
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_METADATA);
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
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                        }
                    } else {
                        // Items that are not assets are fetched by uri in the background.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler == null) {
                    break;
                } else {
                    // Posted so the removal runs after the current show completes instead of
                    // inside onPrepareDialog.
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_METADATA);
                                Toast.makeText(Audio266243.this,
                                        R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Scroll list to last saved position.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings;
        // Reads the index saved by saveScrollPosition from this activity's own preferences,
        // defaulting to the top.
        settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stops playback when the user leaves the activity, unless the activity is being
     * recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        // Playback continues while retainingInstance is set, which covers a configuration change.
        if (audioService != null &&
                !retainingInstance &&
                audioService.isPlaying()) {
            Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Stops playback if the activity is paused without a rotation change, and saves the
     * scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Playback stops only when the rotation still equals the one seen at creation. For
        // example, created at ROTATION_0 and paused at ROTATION_90, the pause is treated as a
        // rotation and playback continues.
        if (audioService != null &&
                audioService.isPlaying()) {
            final WindowManager wm = (WindowManager)
                    getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }

        // The position is stored on every pause so refreshList can return to it; retainingInstance
        // is reset so a later ordinary destroy stops playback.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Store scroll position to preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings;
            settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    // commit writes synchronously, so the value is on disk before the activity
                    // goes on.
                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Playback is stopped unless the activity is being recreated. Any metadata task is
        // cancelled, and the service reference is dropped so nothing is sent to it after
        // destruction.
        if (audioService != null &&
            !retainingInstance &&
            audioService.isPlaying()) {
            Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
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
    public void onStop() {
        super.onStop();

        // save playlist for use if/when activity is shown again
        if (playlistExpandable &&
            !Audio266243_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind soundboard service
        if (soundboardBound) {
            this.unbindService(soundboardConnection);
            soundboardBound = false;
            soundboardBinding = false;
        }

        // unregister broadcast receivers for local broadcasts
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
        // Nulled so setStatusText looks the view up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred request, so a later menu creation does not
        // restart it.
        stopRefreshAnimation();
    }

    /**
     * Setup the recycler view
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, currentPlaylist, R.layout.audio_list_row_audio266243));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreScrollPosition();

        if (currentPlaylist != null &&
                audioService != null) {
            // An intent track plays only when the service is stopped, or paused on another
            // playlist, so current playback is not interrupted. The index is cleared either way,
            // so it plays at most once.
            if (autoPlayTrack >= 0) {

                // start playing auto play track specified in intent
                boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {

                // start playing first track
                boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlistsMatch)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both a playlist and the service were present, whether or not
            // playback started.
            autoPlayPending = false;
        }
    }

    /**
     * called when a track is clicked in the recycler view
     *
     * @param index  position of the track to play in the current playlist
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Receive call from context menu listener.
     * @param menu  menu to set properties for
     * @param index index of item to set menu properties for
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Items use groups 1 to 4 with the track index as item id, which onContextItemSelected
        // reads back. The ringtone item also needs telephony. Invalid indexes get no menu items.
        AudioItem audioItem;
        if (currentPlaylist != null &&
                currentPlaylist.isValidIndex(index)) {
            audioItem = currentPlaylist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled  && hasTelephony()) {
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service, the local playlist and the shared preferences, so
        // getRepeatMode returns it on later launches.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is reused, so rapid taps replace its text instead of queueing several
                // toasts.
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Mirrors setRepeatMode: service, local playlist, preferences, then an optional toast on
        // the shared Toast.
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver fall back to expandPlaylist.
        Intent loadIntent = new Intent(
                "com.evretec.ringtones.Audio266243.PlaylistManager.action.LOAD",
                null,
                this,
                Audio266243_PlaylistManager.class);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // The expander gets only the id, source, modes and owner, with no tracks; it becomes the
        // manager's current playlist, and the resource array ids in the intent supply the tracks.
        // The manager saves the result and then broadcasts PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent(
                "com.evretec.ringtones.Audio266243.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio266243_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio266243_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio266243_track_files);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio266243_track_titles);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio266243_track_descriptions);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio266243_track_types);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. Because loadShuffleMode falls back to SEQUENTIAL whenever
        // preferences exist, the playlist and service fallbacks apply only when no preferences
        // object is returned.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: stored preference, then the playlist, then the service,
        // then OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no constant; with
        // nothing stored, the default OFF is returned.
        return settings != null ?
                Playlist.RepeatMode.valueOf(
                        settings.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                MODE_PRIVATE);
        // Same as loadRepeatMode, with SEQUENTIAL as the default name.
        return settings != null ?
                Playlist.ShuffleMode.valueOf(
                        settings.getString("SHUFFLE_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    private void setStatusText(String text) {
        // Storing the text lets onSaveInstanceState keep it; the view is looked up lazily because
        // onStop and playTrack null the field.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private boolean isCachedFilePresent(String fileName) {
        // False without a bound cache service or with an empty name; otherwise checks for the file
        // at the path the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track of the
     * service's playlist when both refer to the same playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // With no playlist on the service, the new one is simply handed over. Otherwise the
        // service's current track is carried over: if index 3 in the new list is not the playing
        // item, the item is searched by identity and then by uri; finding it at 5 sets index 5,
        // and not finding it leaves the index unchanged.
        if (audioService != null &&
            playlist != null) {
            Playlist activePlaylist =
                    audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // Both callers pass currentPlaylist itself, so this compares the service's
                // playlist with the new one. When they are the same object, only the playback
                // state is copied.
                if (!activePlaylist.matches((Object) currentPlaylist)) {
                    if (!activePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // transfer the current item of the service's playlist to the new object
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(playlist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in both branches, whenever the service had a playlist.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Always ends by handing the playlist to the service with player type 1, even when the
            // current track could not be carried over.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;

            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this list only tracks its own
            // playback.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            // A state change redraws every row so each row reflects the new playback state.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is attached; the value is the
                // position in the units TimeFormatter formats.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // A null message keeps the previous status text.
                String errorMessage =
                        intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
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
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether to hand the list to the service is decided against the old currentPlaylist,
            // before it is replaced. The modes are read before the swap so the stored ones carry
            // over, then the list is synced, shown and saved.
            if ("com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean bindingPlaylistToAudioService = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    bindingPlaylistToAudioService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio266243_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    savePlaylist();
                    if (bindingPlaylistToAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The saved file could not be used, so the list is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as LOADED without the save, since the expand request already asked the
                // manager to save after expanding; the spinner stops either way.
                boolean bindingPlaylistToAudioService = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    bindingPlaylistToAudioService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio266243_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    if (bindingPlaylistToAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.evretec.ringtones.Audio266243.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner.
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

    @Override
    protected void onToolbarSwatchReady(int swatchId, int regularColor) {
        // -1 means no swatch, and the previous one is kept.
        if (swatchId != -1) {
            this.toolbarSwatch = swatchId;
        }
    }

    private void setRingtone(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone radio. The first failure shows its toast and stops.
        // soundType here is a RingtoneManager constant, not the 1 to 3 code.
        if (!isExternalStorageMounted()) {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(trackIndex)) {
            item = currentPlaylist.getItem(trackIndex);
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
                return;
            } else {
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, its folder and the type go to SetRingtoneService, which does the
                    // work; its result comes back as RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
            }
        }
        else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String ringtoneTypeName;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return ringtoneTypeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Tell refresh action to start animating if playlist is being compiled.
     */
    private void startRefreshAnimation() {
        // Expanding the action view shows the refresh progress. Without a menu item the request is
        // kept in startProgressWhenReady until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Tell refresh action to stop animating.
     */
    private void stopRefreshAnimation() {
        // The deferred request is cleared too, so a menu created later does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hand the current playlist to the playlist manager and request that it be saved.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.evretec.ringtones.Audio266243.PlaylistManager.action.SAVE",
                null,
                this,
                Audio266243_PlaylistManager.class);
        saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist goes to the manager through its static setter, not in the intent, so it
        // must be set before the service is started.
        Audio266243_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * @return true if the device has a phone radio or its telephony state is unknown
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String describeItem(AudioItem item) {
		String title;
        // Without a title, the uri is used, or an empty string. With a title, the non-empty album,
        // artist and year follow in parentheses in that order. For example, title "Rain", album
        // "Nature", artist "Ocean" gives "Rain (Nature, Ocean)". Remote titled items then get
        // their uri appended, and the result is wrapped in the listening_to string.
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() == 0) {
                title = item.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                } else {

                    // use url if item title is not available
                    title = item.uri;
                }
            } else {

                title = itemTitle;

                boolean includeAlbum = false;
                String itemAlbum = item.album;
                boolean includeArtist = false;
                String itemArtist = item.artist;
                boolean includeYear = false;
                String itemYear = item.year;
                if (itemAlbum != null && itemAlbum.length() > 0) {
                    includeAlbum = true;
                }
                if (itemArtist != null && itemArtist.length() > 0) {
                    includeArtist = true;
                }
                if (itemYear != null && itemYear.length() > 0) {
                    includeYear = true;
                }
                if (includeAlbum || includeArtist || includeYear) {

                    // show title followed by album, artist and year
                    title += " (";
                    if (includeAlbum) {
                        title += itemAlbum;
                        if (includeArtist) {
                            title += ", " + itemArtist;
                        }
                        if (includeYear) {
                            title += ", " + itemYear;
                        }
                    } else {
                        if (includeArtist) {
                            title += itemArtist;
                            if (includeYear) {
                                title += ", " + itemYear;
                            }
                        } else {
                            if (includeYear) {
                                title += itemYear;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {

                    // show url of remote track following the metadata
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        // Cleared at once so a late cancel does not act on a finished fetch; the dialog work is
        // posted because the metadata callback may arrive off the main thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_METADATA);

                            String newline = System.getProperty("line.separator");
                            String shoutcastInfo;

                            // With real metadata, the song title follows the item title after a
                            // blank line, and the stream info lists status, current and unique
                            // listeners, peak, maximum and bitrate, each on its own line.
                            // Otherwise only the item title is shown and the stream section stays
                            // hidden.
                            if (metadata != null &&
                                    metadata != TrackInfo2.empty()) {
                                if (metadata.getSongTitle().length() > 0) {
                                    trackInfoTitle =
                                            item.title + newline + newline + metadata.getSongTitle();
                                } else {
                                    trackInfoTitle =
                                            item.title;
                                }
                                shoutcastInfo =
                                        getString(metadata.status != 0 ?
                                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                                newline +
                                                getString(R.string.metadata_current_listeners,
                                                        metadata.currentListeners, metadata.uniqueListeners) +
                                                newline +
                                                getString(R.string.metadata_peak_listeners,
                                                        metadata.peakListeners) +
                                                newline +
                                                getString(R.string.metadata_max_listeners,
                                                        metadata.maxListeners) +
                                                newline +
                                                getString(R.string.metadata_bitrate, metadata.bitrate);
                            } else {
                                trackInfoTitle =
                                        item.title;
                                shoutcastInfo = "";
                            }
                            trackInfoShoutcast = shoutcastInfo;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription =
                                    item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                            hasNewError(item.uri);
                        }
                    });
        }
    }

    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {

        // The choice is stored first because the settings screen returns through onActivityResult,
        // which resumes from these fields.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the system write-settings screen for this package with request
                        // code 50; Cancel, any other button or dismissing the dialog drops the
                        // pending choice.
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.evretec.ringtones"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so this always
        // returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestSetSound(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The request code is the sound type, 1 to 3, so onRequestPermissionsResult knows which
        // sound to set.
        int requestCode = soundType;

        // If the user has declined before, an explanation dialog asks first, and the permission
        // request is made only after OK; otherwise the request is made straight away.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Show an explanation to the user; the permission is requested once the user
                // confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio266243.this,
                                            new String[]
                                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingSoundType);
                                    break;
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // With the permission already granted, codes 1 to 3 map to the RingtoneManager types
            // and the pending choice is cleared right away, because no callback will follow.
            switch (soundType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog (String message, DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons; its which argument tells OK from Cancel.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean hasNewError(String errorHtml) {
        // True only for a non-null value that differs from lastErrorHtml; null always gives false.
        boolean newError = (errorHtml != null &&
                !errorHtml.equals(lastErrorHtml));
        return newError;
    }

    private void playTrack(int index) {
        if (currentPlaylist != null) {
            // The index is set before the service gets the playlist, so the list and the PLAY
            // intent agree on the track.
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem newItem;
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            newItem = (AudioItem) adapter.getItem(index);
        } else {
            newItem = null;
        }
        // Nothing happens without an adapter item or a bound service.
        if (newItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulled so the next status update looks up the title view again.
                trackTitleView = null;
                // If the soundboard service is not bound yet, it is bound with the same PLAY
                // intent.
                if (!soundboardBound) {
                    soundboardBinding = true;
                    this.bindService(intent, soundboardConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the playback state; it
     * returns a Boolean saying whether rows need redrawing. activity must be set before execute,
     * since every step goes through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266243 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean refreshIsDesired = false;

            if (playlist != null &&
                activity.cacheService != null) {
                boolean isCachingEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service bound, each pinned entry is unpinned when caching is off or
                    // its file is gone, and each downloaded entry is pinned if its file exists or
                    // else reset to NONE. Queued entries are auto-downloaded when enabled, and
                    // PLAYING or STREAMING entries that are not the current track become STOPPED.
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // On another playlist the current item is an empty item, so isCurrentItem is
                    // computed against it and the current-track branch below never runs.
                    AudioItem item = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // The loop checks isCancelled on each step, so cancelling from onStop ends it
                    // early.
                    for (int i = 0;
                            i < count && !isCancelled();
                            i++) {
                        AudioItem entry = activity.currentPlaylist.getItem(i);
                        if (entry != null) {
                            String url = entry.uri;
                            boolean isCurrentItem = entry.matches(item);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(isCachingEnabled &&
                                            activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // caching is disabled or the cached file is gone
                                        activity.cacheService.setItemPinned(url, false);
                                        refreshIsDesired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachingEnabled &&
                                            activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshIsDesired = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                if (isAutoDownloadEnabled &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (entry.isCacheable() && !entry.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(entry.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshIsDesired = true;
                                }
                            }

                            // reflect the playback state of the current item
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, state);
                                refreshIsDesired = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the pin and download reconciliation runs; the
                    // continue statements skip entries that need no change, so they do not set the
                    // refresh flag.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0;
                            i < count && !isCancelled();
                            i++) {
                        AudioItem entry = activity.currentPlaylist.getItem(i);
                        if (entry != null) {
                            String url = entry.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (isCachingEnabled &&
                                            activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCachingEnabled &&
                                            activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshIsDesired = true;
                            }
                        }
                    }
                }
            }
            return refreshIsDesired;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean)result;
            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() &&
                itemsChanged &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection soundboardConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service comes from the reference held by the ServiceBinder.
            audioService = (AudioService)
                    ((ServiceBinder)binder).serviceRef.get();

            soundboardBound = true;

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // The service gets this list when it has none or an empty one. If it already holds
                // the same playlist, the activity adopts the service's object so both share one
                // current index and state.
                if (playlist == null ||
                        playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // the audio service already has this playlist: use its copy
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Autoplay is handled here because the service may bind after refreshList ran; an
                // intent track takes precedence over playing track 0.
                if (autoPlayTrack >= 0) {
                    // start playing auto play track specified in intent
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // start playing first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; audioService keeps its last value.
            soundboardBound = false;
        }

    };

    private BlinkTimer blinkTimer = new BlinkTimer (
            new Runnable() {
                @Override
                public void run() {
                    // Each tick applies the current phase and then flips it, so the time view
                    // alternates between visible and invisible; nothing changes while the view has
                    // not been looked up.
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself through the seek bar every 1000 ms while the service is playing,
            // and stops once playback ends or the seek bar is gone.
            if (audioService != null) {

                // update the seek bar once per second while playing
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 sets progress -1 and shows "0:00" instead of formatting the
                    // value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service comes from the binder's reference; it is told which shared cache file to
            // use, and the entries in CACHE_FILE are merged into it.
            cacheService = (AudioCacheService)
                    ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // tell the cache service which files to use
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and drops playlistLoader; cacheService keeps its last value.
            cacheBound = false;
            playlistLoader = null;
        }

    };

}
