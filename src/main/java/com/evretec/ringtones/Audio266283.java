/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification sound or alarm sound. The playlist is either built at once from
 * resource arrays or loaded and expanded by a playlist manager service, which answers through
 * local broadcasts handled by PlaylistManagerReceiver. The result is kept in the playlist field
 * and, when it matches, shared with the audio service. Player buttons, list taps and context menu
 * choices become intents or calls to the audio, cache or ringtone services. Track details are
 * fetched by background tasks into fields that the dialog callbacks render and that survive
 * recreation through the saved state bundle, while repeat mode, shuffle mode and list scroll
 * position persist in shared preferences.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so refreshList passes this for all three roles.
 */
public class Audio266283
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    /*
     * Constants.
     */

    static final String PLAYLIST_FILENAME = "Audio266283_playlist.json";

    /*
     * Statics.
     */

    private static boolean startupDone = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /*
     * Members.
     */

    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the binding connects and cleared in onDestroy; binding completes asynchronously
     * after onStart or playTrack, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Filled only from cacheServiceConnection; while it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered with the LocalBroadcastManager in onStart, then
     * unregistered and set back to null in onStop, so a non-null value means the receiver is
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop reset it to null so the next title
     * update finds the view again.
     */
    private TextView titleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * The opaque-white value acts as "not set": onCreate replaces it with the theme color, and
     * both share actions pass it to ThemeHelper.getAppName.
     */
    int soundboardColor = 0xffffffff;
    private int toolbarColor;

    /**
     * Cancelled and cleared in onStop; onPostExecute checks isCancelled, so a cancelled pass does
     * not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Non-null only while the options menu holds the refresh action; startRefreshProgress and
     * stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is meant to be shown; the dialog's OK and cancel handlers
     * clear it, and it is saved so a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the info dialog's scroll view, read when state is saved and applied again
     * by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These track info strings are filled by showTrackInfo or the TrackInfoCallback, rendered by
     * onPrepareDialog, and written to and read from the saved state bundle so the dialog content
     * outlives recreation; a null or empty string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Case 6 of onContextItemSelected sets it before
     * showing the progress dialog, onPrepareDialog reads it to start the fetch, and it is cleared
     * when a result arrives or the fetch is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info fetch failed with one of the response codes checked in
     * onError; isNewErrorHtml compares against it so that stream is not queried again. Saved and
     * restored with the instance state.
     */
    volatile String lastErrorHtml;

    /**
     * Whether the options menu keeps the refresh action; set when the playlist comes from the
     * playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can start
     * the progress view once the refresh item is available.
     */
    private boolean refreshInProgress;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from resource
     * arrays; onRestart and onStop leave the manager alone when it is false.
     */
    private boolean playlistExpandable;

    /**
     * Marks that the first track should start once the service connects or the list is refreshed;
     * it is cleared after being acted on, and onCreate clears it too.
     */
    private boolean startPlaybackPending;

    /**
     * Last text set through setTrackTitle, kept so it can be saved and shown again after
     * recreation.
     */
    private String statusText;

    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    /**
     * Together with serviceConnected this stops onStart from binding twice while a bind is still
     * waiting for its callback; onStop clears both after unbinding.
     */
    private boolean serviceBindRequested;
    private boolean serviceConnected;

    /**
     * One Toast is reused for repeat and shuffle messages, so quick repeated taps replace the
     * shown text instead of queueing new toasts.
     */
    private Toast toast;

    /**
     * The sound kind (1 to 3) and track index chosen from the context menu, held while permission
     * dialogs or the system write-settings screen are shown; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which the platform calls when the activity is
     * recreated for a configuration change, and cleared in onPause; onDestroy and onUserLeaveHint
     * leave playback running while it is set.
     */
    private boolean retainingConfig;

    private int ignoredPositionA = -536870913;
    private int ignoredPositionB = -536870913;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which choices
     * onContextItemSelected acts on; the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;

    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuVisible = false;

    /*
     * A flag we toggle back and forth to produce a blinking
     * effect on the elapsed time.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity; dialog changes coming from task callbacks or from inside
     * onPrepareDialog are posted through it so they run as a later message.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation apart
     * from leaving the screen. Stays -1 if no display was available.
     */
    private int initialRotation = -1;

    /**
     * Extra key carrying the track index on every play intent sent to the audio service.
     */
    private static final String EXTRA_TRACK_INDEX = "com.evretec.ringtones.extra.TRACK_INDEX";
    /**
     * Track to start, taken from the launch intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Tracks whether cacheServiceConnection currently holds the cache service.
     */
    private boolean cacheBound;

    /**
     * Controller class for the audio service.
     */
    private ServiceConnection serviceConnection =
        new ServiceConnection()
    {
        // Runs when a bind requested in onStart or playTrack completes. It reconciles this
        // screen's playlist with the one the service already holds, then starts any playback that
        // was waiting for the connection.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service reference comes out of the binder's serviceRef; the null check below
            // covers the case where it yields nothing.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceConnected = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's playlist; a service holding an
                // equivalent playlist keeps its own instance, which this screen then adopts. A
                // service holding some other playlist is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Adopting the service's instance keeps the running playback's current index
                    // and state shared with this screen; the adapter is switched to the same
                    // object so rows reflect it.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An index from the launch intent takes precedence over a pending start of the
                // first track; both are cleared so a later reconnect does not start playback
                // again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets playTrack bind again on the next play request.
            serviceConnected = false;
        }
    };

    /**
     * Controller class for the cache service.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Once bound, the service is pointed at audio_cache.dat with selectFile and then
            // mergeAndDelete is called with this screen's own cache file name, in that order.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266283_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The playlist loader is dropped together with the binding, since it refers to the
            // cache service.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Finds the elapsed-time view on first use; when the layout has no such view the text is
     * dropped.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Handles playback broadcasts from the audio service while registered, which is between
     * onStart and onStop.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts arriving while the service plays some other playlist are ignored, so this
            // screen only reacts to playback of its own tracks.
            if (!isPlayingPlaylist())
                return;

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                // The whole list is redrawn so each row can show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position arrives in the extra and defaults to 0 when missing; the same
                    // value drives the seek bar and the formatted time text.
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evretec.ringtones.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title line and, through setTrackTitle, becomes the
                // saved status text.
                String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Updates the seek bar and the elapsed time once per second while playing.
     */
    private final Runnable progressTask =
        new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing without a service or a seek bar. Each run reads the service position
            // and reposts itself one second later while the service is playing, so the loop ends
            // by itself once playback stops.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows "0:00"
                    // rather than a formatted negative value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTask, 1000L);
                }
            }
        }
    };

    /**
     * True only for a non-null URL that differs from lastErrorHtml. For example, with
     * lastErrorHtml holding a stream URL that failed, asking about that same URL gives false,
     * while a different URL or a first request gives true.
     */
    private boolean isNewErrorHtml(String html)
    {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Blinking task that toggles the visibility of the elapsed time.
     */
    private BlinkTimer blinkTask =
        new BlinkTimer(
        new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run applies titleBlinkVisible and then flips it, so successive runs alternate
            // between visible and invisible; nothing happens until the time view has been looked
            // up.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleBlinkVisible? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /*
     * Stuff we override from AndromoActivity.
     */

    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and the string "material" to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user leaves the screen by their own action; playback is stopped through
        // a stop intent unless the activity is only being recreated for a configuration change.
        if (audioService != null)
        {
            if (!retainingConfig && audioService.isPlaying())
            {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null /* data */, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in onCreate; a new field that must survive
        // recreation needs an entry in both places.
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is running; finding it on restore makes onCreate
        // load the playlist with a zero maximum age.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read only while the dialog is showing; otherwise no offset is written and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        // The key names what the flag means on restore: a refresh that was running should restart
        // its progress view once the menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio266283_activity_title);
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps run in a fixed order: set up the list, restore saved state, read the launch
        // intent, then obtain a playlist either from the resource arrays or through the playlist
        // manager.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266283_activity_title);

        // setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The color is taken from the theme only while it still holds the sentinel value.
        if (soundboardColor == 0xffffffff)
            soundboardColor = ThemeHelper.getThemeColor(this);

        boolean hasDelayedExpansion = false;
        // All saved fields come back here; restoring statusText also puts it back into the title
        // view.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the screen went away marks a delayed expansion, which
            // makes the playlist load below use a zero maximum age instead of one day.
            if (gettingTrackItem != null)
                hasDelayedExpansion = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh launch, so a recreated screen does not start
        // the same track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; no path in onCreate sets it again.
        startPlaybackPending = false;
        // When the manager is already loading or expanding, its result will arrive by broadcast,
        // so no second load is started.
        if (!Audio266283_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the track list needs expanding is decided from the track type and file
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266283_track_types, R.array.Audio266283_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age given to the manager is zero when track info was being shown or
                // fetched, and one day (86,400,000 ms) otherwise.
                loadPlaylist(hasDelayedExpansion || showingTrackInfo? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Non-expandable lists are built here straight from the file, title, description
                // and type arrays, with the persisted repeat and shuffle modes and this class's
                // name as owner, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name is used by expandPlaylist, so both paths produce a playlist with
                // one identity.
                expander.name = "Audio266283/playlist_83";
                expander = expander.addTracks(this, R.array.Audio266283_track_files,
                        R.array.Audio266283_track_titles, R.array.Audio266283_track_descriptions,
                        R.array.Audio266283_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable flags are computed here, while a recreated screen
            // keeps the values restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio266283_track_types,
                            R.array.Audio266283_track_files
                        );
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the refresh progress view is requested now; when the
            // menu is not built yet, startRefreshProgress defers it.
            if (Audio266283_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Captured once per instance; after a rotation the new instance records the new rotation,
        // which its onPause then compares against.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();
    }

    /**
     * Builds the share text for one item. With a title, any non-empty artist, album and year are
     * added in parentheses, separated by commas, and a web-link item also gets its URI appended.
     * Without a title the URI is used alone. For example, title "Bell", artist "Band" and album
     * "Hits" give "Bell (Band, Hits)", which is then placed into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String it = "";

        // The do/while(false) block lets each case leave early with break and still reach the
        // single return.
        do {
            if (item == null)
                break;

            if (item.title == null || item.title.length() <= 0)
            {
                // With neither title nor URI the text stays empty, and listening_to is formatted
                // with an empty string.
                if (item.uri == null || item.uri.length() <= 0)
                    break;
                it = item.uri;
                break;
            }

            it = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            /*
             * Use artist, album, and/or year
             * if available.
             */
            boolean hasArtist = (artist != null && artist.length() > 0? true : false);
            boolean hasAlbum = (album != null && album.length() > 0? true : false);
            boolean hasYear = (year != null && year.length() > 0? true : false);
            // Only present parts are joined, so no leading or doubled commas appear; for example
            // an album "Hits" alone adds " (Hits)".
            if (hasArtist || hasAlbum || hasYear)
            {
                it += " (";
                if (hasArtist)
                {
                    it += artist;
                    if (hasAlbum)
                        it += ", " + album;
                    if (hasYear)
                        it += ", " + year;
                }
                else if (hasAlbum)
                {
                    it += album;
                    if (hasYear)
                        it += ", " + year;
                }
                else
                    it += year;
                it += ")";
            }
            // The URI follows the text after one space, making the link part of what is shared.
            if (item.isWebLink())
            {
                if (it.length() > 0)
                    it += " ";
                it += item.uri;
            }
        } while (false);

        return getString(R.string.listening_to, it);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * type is 1, 2 or 3 as in the context menu groups and position is the track index; both are
     * stored as pending so the permission callback can finish the job.
     */
    private void requestSaveAndSet(int type, int position)
    {
        pendingRequestCode = type;
        pendingItemId = position;

        /*
         * Ensure that we have permission to write to external
         * storage before setting the sound.
         */
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the explanation dialog asks
            // first; otherwise the permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and Cancel share this listener, so which tells them apart; anything
                        // other than OK drops the pending request.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending kind becomes the request code, so
                            // onRequestPermissionsResult can tell which sound to set.
                            ActivityCompat.requestPermissions(Audio266283.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                // Returning here leaves the pending fields set until the dialog or the permission
                // result clears them.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
                return;
            }

            // Here too the kind doubles as request code; the pending index stays stored for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }

        // Permission is already held: the kind maps to its RingtoneManager constant and the sound
        // is set at once. Other values do nothing.
        switch (type)
        {
        case 1: // ringtone
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2: // notification sound
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3: // alarm sound
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // The pending request is consumed whichever way the switch went.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist from PLAYLIST_FILENAME, sending
     * expirationMs as the maximum age in milliseconds; PlaylistManagerReceiver handles the
     * broadcasts that answer it.
     */
    private void loadPlaylist(long expirationMs)
    {
        Intent intent = new Intent("com.evretec.ringtones.Audio266283.PlaylistManager.action.LOAD",
                null /* data */, this, Audio266283_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMs);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler so it runs as a
     * later message rather than inside the task callback. The posted code removes the progress
     * dialog, fills the track info fields from info and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // The progress dialog is removed rather than dismissed, so a later showDialog
                // builds it afresh.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // A null result or the shared empty instance gives a dialog with title and
                // description only.
                if (info != null && info != TrackInfo2.empty())
                {
                    String lineSep = System.getProperty("line.separator");
                    // A non-empty song title is placed under the item title after a blank line;
                    // for example item "Radio" with song "Tune" gives "Radio", two line
                    // separators, then "Tune".
                    trackInfoTitle = (info.getSongTitle().length() > 0? item.title + lineSep + lineSep + info.getSongTitle() : item.title);
                    trackInfoShoutcast = "";
                    // The status block holds one line each for online or offline, current and
                    // unique listeners, peak, maximum and bitrate, joined with the system line
                    // separator.
                    trackInfoShoutcast += getString(info.status != 0? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    trackInfoShoutcast += lineSep;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    trackInfoShoutcast += lineSep;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                    trackInfoShoutcast += lineSep;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                    trackInfoShoutcast += lineSep;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are blanked for streams, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new result starts at the top of the dialog's scroll view.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog leads to onPrepareDialog, which reads the fields set just above.
                showDialog(DIALOG_TRACK_INFO);
                isNewErrorHtml(item.uri);
            }
        });
    }

    /**
     * Applies the repeat mode to the service and the playlist when present, persists it under
     * REPEAT_MODE so getRepeatMode reads it later, and shows toastMessage unless it is null or
     * empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        /*
         * Persist the repeat mode in the shared preferences.
         */
        SharedPreferences myPrefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        // The same preference file holds both REPEAT_MODE and SHUFFLE_MODE and is read by the load
        // methods.
        if (myPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already reads the new
                // value.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same steps as setRepeatMode, for the shuffle mode stored under SHUFFLE_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setShuffleMode(shuffleMode);
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        SharedPreferences myPrefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (myPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("SHUFFLE_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Both buttons report to the same listener, which checks which button was pressed; dismissing
     * with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String permissionRationale,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(permissionRationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        // A new dialog is built for each request, outside the managed dialog ids.
        builder.create().show();
    }

    /**
     * Looks the title view up lazily; the text goes into statusText even when there is no view, so
     * it can still be saved.
     */
    private void setTrackTitle(String title)
    {
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);

        statusText = title;
    }

    /**
     * Used when the app may not write system settings. Stores the request as pending, explains it
     * and, on OK, opens the system screen for this package with request code 50, which
     * onActivityResult picks up.
     */
    private void requestWriteSettings(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingItemId = position;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen is scoped to this app through a package URI.
                    intent.setData(Uri.parse("package:com.evretec.ringtones"));
                    // The result code is not used; onActivityResult checks the permission itself.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Starts playback of the track at index. The playlist's current index moves first, the item is
     * fetched through the adapter, and only when both the item and the service exist is the
     * playlist handed over and a play intent carrying the index sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        // Without an adapter nothing plays, though the playlist's current index has already moved.
        AudioItem item =
            (adapter != null? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            // The service gets this screen's playlist before the play intent, so the index refers
            // to the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null /* data */, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Dropped so the next title update looks the view up again.
            titleView = null;
            // If the binding was lost, the same play intent is used to bind again;
            // onServiceConnected then repeats its playlist reconciliation.
            if (!serviceConnected)
            {
                serviceBindRequested = true;
                // BIND_AUTO_CREATE creates the service if it is not already running.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks the conditions for setting a sound in order: external storage, a playlist, a valid
     * item, a non-stream item, and telephony when setting a ringtone. The first failure is
     * reported with a long toast; when all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(final int itemIndex, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An out-of-range index yields null here and the "could not get selected item"
                // toast.
                AudioItem item = (playlist.isValidIndex(itemIndex)? playlist.getItem(itemIndex) : null);
                if (item != null)
                {
                    // Stream items are refused for every kind, with the kind's name in the
                    // message.
                    if (item.type.isStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!isPhoneAvailable())
                    {
                        /*
                         * A device without telephony can't have a ringtone.
                         */
                        if (type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers here pass only the three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringId;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry uses the sound kind or share action as group id and
     * the track index as item id, which onContextItemSelected reads back; entries appear only for
     * allowed kinds.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Group ids 1 to 4 match the cases in onContextItemSelected.
        if (ringtoneAllowed && isPhoneAvailable())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
     * reports none.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards, and starts the refresh progress view. The track arrays go along as resource ids
     * in extras; PlaylistManagerReceiver handles the answer.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evretec.ringtones.Audio266283.PlaylistManager.action.EXPAND",
                null /* data */, getApplicationContext(),
                Audio266283_PlaylistManager.class);
        // The expander gets no tracks added here; it only carries the name, source, modes and
        // owner into the playlist handed to the manager.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.name = "Audio266283/playlist_83";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // setCurrentPlaylist runs before startService, so it has completed by the time the intent
        // is sent.
        Audio266283_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266283_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266283_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266283_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266283_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded result to PLAYLIST_FILENAME, which is why the
        // PLAYLIST_EXPANDED branch does not save it again.
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll position, and then handles any pending playback when both a playlist and the service
     * exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click and context-menu listener
        // and this screen's row layout.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this /* context */,
                            this /* clickListener */,
                            this /* contextMenuListener */,
                            playlist,
                            R.layout.audio_list_row_audio266283));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restored on every refresh, so a rebuilt list returns to where saveScrollPosition left
        // it.
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            // A pending index plays only if the service is stopped, or is paused on a different
            // playlist. A service paused on this same playlist keeps its place. The index is
            // cleared either way.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!startPlaybackPending)
                    return;
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Resolves the repeat mode from preferences first, then the playlist, then the service, and
     * finally OFF. loadRepeatMode falls back to OFF's name when nothing is stored, so it returns a
     * value whenever the preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result;
        do {
            result = loadRepeatMode();
            if (result != null)
                break;

            if (playlist != null)
            {
                result = playlist.repeatMode;
                break;
            }

            if (audioService != null)
            {
                result = audioService.getRepeatMode();
                break;
            }

            result = Playlist.RepeatMode.OFF;
        } while (false);

        return result;
    }

    /**
     * Same order as getRepeatMode for the shuffle mode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result;
        do {
            result = loadShuffleMode();
            if (result != null)
                break;

            if (playlist != null)
            {
                result = playlist.shuffleMode;
                break;
            }

            if (audioService != null)
            {
                result = audioService.getShuffleMode();
                break;
            }

            result = Playlist.ShuffleMode.SEQUENTIAL;
        } while (false);

        return result;
    }

    /**
     * Reads REPEAT_MODE from the preference file that setRepeatMode writes; Enum.valueOf throws
     * IllegalArgumentException if the stored name is not one of the constants.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences myPrefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (myPrefs != null)
        {
            String repeatModeName = myPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return result;
    }

    /**
     * Same as loadRepeatMode for SHUFFLE_MODE, defaulting to SEQUENTIAL's name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences myPrefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (myPrefs != null)
        {
            String shuffleModeName = myPrefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return result;
    }

    /**
     * Reads listIndex from this activity's own preferences, 0 when missing, and scrolls there.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row as listIndex; when no row is fully visible the layout
     * manager returns -1 and 0 is stored instead.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", position);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Prev, next and AudioServiceReceiver use it to choose between commanding the service and
     * acting only on the local playlist.
     */
    private boolean isPlayingPlaylist()
    {
        /*
         * Returns true if there is a playlist that matches the
         * one that the AudioService is set to play back.
         */

        return (audioService != null)
                && playlist != null
                && playlist.matches(
                        audioService.getPlaylist());
    }

    /**
     * Before API level 23 (M) there is no separate grant for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
                Settings.System.canWrite(Audio266283.this) : true);
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives results from the playlist manager. A loaded or expanded playlist replaces the
     * current one with the persisted modes, the service's playback state is carried over and the
     * list refreshed; a missing saved playlist triggers an expansion; an expansion error stops the
     * progress view.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares against the old playlist:
                // true when the service holds no playlist or an equivalent one. That decides
                // whether the service receives the new instance below.
                boolean isSamePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                // Read before replacement, so the fallbacks in these getters still see the old
                // playlist; the persisted modes then override those stored in the loaded file.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                        Audio266283_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // Runs before refreshList, so the list is drawn from a playlist whose playback
                    // state is already updated.
                    restorePlaylistPosition(playlist);
                    refreshList();
                    // A loaded playlist is written back at once; expanded ones are saved by the
                    // manager because expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isSamePlaylist)
                    {
                        // The service is also given the new instance when it held nothing or an
                        // equivalent list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }

            else if ("com.evretec.ringtones.Audio266283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist arrived, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.evretec.ringtones.Audio266283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSamePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode expandedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode expandedShuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                        Audio266283_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = expandedRepeatMode;
                    playlist.shuffleMode = expandedShuffleMode;
                    restorePlaylistPosition(playlist);
                    refreshList();
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The progress view stops whether or not an expanded playlist was available.
                stopRefreshProgress();
            }

            else if ("com.evretec.ringtones.Audio266283.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        /**
         * Returns at once without a service or playlist. When the service holds a playlist, its
         * playback state is copied onto loadedPlaylist; every call that does not return early ends
         * by handing loadedPlaylist to the service with player type 1.
         */
        private void restorePlaylistPosition(Playlist loadedPlaylist)
        {
            if (audioService == null || loadedPlaylist == null)
                return;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist))
                {
                    /*
                     * The service plays another version of this playlist;
                     * keep the same track current in the loaded one.
                     */
                    if (!servicePlaylist.matches(loadedPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(
                                    loadedPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }

                // The playback state is carried over whether or not the instances differ, so
                // handing the new playlist to the service does not reset the elapsed time.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * True only when the state equals MEDIA_MOUNTED; a read-only mount reports a different state
     * and counts as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status))
            return false;
        return true;
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise refreshInProgress
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Collapses the action view when present and clears any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist and the file name
     * through the intent, then starts the SAVE request.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evretec.ringtones.Audio266283.PlaylistManager.action.SAVE",
                null /* data */, this, Audio266283_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio266283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Handles the player control buttons.
     */

    @Override
    public void onClick(View view)
    {
        // Handles the player buttons. Play, pause and stop go to the service when bound; prev and
        // next command the service while it plays this playlist and otherwise only move the local
        // playlist; the shuffle and repeat indicators cycle their modes.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first gives the service this playlist, then sends the playlist's current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null /* data */, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(),
                        null /* data */, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                        null /* data */, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getPreviousAction(),
                        null /* data */, this, audioService.getClass()));
            else if (playlist != null)
            {
                // Only the local current index moves; the redraw lets rows show the new current
                // track.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getNextAction(),
                        null /* data */, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the resolved current
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (getRepeatMode())
            {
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

    /*
     * Stuff we implement to support onCreateOptionsMenu().
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the shared options menu and prunes it: share is removed unless shareMenuVisible
        // is set, and refresh is removed unless needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuVisible)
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
            menu.removeItem(R.id.share);

        // Keeping the refresh item is what lets a deferred startRefreshProgress request take
        // effect here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again when the base class signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /*
     * Stuff we implement in support of onOptionsItemSelected().
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Ids not matched here, and repeat or shuffle choices made without a playlist, fall
        // through to the base class.
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // This action only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null /* data */, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first so refreshList can return to it when the expanded
            // playlist arrives.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_off:
            // Without a playlist the choice is left to the base class rather than stored.
            handled = (playlist != null);
            if (handled)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            break;

        case R.id.repeat_mode_single:
            handled = (playlist != null);
            if (handled)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            break;

        case R.id.repeat_mode_all:
            handled = (playlist != null);
            if (handled)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            break;

        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = (playlist != null);
                if (handled)
                    setShuffleMode(shuffleMode, null);
            }
            break;

        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = (playlist != null);
                if (handled)
                    setShuffleMode(shuffleMode, null);
            }
            break;

        case R.id.share:
            {
                /*
                 * Share what is playing as plain text.
                 */
                String playing = "";
                // The service's title is used unless it is empty or equals the no_track
                // placeholder; without a service track, the playlist's current item gives the text
                // through buildNowPlayingText.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        playing = getString(R.string.listening_to, title);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isWebLink())
                    {
                        if (playing.length() > 0)
                            playing += " ";
                        // Web-link items add their URI after one space, as in buildNowPlayingText.
                        playing += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    playing = buildNowPlayingText(playlist.getCurrent());
                // The fallback text names the app when nothing playing could be described.
                if (playing.length() == 0)
                    playing = getString(R.string.listening_to, ThemeHelper.getAppName(this, soundboardColor));
                // A plain-text ACTION_SEND lets the system offer any app that accepts shared text.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", playing);
                startActivity(intent);
                handled = true;
            }
            break;

        default:
            handled = false;
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /*
     * Stuff we implement in support of onPrepareOptionsMenu().
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the repeat submenu entry that matches the resolved repeat mode; OFF and any
        // unlisted mode check the "off" entry.
        do {
            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item == null)
                break;
            SubMenu submenu = item.getSubMenu();
            if (submenu == null)
                break;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
            case ALL_TRACKS:
                checkedId = R.id.repeat_mode_all;
                break;
            case ONE_TRACK:
                checkedId = R.id.repeat_mode_single;
                break;
            default:
                break;
            }
            item = submenu.findItem(checkedId);
            if (item != null)
                item.setChecked(true);

        } while (false);

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Stuff we implement to support onCreateDialog().
     */

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        // Creates the two managed dialogs; any other id goes to the base class.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
                // The view is inflated anew and kept in trackInfoView, because onPrepareDialog
                // fills it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so a recreated screen does
                        // not show the dialog again.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener);
                result = builder.create();
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            {
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds it anew.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                // Indeterminate, since the fetch reports no progress amounts.
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(cancelListener);
            }
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    /*
     * Stuff we implement to support onPrepareDialog().
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, fills the view from the track info fields; for the progress dialog,
        // starts the fetch for gettingTrackItem, so a fetch begins each time the progress dialog
        // is prepared.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                // Untitled tracks show the track_has_no_title string.
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section, artist, album, year, stream status and description, follows one
                // rule: heading, divider and text are shown for a non-empty value and set to GONE
                // otherwise, so no empty headings remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll is applied after the new text has been laid
                            // out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Copied into a final local so the callbacks below keep the item even after the field
            // is cleared.
            final AudioItem infoItem = gettingTrackItem;
            // Without an item there is nothing to fetch; removal and the toast are posted rather
            // than done inside onPrepareDialog.
            if (infoItem == null)
            {
                final android.content.Context context = this;
                if (handler != null)
                    handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(context,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            // Streams: a URL that failed before skips the network and shows the info dialog with
            // no stream data; otherwise StreamInfoTask fetches metadata and hands it to
            // showTrackInfo.
            if (infoItem.type.isStream())
            {
                if (!isNewErrorHtml(infoItem.uri))
                {
                    showTrackInfo(infoItem, TrackInfo2.empty());
                    return;
                }
                gettingTrackItem = infoItem;
                StreamInfoTask.MetadataCallback callback =
                    new StreamInfoTask.MetadataCallback()
                {
                    @Override
                    public void onMetadata(TrackInfo2 metadata)
                    {
                        showTrackInfo(infoItem, metadata);
                    }

                    @Override
                    public void onError(String streamUrl, int responseCode)
                    {
                        // Only these two codes record the URL; other failures leave lastErrorHtml
                        // unchanged, so the stream is tried again next time.
                        if (responseCode == -3 || responseCode == -1)
                            lastErrorHtml = streamUrl;
                    }
                };
                // Kept in trackInfoTask so cancelling the progress dialog or onDestroy can stop
                // it.
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(infoItem.uri);
                return;
            }

            // Non-stream items go to AssetInfoTask for assets and RemoteInfoTask otherwise; both
            // report through this callback, which fills artist, album and year, or blanks them
            // when info is null.
            gettingTrackItem = infoItem;
            TrackInfoCallback callback =
                new TrackInfoCallback()
            {
                @Override
                public void onTrackInfo(TrackInfo info)
                {
                    // The progress dialog is removed before the result dialog opens.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    gettingTrackItem = null;
                    trackInfoTitle = infoItem.title;
                    if (info != null)
                    {
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                    }
                    else
                    {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoShoutcast = "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    trackInfoTask = null;
                    showDialog(DIALOG_TRACK_INFO);
                }
            };
            if (infoItem.isAsset())
            {
                AssetInfoTask task = new AssetInfoTask(callback);
                trackInfoTask = task;
                try
                {
                    // Asset paths are joined under the playlist folder when one is set; for
                    // example folder "sounds" and URI "bell.mp3" open "sounds/bell.mp3".
                    String location = infoItem.uri;
                    String audioFolder = playlist != null ? playlist.folder : null;
                    if (audioFolder != null && !"".equals(audioFolder))
                        location = audioFolder + "/" + location;
                    AssetFileDescriptor descriptor =
                            getAssets().openFd(location);
                    task.execute(descriptor);
                }
                catch (IOException e)
                {
                    // If the asset cannot be opened, the info dialog is still shown with title and
                    // description only, posted through the handler.
                    e.printStackTrace();
                    trackInfoTask = null;
                    gettingTrackItem = null;
                    if (handler != null)
                        handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            gettingTrackItem = null;
                            trackInfoTask = null;
                            trackInfoTitle = infoItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = infoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
            else
            {
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(infoItem.uri);
            }

            break;
        }

    }

    /*
     * Stuff we implement to support onContextItemSelected().
     */

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Dispatches long-press choices. The group id selects the action and the item id is the
        // track index set by onCreateItemContextMenu; true is returned for every group handled
        // here.
        int itemId = item.getItemId();
        // -1 is not a track index, so such items go straight to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        boolean refresh;

        switch (item.getGroupId())
        {
        case 1: // ringtone
            if (ringtoneAllowed)
            {
                // Writing system settings is checked before storage permission:
                // requestWriteSettings parks the request until onActivityResult, which then
                // continues with requestSaveAndSet.
                if (canWriteSettings())
                    requestSaveAndSet(1, itemId);
                else
                    requestWriteSettings(1, itemId);
            }
            break;

        case 2: // notification sound
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    requestSaveAndSet(2, itemId);
                else
                    requestWriteSettings(2, itemId);
            }
            break;

        case 3: // alarm sound
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    requestSaveAndSet(3, itemId);
                else
                    requestWriteSettings(3, itemId);
            }
            break;

        case 4: // share
            if (shareAllowed)
            {
                // Stays null when the item or playlist is missing, in which case a toast explains
                // and nothing is started.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem playingItem = playlist.getItem(itemId);
                    if (playingItem != null)
                    {
                        String playing = buildNowPlayingText(playingItem);
                        if (playing.length() == 0)
                        {
                            playing = getString(R.string.listening_to,
                                    ThemeHelper.getAppName(this, soundboardColor));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", playing);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                // Sharing starts only if an intent was built.
                if (intent != null)
                    startActivity(intent);
            }
            break;

        // Queues a download without playback; a bound cache service is called directly, otherwise
        // AudioCacheService is started with AUTOPLAY false. Only downloadable, non-stream items
        // qualify.
        case 12: // download to the cache
            if (playlist != null)
            {
                AudioItem cacheItem = playlist.getItem(itemId);
                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isStream())
                {
                    if (cacheService != null)
                        cacheService.downloadFile(cacheItem.uri);
                    else
                    {
                        Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                null /* data */, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evretec.ringtones.extra.FROM_URI", cacheItem.uri);
                        intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Downloads and then plays. A play intent for AudioService carrying the index, player
        // type, playlist id, manager prefix and title is wrapped in a PendingIntent and handed to
        // the cache service along with the download request.
        case 11: // download, then play
            if (playlist != null)
            {
                AudioItem cacheItem = playlist.getItem(itemId);
                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isStream())
                {
                    // Each PendingIntent gets its own request code from RequestCodes.next(),
                    // keeping the two of them distinct.
                    int intentId = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String title = cacheItem.title;
                    Intent serviceStartIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                            null /* data */, this, AudioService.class);
                    serviceStartIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                    serviceStartIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    if (playlist != null)
                        serviceStartIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.playlistId);
                    serviceStartIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio266283_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        serviceStartIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                    // The manager's load intent for PLAYLIST_FILENAME travels inside the play
                    // intent as a PendingIntent of its own.
                    Intent playlistIntent = Audio266283_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    serviceStartIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            intentId,
                            serviceStartIntent,
                            0);
                    if (pendingIntent != null)
                    {
                        // A bound cache service receives the PendingIntent directly; otherwise it
                        // goes as the AUTOPLAY_INTENT extra with AUTOPLAY true.
                        if (cacheService != null)
                            cacheService.download(cacheItem.uri, false, true, pendingIntent);
                        else
                        {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                    null /* data */, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13: // cancel the download
            if (playlist != null && cacheService != null)
            {
                AudioItem cacheItem = playlist.getItem(itemId);
                if (cacheItem != null)
                    cacheService.cancelDownload(cacheItem.uri);
            }
            break;

        // Deletes the cached copy, directly through a bound service or with a DELETE intent.
        case 19: // delete the cached file
            if (playlist != null)
            {
                AudioItem cacheItem = playlist.getItem(itemId);
                if (cacheItem != null)
                {
                    if (cacheService != null)
                        cacheService.deleteCachedFile(cacheItem.uri);
                    else
                    {
                        Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                null /* data */, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evretec.ringtones.extra.FROM_URI", cacheItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        // Records the item and shows the progress dialog; onPrepareDialog then starts the fetch.
        case 6: // track info
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null)
                {
                    gettingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Groups 14 and 15 both play the track.
        case 14:
        case 15: // play
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 16: // pause
            if (audioService == null)
                break;
            // Pause acts only when this screen's playlist is what the service holds and the item
            // is playable; stop below uses the same test.
            if (playlist == null
                    || !playlist.matches(audioService.getPlaylist())
                    || !playlist.isPlayable(itemId))
                break;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null /* data */, this, audioService.getClass());
            startService(pauseIntent);
            break;

        case 17: // stop
            if (audioService == null)
                break;
            if (playlist == null
                    || !playlist.matches(audioService.getPlaylist())
                    || !playlist.isPlayable(itemId))
                break;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null /* data */, this, audioService.getClass());
            startService(stopIntent);
            break;

        // Restart resets the service when it holds this playlist and the item is playable; in
        // either branch a bound cache service has the item's cached size set to 0. The list is
        // redrawn only when something changed.
        case 18: // restart
            refresh = false;
            if (audioService == null || playlist == null)
                break;

            if (playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(itemId))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                audioService.reset();
                if (cacheService != null)
                    cacheService.setItemSize(playlist.getUrl(itemId), 0);
                refresh = true;
            }
            else if (cacheService != null)
            {
                cacheService.setItemSize(playlist.getUrl(itemId), 0);
                refresh = true;
            }

            if (refresh)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /*
     * Stuff we implement in support of onActivityResult().
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission is now held and a request is pending, it continues with requestSaveAndSet,
        // which may still ask for storage permission; otherwise the pending request is dropped.
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    requestSaveAndSet(pendingRequestCode, pendingItemId);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        // The request code is the sound kind from requestSaveAndSet: 1 ringtone, 2 notification, 3
        // alarm. The sound is set only when the first result is granted, using the pending track
        // index.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared in every case, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /*
     * Stuff we implement in support of onStart().
     */

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither connected nor already waiting for a connection.
        if (!serviceConnected && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.evretec.ringtones.soundboard.action.START",
                    null /* data */, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            // The bind targets SoundboardService; onServiceConnected takes the service from the
            // binder and uses it as an AudioService.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and removed again in onStop.
        if (audioServiceReceiver == null)
        {
            // The filter lists five actions; the receiver acts on STATE_CHANGED, POSITION_CHANGED
            // and ERROR.
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Covers the playlist manager broadcasts that PlaylistManagerReceiver switches on.
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Stops playback when leaving unless the display rotation differs from the one seen in
        // onCreate. For example, an instance created at rotation 0 that pauses at rotation 1 keeps
        // playing, while pausing at rotation 0 stops the service.
        super.onPause();

        /*
         * Stop playback when leaving the screen, unless only the
         * rotation changed.
         */
        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                if (initialRotation == rotation)
                    startService(new Intent(audioService.getStopAction(),
                            null /* data */, this, audioService.getClass()));
            }
        }
        // Saves where the list is, for restoreScrollPosition on the next refresh.
        saveScrollPosition();
        // Reset here so only a fresh onRetainCustomNonConfigurationInstance call decides whether
        // onDestroy keeps playback.
        retainingConfig = false;
    }

    /*
     * Stuff we implement in support of onRestart().
     */

    @Override
    protected void onRestart()
    {
        // On return to a manager-driven playlist, the manager's stored status decides the next
        // step: EXPANDED starts a new expansion, SAVED reloads the file with a one-day maximum
        // age, and other statuses do nothing.
        super.onRestart();

        if (!playlistExpandable)
            return;

        AdManager.resume();
        PlaylistStatus status = Audio266283_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming destruction as a configuration change so onDestroy and onUserLeaveHint
        // leave playback alone.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Stuff we implement in support of onStop().
     */

    @Override
    public void onStop()
    {
        // Saves a manager-driven playlist unless the manager is already saving or expanding, then
        // tears down what onStart set up: the cache task, the service binding and the three
        // receivers.
        super.onStop();

        if (playlistExpandable && !Audio266283_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed binding is unbound; both flags are reset so onStart binds again.
        if (serviceConnected)
        {
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        // The progress view is collapsed and any deferred start is cleared.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // Playback is stopped unless the destruction is for a configuration change; the running
        // info task is cancelled and references are dropped.
        if (audioService != null && !retainingConfig && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(),
                    null /* data */, this, audioService.getClass()));
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // Code that null-checks this field afterwards treats the service as gone.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        // Called by the base activity to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a shared resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's play state, returning whether any entry changed so onPostExecute can
     * redraw the list. Both branches unpin pinned items whose cache is disabled, whose file name
     * is empty or whose file is missing, and pin downloaded items whose file exists or reset them
     * to NONE.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        Audio266283 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean notifyUpdate = false;

            // Nothing happens without a playlist and a bound cache service, and the result is then
            // false.
            Playlist playlist = activity.playlist;
            if (playlist != null
                    && activity.cacheService != null)
            {
                // Cache settings are read once per pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity
                            .playlist.matches(
                                    activity.audioService.getPlaylist());
                    // When the service holds some other playlist, the empty item is used as the
                    // current item.
                    AudioItem item =
                        (isSamePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem itemAtIndex = activity.playlist.getItem(i);
                        if (itemAtIndex == null)
                            continue;
                        String url = itemAtIndex.uri;
                        boolean isCurrent = itemAtIndex.isSameAs(item);
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem =
                                activity.cacheService.getCacheItem(url);
                            // With the service bound, queued items are also downloaded when
                            // auto-download is on, and entries marked playing or streaming that
                            // are not the current item of the service's playlist are set to
                            // STOPPED.
                            if (cacheItem.pinned)
                            {
                                if (!cacheEnabled || activity.cacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                        || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    activity.cacheService.setItemPinned(url, false);
                                    notifyUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry is pinned if its file exists and reset to
                                // NONE otherwise; both count as a change.
                                if (cacheEnabled && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                    activity.cacheService.setItemPinned(url, true);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                notifyUpdate = true;
                            }
                            // The state read here comes from the cacheItem fetched at the top of
                            // this iteration.
                            CacheItem.CacheState status = cacheItem.state;
                            if (autoDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (itemAtIndex.isDownloadable()
                                        && !itemAtIndex.type.isStream())
                                    activity.cacheService.downloadFile(itemAtIndex.uri);
                            }
                            else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrent))
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                notifyUpdate = true;
                            }
                        }
                        // The current item of the playlist the service holds gets STREAMING,
                        // PLAYING or PAUSED from the service's state; a stopped service changes
                        // nothing for it.
                        if (isCurrent && isSamePlaylist)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                notifyUpdate = true;
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                            {
                                notifyUpdate = true;
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the pin reconciliation runs; a pinned item whose
                    // file is present moves straight on to the next item.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem itemAtIndex = activity.playlist.getItem(i);
                        if (itemAtIndex == null)
                            continue;
                        String url = itemAtIndex.uri;
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cacheItem =
                                activity.cacheService.getCacheItem(url);
                            boolean isPinned = cacheItem.pinned;
                            if (isPinned)
                            {
                                if (!cacheEnabled || activity.cacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                        || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                    activity.cacheService.setItemPinned(url, false);
                                else
                                    continue;
                                notifyUpdate = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                    activity.cacheService.setItemPinned(url, true);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                notifyUpdate = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed into a Boolean for onPostExecute.
            return notifyUpdate;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground is unboxed; a cancelled task skips the redraw.
            boolean notifyUpdate = (Boolean)result;
            if (!isCancelled() && notifyUpdate)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchIndex)
    {
        // A background color of -1 leaves toolbarColor unchanged.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
        }
    }

}
