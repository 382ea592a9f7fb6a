/*
 * Runs a soundboard screen that lists audio tracks described by resource arrays, plays them
 * through a bound playback service and lets the user set a track as ringtone, notification or
 * alarm sound after the needed permissions are granted. The playlist is either built at once from
 * those arrays or, when entries need expanding, requested from a playlist manager service that
 * answers with local broadcasts handled by PlaylistManagerReceiver. The playlist field, the bound
 * audioService and cacheService references and the pending permission state are shared by the
 * lifecycle callbacks, the menu and click handlers and the receivers. onStart binds the player and
 * registers the receivers and onStop undoes both, while onPause, onUserLeaveHint and onDestroy
 * stop playback unless the screen is only rotating or being recreated. Repeat and shuffle choices
 * persist in shared preferences and are pushed to the service and the playlist on every change.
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
 * The activity is its own click, item-click and context-menu listener, so taps on the player
 * buttons arrive in onClick and taps or long presses on PlaylistAdapter rows arrive in onItemClick
 * and onCreateItemContextMenu.
 */
public class Audio266285 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the legacy managed dialogs: showDialog with one of these runs onCreateDialog once
     * and onPrepareDialog on every show, and removeDialog discards the managed instance.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog does more than display a spinner: onPrepareDialog starts the track-info
     * query for pendingTrack, so every showDialog with this id begins a new fetch.
     */
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();

    /**
     * -1 means the theme colour has not been resolved yet; onCreate fills it from ThemeHelper, and
     * the share texts use it to look up the app name.
     */
    int colorIndex = -1;

    /**
     * Kept as fields because playTrack, refreshList and the receivers read the adapter back from
     * the recycler, and the layout manager is needed to save and restore the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep each one from being registered twice, and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this process; the service and manager broadcasts this screen
     * listens to arrive through this instance.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * The list currently shown; null until it is built in onCreate or delivered by the playlist
     * manager. It can be replaced by the service's own playlist object on connect, or by a newly
     * loaded or expanded one in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheSyncTask loadTask;
    /**
     * The last text passed to showTrackTitle, saved in the instance state so the title line can be
     * restored after recreation.
     */
    private String statusText;
    private PlaylistLoader playlistLoader;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it stays non-null after onStop
     * unbinds; most handlers check it for null because taps can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    /**
     * serviceBinding is raised before bindService and serviceBound on connection, so a second
     * onStart while a bind is still pending does not bind again; onStop resets both after
     * unbinding.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is true only for playlists
     * whose entries must be expanded by the manager.
     */
    private boolean needsRefreshAction;
    private boolean pendingAutoPlay;
    /**
     * True when the track arrays contain entries that Playlist.isExpandable reports as needing
     * expansion; it decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item while the menu exists and keeps it; null before the menu is built or
     * when the refresh item was removed, in which case startRefreshAnimation only records the
     * request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the framework retains state for a configuration change and cleared again in
     * onPause; onDestroy and onUserLeaveHint read it to keep playing while the activity is only
     * being recreated.
     */
    private boolean configChanging;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused by setRepeatMode and setShuffleMode, so tapping a mode indicator several
     * times replaces the message shown instead of queuing a toast per tap.
     */
    private Toast toast = null;
    /**
     * Only updated when the swatch supplies a real colour; -1 from onToolbarSwatchReady leaves the
     * previous value.
     */
    private int toolbarColor;

    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, which holds the sound type 1, 2 or 3, this is the
     * playlist index to act on once a permission arrives; both are -1 whenever no request is in
     * progress, and every cancel or result path resets both.
     */
    private int pendingTrackIndex = -1;

    private int cachedFlags = -536870913;
    private int cachedFlagsAlt = -536870913;

    // Which context menu items are offered
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    /**
     * With both share flags false, onCreateOptionsMenu removes the share item and
     * onCreateItemContextMenu never adds group 4, so the share branches only run if these flags
     * are changed.
     */
    private boolean showShareMenu = false;
    private boolean showShareAction = false;

    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * info task callbacks run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it, it
     * is saved in the instance state, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once when the info dialog is first created and reused by onPrepareDialog and
     * onSaveInstanceState; null until then, which both callers check.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched; saved as a parcelable so a fetch interrupted by
     * recreation is treated as pending, and set to null when the fetch ends, fails or is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so the wait dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the stream URL whose last metadata query failed with a recorded error code;
     * hasNewError compares against it to skip re-querying the same stream. Volatile because the
     * task callback that writes it may run off the UI thread.
     */
    volatile String lastErrorHtml;
    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink; it does nothing while the view has not been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Copies the service's playback position into the seek bar and time label, then reposts itself
     * one second later for as long as the service reports playing, so the loop ends by itself once
     * playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // Without a seek bar there is nothing to update; the loop hands over to
            // updatePlayerControls and does not reschedule.
            if (seekBar == null) {
                updatePlayerControls();
                return;
            }

            // A position of -1 means the service has none to report; that branch shows "0:00" in
            // place of a formatted time.
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                // The time view is looked up lazily and cached, because onStop and playTrack drop
                // other cached views and the layout may not have it.
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(pos));
                }

            } else {
                seekBar.setProgress(pos);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // Rescheduling goes through the seek bar's message queue, so the next tick runs on the
            // UI thread one second later, e.g. 61 ticks for a minute of playback.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * The values shown by the track-info dialog are kept in fields rather than in the dialog so
     * onSaveInstanceState can store them and onPrepareDialog can redraw the dialog after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The display rotation when the activity was created; onPause compares against it to tell a
     * rotation, during which playback continues, from the user leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever
     * of onServiceConnected or refreshList first has both a playlist and a bound service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles the activity's playlist with the service's when the bind completes, then plays
     * any track requested by the launching intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service runs in our own process, so its binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            // Marked bound before anything else so a later onStart does not bind again and onStop
            // knows to unbind.
            serviceBound = true;
            updatePlayerControls();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is simply replaced by ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Make service match playlist:
                    audioService.setPlaylist(playlist);
                    // Every handoff of a playlist to the service in this class also sets
                    // playerType to 1, the same value sent as the PLAYER_TYPE extra.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(updateCacheIndicators());

                } else {
                    // When the service already plays an equivalent playlist, the activity adopts
                    // the service's object, so current index and playback state are shared and the
                    // adapter shows them; a non-matching service playlist is left alone and keeps
                    // playing.
                    if (playlist.matches(servicePlaylist)) {
                        // Make playlist match service:
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(updateCacheIndicators());
                        updateCacheIndicators();

                        // Update list with any current state
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                updateCacheIndicators();

                // Runs the intent's autoplay request only now, because playTrack returns without
                // doing anything while audioService is null.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };
    /**
     * Gives the activity a direct reference to the cache service while bound; CacheSyncTask and
     * the download and delete menu actions call it directly when it is present and fall back to
     * intents when it is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete on each connect, so a rebinding repeats both
            // calls with the two fixed file names.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266285_cache.dat");
            updateCacheIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the loader along with the cache reference makes later code start from a
            // fresh loader after a disconnect.
            playlistLoader = null;
            updateCacheIndicators();
        }
    };

    private static boolean updatePlayerControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updateCacheIndicators() {
        return false;
    }

    private static boolean updatePlaylistHeader() {
        return false;
    }

    /**
     * Reported to the analytics layer of the base activity as the screen type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title for analytics comes from the same string resource as the toolbar title
        // set in onCreate.
        return getString(R.string.Audio266285_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Lower-cases the activity type and appends a suffix: "Soundboard" becomes "soundboard" and
     * the result is "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase()
                + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only, which reports
     * MEDIA_MOUNTED_READ_ONLY, is treated as unavailable and setAsSound refuses to continue.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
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
    public String[] getParentClassNamesArray() {
        // The class names that may act as this screen's parent are read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 is the signal for no usable swatch colour, so the previous toolbar colour stays.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise only records the
     * request, which onCreateOptionsMenu replays once the item is available.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, even with no menu item, so a later onCreateOptionsMenu
     * does not restart an animation that was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Restores saved state, reads any autoplay request, then either builds the playlist at once
     * from resources or asks the playlist manager to load it, and remembers the start rotation for
     * onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266285_activity_title);

        // findViewById works here because the content view is already set by the time
        // super.onCreate returns; the vertical LinearLayoutManager is kept in a field for saving
        // and restoring the scroll position.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 is the unresolved marker.
        if (colorIndex == -1) {
            colorIndex = ThemeHelper.getThemeColor(this);
        }

        // True when the info dialog was open or a fetch was running before recreation; it forces
        // onCreate to request a fresh playlist instead of accepting a saved one.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState; the value is the stream
            // URL recorded by the last failed metadata query.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means a fetch was in progress, which also counts as info
            // pending.
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the dialog is
            // open.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view after recreation.
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        // See if we need to autoplay a track
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra; on recreation the saved bundle is
        // non-null, so rotating the screen does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so this instance neither loads nor builds one itself.
        if (!Audio266285_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266285_track_types,
                    R.array.Audio266285_track_files);
            // Expandable arrays go through the manager, which reports back through PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED; the refresh action is offered so the user can expand again.
            if (playlistExpandable) {
                needsRefreshAction = true;

                // Load the saved playlist unless it is older than a day; always
                // refresh it when track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // No files need expanding - we can create and show the list immediately:
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The name identifies this playlist; expandPlaylist uses the same value when it
                // builds the placeholder handed to the manager.
                builder.name = "Audio266285/playlist_85";
                // The four arrays are read in parallel, so the file, title, description and type
                // at the same index describe one track.
                Playlist.PlaylistExpander tracks = builder.addTracks(this,
                        R.array.Audio266285_track_files,
                        R.array.Audio266285_track_titles,
                        R.array.Audio266285_track_descriptions,
                        R.array.Audio266285_track_types);
                // The playlist starts with the repeat and shuffle modes stored in preferences, and
                // records this class as its owner.
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // Creates the adapter right away because no broadcast will arrive for a playlist
                // built locally.
                refreshList();
            }

        } else {
            // Just wait for the manager:
            if (savedInstanceState == null) {
                // On a fresh start the expandable flags are computed here; after recreation the
                // values restored from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266285_track_types,
                        R.array.Audio266285_track_files);
                // Only expandable lists show the refresh item.
                needsRefreshAction = playlistExpandable;
            }

            // May need to re-enable expansion animation:
            if (Audio266285_PlaylistManager.isExpanding(this)) {
                // The activity may have been recreated while an expansion was running, so the
                // animation is restarted to match.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad:
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation:
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case initialRotation stays -1 and onPause
        // will not stop playback on a rotation check.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Asks the manager to read the playlist file, accepting a saved copy no older than maxAgeMsec;
     * 0 forces a miss and DateUtils.DAY_IN_MILLIS allows 86,400,000 ms. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMsec) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266285.PlaylistManager.action.LOAD",
                null, this, Audio266285_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266285_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

    /**
     * Hands the manager a trackless playlist carrying this screen's name, modes and owner through
     * its static slot, then sends the resource ids so the service reads the arrays itself. The
     * placeholder must be stored before startService, because the service works on that current
     * playlist. The request asks for a save after expansion, and the started animation is stopped
     * by PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // The application context ties the intent to the app rather than to this activity
        // instance.
        Intent intent = new Intent("com.evretec.ringtones.Audio266285.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio266285_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio266285/playlist_85";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio266285_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266285_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266285_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266285_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266285_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266285_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position and runs a pending autoplay request when both playlist and service are
     * present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is built with this activity as its item-click and context-menu listeners and
        // with the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio266285));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list's position
        restoreListPosition();

        // Need to check if we need to start playback of a track:
        if (playlist == null || audioService == null) {
            return;
        }

        // The requested track plays only when the service is stopped, or paused on a different
        // playlist; if it is already busy with this playlist, the request is dropped. In both
        // cases the request is consumed.
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingAutoPlay = false;

        } else {
            // If we need to auto-play the first track:
            if (pendingAutoPlay) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the player type preference, binds to the soundboard service and registers the three
     * local receivers; onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The service is under our control (we've started it) but we use bindService()
        // because we want tighter communication.
        if (!serviceBound && !serviceBinding) {
            // Raised before bindService so a repeated onStart during a pending bind does not bind
            // a second time.
            serviceBinding = true;
            final Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START",
                    null, this, SoundboardService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the PLAYER_TYPE extra is
            // 1, the same value set on playerType elsewhere.
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts cover state, now-playing text, position, track changes and errors;
            // AudioServiceReceiver ignores them unless the service plays this screen's playlist.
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
            // Results of setting a sound arrive from SetRingtoneService as these two actions.
            IntentFilter filter = new IntentFilter(
                    "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager broadcasts for this screen's playlist: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter filter = new IntentFilter(
                    "com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist, cancels background work, unbinds the player, unregisters every receiver
     * and drops cached views; audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only expandable playlists are saved, and not while the manager is already saving or
        // expanding, so two writes of the same file are not started.
        if (playlistExpandable && !Audio266285_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Both binding flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        // The menu item's animation is stopped and any pending request cleared; onRestart or a
        // broadcast starts it again if needed.
        stopRefreshAnimation();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED re-expands, SAVED reloads with a one-day limit, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus expandStatus = Audio266285_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the framework calls this before destroying the
        // activity for recreation, so onDestroy keeps playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops playback when the user leaves while the rotation is unchanged; a change, e.g. from
     * ROTATION_0 at creation to ROTATION_90 now, is taken as a rotation and playback continues.
     * Then the scroll position is saved and the configuration flag cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            // Only stop player if the screen orientation remains constant:
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (initialRotation == currentRotation) {
                    // Stopping is requested with the service's stop action through startService
                    // rather than a direct call, the same way every transport command in this
                    // class is sent.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDestroy() {
        // Stops playback unless the activity is only being recreated for a configuration change.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        // A running info fetch is cancelled so its callbacks do not show dialogs for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs: the info dialog, whose OK and cancel both clear
     * showingTrackInfo, and the indeterminate wait dialog, whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog fills it on each show
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(
                        getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only has an effect while a task is running; the managed
                        // dialog is then removed so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            Audio266285.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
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
     * Fills the info dialog from the stored fields, or for the wait dialog starts the matching
     * fetch: stream metadata for live streams, tag reading for assets through a file descriptor,
     * and a remote query for other URLs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing to fill if the dialog is being prepared without info to show or before
                // its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the "no title" string instead.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a line view and a text view; all three are
                // shown when the value is non-empty and set to GONE otherwise, so empty fields
                // take no space.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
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
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out; scrolling before layout would have no content
                        // height to scroll within.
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                final AudioItem track = pendingTrack;
                // With no track to query, the wait dialog is removed and an error toast shown
                // through the handler, after this callback returns.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio266285.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                Toast.makeText(Audio266285.this,
                                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }

                // Live streams are asked for server metadata instead of file tags.
                if (track.type.isLiveStream()) {
                    // If the URL equals the last one recorded as failing, e.g. the same stream
                    // tapped twice after an error, the query is skipped and the info is shown with
                    // the empty TrackInfo2, which gives the playlist's own title and no server
                    // section.
                    if (!hasNewError(track.url)) {
                        // The stream gave the same error page last time, so don't query it again:
                        showTrackInfo(track, TrackInfo2.empty());
                        break;
                    }

                    // StreamInfoTask receives the URL and reports back either through onMetadata,
                    // which shows the dialog, or onError.
                    pendingTrack = track;
                    StreamInfoTask.MetadataCallback metadataCallback = new StreamInfoTask.MetadataCallback() {
                        @Override
                        public void onMetadata(TrackInfo2 trackInfo) {
                            showTrackInfo(track, trackInfo);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // Remember the error page, so an unchanged stream isn't queried again.
                            if (errorCode == -3 || errorCode == -1) {
                                // Only error codes -3 and -1 record the URL; any other code leaves
                                // lastErrorHtml unchanged, so the stream is queried again next
                                // time.
                                lastErrorHtml = url;
                            }
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(metadataCallback);
                    infoTask = task;
                    task.execute(new String[]{track.url});
                    break;
                }

                // One callback serves both the asset and remote tag readers; a null tag result
                // shows empty artist, album and year rather than leaving values from an earlier
                // track.
                pendingTrack = track;
                TrackInfoCallback tagCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        pendingTrack = null;
                        trackInfoTitle = track.title;
                        if (tags != null) {
                            trackInfoArtist = tags.artist;
                            trackInfoAlbum = tags.album;
                            trackInfoYear = tags.year;
                        } else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        infoTask = null;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Assets are opened relative to the playlist folder: folder "sounds" and url
                // "a.mp3" give "sounds/a.mp3", while a null or empty folder uses the url alone.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
                    infoTask = assetTask;
                    try {
                        String url = track.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what the playlist itself knows about the track:
                                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                    pendingTrack = null;
                                    infoTask = null;
                                    trackInfoTitle = track.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    break;
                }

                // Any other track is queried by URL with the remote tag reader.
                RemoteInfoTask urlTask = new RemoteInfoTask(tagCallback);
                infoTask = urlTask;
                urlTask.execute(new String[]{track.url});
                break;

            default:
                break;
        }
    }

    /**
     * Clears the fetch state immediately, then on the UI thread replaces the wait dialog with the
     * info dialog built from the server metadata, or from the item alone when none came back.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio266285.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    String shoutcast;

                    // The empty instance is compared by reference, so only the exact object
                    // returned by TrackInfo2.empty(), as passed when a query is skipped, counts as
                    // no metadata.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Streaming track: display from server
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + newLine
                                + newLine + info.getSongTitle()
                                : item.title;

                        // Builds five lines: online when status is non-zero and offline at zero,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = getString(
                                (info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        // No metadata received: use our own
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Common fields
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no tag fields, so artist, album and year are blanked to keep
                    // values from an earlier track out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio266285.this.showDialog(DIALOG_TRACK_INFO);
                    hasNewError(item.url);
                }
            });
        }
    }

    /**
     * Inflates the options menu, removes the share item while showShareAction is false, and keeps
     * the refresh item only for expandable playlists, replaying an animation request made before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu's radio item for the current mode; an unknown mode falls back
        // to the "off" item.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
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
                        break;
                }
                MenuItem radioItem = repeatMenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not handled here, including repeat and shuffle when no
     * playlist exists, fall through to the base class because result stays false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it after
                // expansion.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    result = true;
                }
                break;

            case R.id.share:
                // Send an Intent to share the current track
                String status = "";
                // The share text prefers the service's now-playing text, ignoring the placeholder
                // "no track" string, and appends the URL for web-link items.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playingTrack = audioService.getNowPlayingText();
                    if (playingTrack != null && playingTrack.length() > 0
                            && !playingTrack.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, playingTrack);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isWebLink()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildTrackDescription(playlist.getCurrentItem());
                }

                // If we got an empty description, fill in a default one:
                if (status.length() == 0) {
                    // An empty text is replaced by a "listening to" line naming the app.
                    status = getString(R.string.listening_to, ThemeHelper.getAppName(this, colorIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Routes the player buttons: play, pause and stop go to the service as intents; previous and
     * next either command the service or just move this playlist's cursor; the indicators toggle
     * shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the current playlist to the service and asks for its current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the cursor
            // moves and the list is redrawn, so the next play starts from the new position.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                // If we are not playing the playlist, just change what
                // will be played
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                // If we are not playing the playlist, just change what
                // will be played
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on and is turned off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode oldRepeat = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast text.
            switch (oldRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the long-press menu for one row; the group id selects the action and the item id
     * carries the track index, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (showRingtoneMenu && hasCellRadio()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this screen's, which decides
     * whether transport commands and player broadcasts concern this list.
     */
    boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds requires the write-settings grant; earlier versions
     * grant it with the install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the sound type and index, then offers to open the system write-settings screen for
     * this package; onActivityResult with request code 50 resumes the pending action, and Cancel
     * or dismissing clears it.
     */
    private void requestWriteSettings(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:  // Request permission:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Dispatches context-menu choices by group; the item id is the track index, and -1 or an
     * unknown group goes to the base class. Setting a sound first needs write-settings, then
     * storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int menuGroup = menuItem.getGroupId();
        switch (menuGroup) {
            case 1: // Ringtone
                if (showRingtoneMenu) {
                    // With write-settings granted the storage permission check follows; otherwise
                    // the user is sent to the system screen first and the request resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, menuItemIndex);
                    } else {
                        requestWriteSettings(1, menuItemIndex);
                    }
                }
                break;

            case 2: // Notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, menuItemIndex);
                    } else {
                        requestWriteSettings(2, menuItemIndex);
                    }
                }
                break;

            case 3: // Alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, menuItemIndex);
                    } else {
                        requestWriteSettings(3, menuItemIndex);
                    }
                }
                break;

            case 4: // Share
                if (showShareMenu) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            String shareText = buildTrackDescription(item);
                            // An empty description falls back to a "listening to" line naming the
                            // app.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, colorIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        // The wait dialog's onPrepareDialog starts the query for this item, so
                        // setting pendingTrack before showDialog is required.
                        pendingTrack = item;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;

            // Downloads the track into the cache and plays it when done: the play command for
            // AudioService is wrapped in a PendingIntent that the cache service fires after the
            // download, together with a PendingIntent that reloads the playlist file through the
            // manager.
            case 11: // Download to the cache, then play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // because PendingIntents with the same request code and equivalent intents
                        // would resolve to one shared instance.
                        int downloadRequestCode = RequestCodes.next();
                        Playlist parentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                        if (parentPlaylist != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
                                    parentPlaylist.id);
                        }
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266285_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio266285_PlaylistManager
                                .createLoadIntent(this, "Audio266285_playlist.json");
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                downloadRequestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent carrying the URL, autoplay flag and
                            // wrapped play intent.
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true,
                                        pendingPlayIntent);

                            } else {
                                intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                // The play intent is wrapped in a PendingIntent so it can be passed on:
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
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

            case 12: // Download to the cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // autoplay off.
                        if (cacheService == null) {
                            intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(item.url);
                        }
                    }
                }
                break;

            case 13: // Cancel cache download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;

            case 14:
            case 15: // Play
                playTrack(menuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop act only if the row is the current track of the playlist the
                // service is playing, so a long press on another row cannot halt playback;
                // autoplay is turned off first.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Stop and forget stop point
                boolean changed = false;
                // For the track currently playing, the service is reset and the cached size
                // zeroed; for any other track only the size is zeroed when the cache is bound. The
                // list is redrawn only when one of these happened.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(menuItemIndex), 0);
                        }
                        changed = true;

                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUrl(menuItemIndex), 0);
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

            case 19: // Remove from cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        // Without a bound cache service the deletion is sent as a DELETE intent.
                        if (cacheService == null) {
                            intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(item.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the event consumed, even when a guard above skipped the
        // action.
        return true;
    }

    private boolean hasNewError(String errorHtml) {
        return (errorHtml != null && !errorHtml.equals(lastErrorHtml));
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty and the
     * resolved path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks storage permission before setting a sound. Without it, either a rationale dialog
     * leads to a request using permissionRequestCode, or the request is made directly with the
     * type; either way the request code equals the sound type, which onRequestPermissionsResult
     * maps back. With the permission, the type is mapped to a RingtoneManager constant and the
     * pending state cleared.
     */
    private void saveTrackWithPermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Explain to user why...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:  // Request permission:
                                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio266285.this,
                                        perms, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, perms, type);
            }

        } else {
            // Permission already granted!  Go save the file:
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // We're done:
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no radio; a null TelephonyManager is treated as having one.
     */
    private boolean hasCellRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes everything onCreate reads back; the keys here must match those in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the key
        // is not written and onCreate restores 0.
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
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, which is -1, are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first, so the selection changes even without a bound service, then
     * hands the playlist to the service with autoplay off and sends a play intent for the index.
     * The item is read from the adapter, and a missing item or service ends the call after the
     * cursor move.
     */
    private void playTrack(int newTrack) {
        // Set the player's playlist and track, with no stop point:
        if (playlist != null) {
            playlist.setCurrentIndex(newTrack);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null
                ? (AudioItem) playlistAdapter.getItem(newTrack) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", newTrack);
        startService(intent);
        // The title view is looked up again on the next update.
        titleView = null;

        // If the service is not bound yet, the same play intent is used to bind, so
        // onServiceConnected reconciles the playlists once it connects.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stores the text as well as showing it, so onSaveInstanceState can keep it across recreation
     * even when the view is not found.
     */
    void showTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
     * the service saves that current playlist to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266285.PlaylistManager.action.SAVE",
                null, this, Audio266285_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266285_playlist.json");
        Audio266285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Prepares a playlist from the manager for the service: when the service is on a playlist
     * matching the new one but not the current one, the new list is moved to the service's track;
     * the playback state is copied over; then the service is given the new list. If the service
     * playlist matches neither, nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                // Move the new playlist to the track the service is on:
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSame(newPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(current.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index that cannot be found, -1, leaves the new playlist's cursor where it
                // was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    /**
     * Builds "Title (Album, Artist, Year)" from whichever fields are non-empty and appends the URL
     * for web links; without a title the URL alone is used. For title "Song", album "A", no artist
     * and year "1999" the text is "Song (A, 1999)". The result is always wrapped in the "listening
     * to" string, even when the text is empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validYear = (year != null && year.length() > 0);

                // Build "Title (Album, Artist, Year)"
                if (validAlbum || validArtist || validYear) {
                    title += " (";

                    if (validAlbum) {
                        title += album;
                        if (validArtist) {
                            title += ", " + artist;
                        }
                        if (validYear) {
                            title += ", " + year;
                        }

                    } else if (validArtist) {
                        title += artist;
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                status = title;

            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    status = item.url;
                }
            }
        }

        return getString(R.string.listening_to, status);
    }

    /**
     * Checks storage, playlist, index and track type, then asks SetRingtoneService to install the
     * item as the given RingtoneManager type; each failed check shows a toast naming the sound
     * type and returns.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(index))
                ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be set as a sound:
        if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone radio:
        if (hasCellRadio()
                || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
            // The playlist folder travels with the item so the service can locate the file the
            // same way the asset path is built in onPrepareDialog.
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);

        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and the
     * callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The stored preference wins; because loadRepeatPreference falls back to OFF when nothing is
     * stored, the playlist, service and OFF fallbacks below are reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPreference();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;

            } else if (audioService != null) {
                result = audioService.getRepeatMode();

            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: preference first, with SEQUENTIAL stored as the default, then
     * playlist, service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShufflePreference();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;

            } else if (audioService != null) {
                result = audioService.getShuffleMode();

            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads the mode name from shared preferences, defaulting to OFF; valueOf throws
     * IllegalArgumentException if a stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPreference() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatRaw = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatRaw);
        }

        return result;
    }

    /**
     * Reads the shuffle mode name, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShufflePreference() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleRaw = prefs.getString("SHUFFLE_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleRaw);
        }

        return result;
    }

    /**
     * Applies the mode to the service and the playlist, persists it with a synchronous commit, and
     * shows the message through the reused toast when one is given; the options menu passes null,
     * so it shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeat);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeat;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeat.name());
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
     * Same steps as setRepeatMode for the shuffle mode, under the SHUFFLE_MODE key.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffle, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(newShuffle);
        }
        if (playlist != null) {
            playlist.shuffleMode = newShuffle;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", newShuffle.name());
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
     * Scrolls to the index saved in this activity's own preferences, or to the top when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int listPosition = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listPosition);
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, when no row is fully visible, is stored as
     * 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPos == RecyclerView.NO_POSITION) {
            listPos = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", listPos);
        editor.commit();
    }

    /**
     * Leaving through Home or a similar user action stops playback unless a configuration change
     * is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; the cancel
     * listener covers dismissing without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant is
     * now present and a request is pending, the flow continues with the storage permission check;
     * otherwise the pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    saveTrackWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by saveTrackWithPermission. An empty grant
     * array, as when the request is interrupted, sets nothing. The pending state is cleared after
     * every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheIndicators();
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
     * keeping this screen's repeat and shuffle modes, and an error during expansion stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it checks whether the service
                // is empty or on the old list; only then is the new list handed over.
                boolean startNow = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode ourRepeat = getRepeatMode();
                Playlist.ShuffleMode ourShuffle = getShuffleMode();
                Playlist newPlaylist = Audio266285_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes are reapplied because the loaded file may carry different
                    // ones.
                    playlist.repeatMode = ourRepeat;
                    playlist.shuffleMode = ourShuffle;
                    syncServicePlaylist(playlist);

                    // Rebuild adapter since playlist has changed:
                    refreshList();
                    // A loaded playlist is saved again; the expanded case below does not, because
                    // expansion is requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (startNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistHeader();
                    updatePlayerControls();
                    updateCacheIndicators();
                }

            } else if ("com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist now:
                expandPlaylist();

            } else if ("com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startNow = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode ourRepeat = getRepeatMode();
                Playlist.ShuffleMode ourShuffle = getShuffleMode();
                Playlist newPlaylist = Audio266285_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = ourRepeat;
                    playlist.shuffleMode = ourShuffle;
                    syncServicePlaylist(playlist);

                    // Rebuild adapter since playlist has changed:
                    refreshList();

                    if (startNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCacheIndicators();
                }

                // The animation stops even when the manager supplied no playlist.
                stopRefreshAnimation();

            } else if (!"com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evretec.ringtones.Audio266285.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with valueOf, so a name outside PlaylistStatus
                // would throw; only ERROR_EXPANDING changes anything here.
                String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Updates the list and player views from service broadcasts, ignoring all of them unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the playing indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position cannot be shown; updatePlayerControls is called
                // instead.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    updatePlayerControls();
                }

            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();

            } else if (!"com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title text, and is saved with it.
                String desc = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (desc != null) {
                    showTrackTitle(desc);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread and reports
     * whether anything changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean> {
        Audio266285 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean dirty = false;
            // Works only with both a playlist and a bound cache service; otherwise nothing changes
            // and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean doCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is compared against,
                    // so no row counts as playing.
                    AudioItem currentItem = (playlistActive)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancel flag is checked on every step, so cancelling ends the loop after
                    // the current item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.url;
                        boolean playing = item.isSameTrack(currentItem);

                        // Synchronize the status of the local item with the one
                        // from the cache:
                        if (activity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            // A pinned entry keeps its pin only while caching is on and its file
                            // exists; otherwise it is unpinned and the track streams.
                            if (cacheItem.pinned) {
                                if (!(doCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    // Forget its location - it's now streaming:
                                    activity.cacheService.setItemPinned(itemUrl, false);
                                    dirty = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is pinned when its file is present and reset
                                // to NONE when the file is gone or caching is off.
                                if (doCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(itemUrl, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.NONE);
                                }

                                dirty = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are downloaded only with auto-download on and only
                            // for cacheable, non-live tracks.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.url);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistActive || !playing)) {
                                activity.cacheService.setItemStatus(itemUrl,
                                        CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // If playing, set streaming, playing or paused in cache item:
                        if (playlistActive && playing) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = (activity.audioService.isStreaming())
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;

                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;

                            } else {
                                // Neither playing nor paused, the entry is left unchanged.
                                continue;
                            }
                            activity.cacheService.setItemStatus(itemUrl, newState);
                            dirty = true;
                        }
                    }
                } else {
                    // Without a bound player only the pin and download states are reconciled;
                    // playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.url;
                        if (activity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                            if (cacheItem.pinned) {
                                if (doCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemPinned(itemUrl, false);

                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (doCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(itemUrl, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
