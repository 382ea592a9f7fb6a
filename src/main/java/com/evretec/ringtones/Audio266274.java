/*
 * Shows a fixed set of audio tracks in a RecyclerView and drives a bound playback service with
 * start intents for play, pause, stop, previous and next. The playlist is built straight from
 * resource arrays, or, when those arrays make it expandable, loaded, expanded and saved by
 * Audio266274_PlaylistManager, whose results come back as local broadcasts. Long-pressing a row
 * can set the track as ringtone, notification or alarm sound through SetRingtoneService, after
 * write-settings and storage permission checks that carry the request across dialogs in two
 * pending fields. Track details are fetched asynchronously behind progress dialog 3 and shown in
 * dialog 2, and their text survives recreation through the saved-instance Bundle. Repeat and
 * shuffle modes are kept in shared preferences, and the service connection, receivers and playlist
 * field are the state every handler shares.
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

// region Class Audio266274
public class Audio266274 // region Extends & Implements
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
// endregion
{
    // region Constants & Statics
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about reachability with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    // endregion

    // region Ivars
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested and cleared on unbind, so onStart does not bind a second
     * time while the connection callback is still outstanding.
     */
    private boolean serviceStarted = false;
    /**
     * Written only by cacheServiceConnection, true between its connect and disconnect callbacks.
     */
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop, so a background cache pass never outlives the visible
     * activity.
     */
    private Audio266274.CacheSyncTask syncTask;

    /**
     * Kind of sound being set (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * the system settings screen is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist row position for the pending request, which is why
     * it is passed as setAsSound's position argument when permission arrives.
     */
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int listenerFlags = -536870913;
    private int lastListenerFlags = -536870913;

    /**
     * These flags gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them, so turning one off removes the entry and its handling
     * together.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    /**
     * When false, onCreateOptionsMenu removes the share toolbar item entirely instead of only
     * hiding it.
     */
    private boolean showShareAction = false;

    /**
     * Holds the visibility the next blink tick will apply; the tick flips it afterwards so
     * successive ticks alternate shown and hidden.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;

    /**
     * Created with the activity, so posted runnables run on the main thread; async track-info
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Volatile so a value written from a task callback thread is seen by the main thread; compared
     * against a track URI by isNewErrorHtml to decide whether a live stream's info is fetched
     * again, and kept in the saved-state Bundle.
     */
    volatile String lastErrorHtml;

    /**
     * Captured in onCreate; onPause compares the current rotation with it to tell a rotation from
     * leaving the screen.
     */
    private int lastRotation = -1;

    /**
     * Row to start playing once both playlist and service exist; -1 means none. Read from the
     * launch intent only on a fresh start and reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track (index 0) is played by refreshPlaylistView or onServiceConnected;
     * onCreate always starts it false.
     */
    private boolean autoScrollPending;

    /**
     * True only during a configuration change: set in onRetainCustomNonConfigurationInstance and
     * reset in onPause, it stops onDestroy and onUserLeaveHint from halting playback across a
     * rotation.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the refresh menu item is kept; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; also saved in the Bundle.
     */
    private boolean progressWhenReady;

    /**
     * The live refresh item from the current menu, or null when the menu was not yet built or the
     * item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the track arrays describe a playlist the PlaylistManager must expand; decides the
     * load path in onCreate, saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy so
     * its callback does not fire into a finished activity.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem; // track for which track info is being retrieved

    /**
     * These fields are the model behind dialog 2: callbacks fill them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState stores them so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel; while true,
     * onPrepareDialog fills the dialog and onCreate asks for a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * One toast is reused so repeated shuffle or repeat toggles replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper.
     */
    int themeColor = -1;

    /**
     * Last text put in the title view, kept so it can be saved and shown again after recreation.
     */
    private String statusText;

    // endregion

    // region Properties

    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; most handlers check it
     * for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Dropped in onStop along with trackTitleView; while null, progressUpdater and the position
     * broadcast skip updating it.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTime and reused afterwards.
     */
    private TextView currentTimeView;

    /**
     * Looked up lazily by setTrackTitle and nulled in onStop and playTrack so the next call finds
     * it again.
     */
    private TextView trackTitleView;

    /**
     * Keeps the last real swatch colour; a -1 swatch leaves it unchanged.
     */
    private int toolbarColor;
    // endregion

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run applies the stored visibility and then inverts it, so a timer calling this
        // repeatedly makes the time label blink; nothing happens before the label has been looked
        // up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying, so the next tick shows the opposite state.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's thread; it needs both the service and the seek bar, so it
            // does nothing after onStop has cleared the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has no position; the bar still receives
                    // -1 and the label is reset to "0:00" rather than formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reschedules itself only while the service is playing, so the loop stops on
                    // pause or stop and must be posted again to restart; three seconds of playback
                    // gives three runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio266274.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // region Activity Overrides

    @Override
    protected boolean isDetailActivity() {
        // Tells the base activity this is a list screen, not a detail screen.
        return false;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        // The base activity is told not to colour the window here; only the toolbar swatch is
        // recorded.
        return false;
    }

    @Override protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // A -1 colour means no swatch was found, so the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        // Ticks the repeat submenu entry matching the current mode each time the menu is shown, so
        // the check follows mode changes made from the indicator button.
        MenuItem item = menu.findItem(com.evretec.ringtones.R.id.repeat_mode);

        SubMenu subMenu = item != null ? item.getSubMenu() : null;

        if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Starts at the off entry, which the OFF case also chooses.
            int id = com.evretec.ringtones.R.id.repeat_mode_off;

            switch (repeatMode) {
                case ONE_TRACK:
                    id = com.evretec.ringtones.R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = com.evretec.ringtones.R.id.repeat_mode_all;
                    break;

                case OFF:
                    id = com.evretec.ringtones.R.id.repeat_mode_off;
                    break;
            }

            // Looked up in the submenu, because the mode entries live there rather than in the top
            // menu.
            item = subMenu.findItem(id);

            if (item != null) { item.setChecked(true); }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override protected Dialog onCreateDialog(int id) {
        // Dialog 3 is an indeterminate progress dialog shown while track details load; dialog 2
        // holds the inflated track-info layout. Any other id goes to the base class.
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(com.evretec.ringtones.R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the task with interruption and removes the dialog, so the next
                // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up the
                // title, section and scroll views inside it.
                trackInfoView = inflater.inflate(com.evretec.ringtones.R.layout.audio_track_info, null);
                builder.setTitle(com.evretec.ringtones.R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps a closed dialog from being
                        // reopened by onCreate's restore logic or refilled by onPrepareDialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown: for 3 it starts the fetch that ends in
        // showing 2, and for 2 it copies the trackInfo fields into the layout.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // Copied to a final local so the callbacks below keep the item even if pendingItem
                // is cleared meanwhile.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams get station statistics from StreamInfoTask; other tracks get
                    // tag details from an asset or remote task.
                    if (item.type.isLiveStream()) {
                        // Fetches only when the stream URI differs from lastErrorHtml; when they
                        // are equal the dialog is shown at once with empty info instead of
                        // contacting the stream again.
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 info) {
                                    showTrackInfoDialog(item, info);
                                }

                                // Only error types -3 and -1 are recorded in lastErrorHtml; other
                                // error types leave it as it was.
                                @Override public void onError(String html, int errorType) {
                                    if (errorType == -3 || errorType == -1) {
                                        lastErrorHtml = html;
                                    }
                                }
                            });

                            // Stored first so cancelling the progress dialog can cancel this task.
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        // Shared by the asset and remote tasks: it removes the progress dialog,
                        // fills the fields with empty strings for a null result, always blanks the
                        // stream text for non-stream tracks, resets the scroll offset and then
                        // opens dialog 2.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(3);
                                pendingItem = null;

                                trackInfoTitle = item.title;
                                if (trackInfo != null) {
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                }
                                else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                // Set before showDialog(2) because onPrepareDialog fills the views
                                // only while this is true.
                                showingTrackInfo = true;
                                pendingTask = null;
                                showDialog(2);
                            }
                        };

                        // Asset paths are relative to the playlist folder: folder "sounds" with
                        // uri "bell.mp3" opens "sounds/bell.mp3", while a null or empty folder
                        // opens the uri unchanged.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;

                            try {
                                String trackUri = item.uri;

                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    trackUri = audioFolder + "/" + trackUri;
                                }

                                // Throws IOException when the asset cannot be opened, which falls
                                // through to showing the title and description alone.
                                AssetFileDescriptor afd = getAssets().openFd(trackUri);

                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException ioException) {
                                ioException.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                // The failure path posts to the handler so the dialog is removed
                                // after this onPrepareDialog call returns, then shows dialog 2
                                // with only the title and description.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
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
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset tracks are read from their URI by the remote task, which
                            // reports through the same callback.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main-thread turn and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio266274.this, com.evretec.ringtones.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }

            case 2: {
                // Does nothing unless a result is ready and the layout exists, so showing dialog 2
                // before data arrives leaves its views untouched.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;

                    titleText = trackInfoView.findViewById(com.evretec.ringtones.R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title is replaced by the "no title" string so the
                        // header is never blank.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.evretec.ringtones.R.string.track_has_no_title));
                        titleText.setText(title);
                    }

                    TextView artistText;
                    View artistHeading = trackInfoView.findViewById(com.evretec.ringtones.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.evretec.ringtones.R.id.artist_line);
                    artistText = trackInfoView.findViewById(com.evretec.ringtones.R.id.artist_text);
                    // Each section shows its heading, divider and text only for a non-empty value;
                    // otherwise all three are GONE so no empty heading appears. The album, year,
                    // stream and description blocks below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }

                    TextView albumText;
                    View albumHeading = trackInfoView.findViewById(com.evretec.ringtones.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.evretec.ringtones.R.id.album_line);
                    albumText = trackInfoView.findViewById(com.evretec.ringtones.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }

                        if (albumText != null) { albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }

                    TextView yearText;
                    View yearHeading = trackInfoView.findViewById(com.evretec.ringtones.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.evretec.ringtones.R.id.year_line);
                    yearText = trackInfoView.findViewById(com.evretec.ringtones.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }

                        if (yearText != null) { yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }
                    TextView shoutcastText;
                    View shoutcastHeading = trackInfoView.findViewById(com.evretec.ringtones.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.evretec.ringtones.R.id.shoutcast_line);
                    shoutcastText = trackInfoView.findViewById(com.evretec.ringtones.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    TextView descriptionText;
                    View descriptionHeading = trackInfoView.findViewById(com.evretec.ringtones.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.evretec.ringtones.R.id.description_line);
                    descriptionText = trackInfoView.findViewById(com.evretec.ringtones.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description has been laid
                            // out; trackInfoScrollY is 0 for new results and the saved offset
                            // after recreation.
                            final ScrollView scrollView = trackInfoView.findViewById(com.evretec.ringtones.R.id.scrollview);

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
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then removes items this screen does not use instead of hiding them,
        // so onOptionsItemSelected never sees them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.evretec.ringtones.R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item;

            if ((item = menu.findItem(com.evretec.ringtones.R.id.share)) != null) {
                // Forced into the toolbar with the share icon when showShareAction is set.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(com.evretec.ringtones.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.evretec.ringtones.R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a refresh requested before the
        // menu existed is started now through progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.evretec.ringtones.R.id.refresh);
            if (progressWhenReady) { startRefreshAnimation(); }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.evretec.ringtones.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This handles the repeat, shuffle, refresh, stop, go-to and share actions.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat and shuffle items return false when no playlist exists so the base class gets a
        // chance; every other handled item returns true.
        boolean result;

        switch (item.getItemId()) {
            case com.evretec.ringtones.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            }

            case com.evretec.ringtones.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            }

            case com.evretec.ringtones.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            }

            case com.evretec.ringtones.R.id.shuffle_mode_off: {
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            }

            case com.evretec.ringtones.R.id.shuffle_mode_on: {
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            }

            case com.evretec.ringtones.R.id.refresh: {
                // Saves the scroll row first, since the rebuilt playlist redraws the list and
                // refreshPlaylistView scrolls back to the stored row.
                saveScrollPosition();

                expandPlaylist();

                sendAnalyticsEvent();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case com.evretec.ringtones.R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a start-service intent carrying the service's own stop
                    // action, so it reaches the service whether or not it is bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            }

            case com.evretec.ringtones.R.id.goto_current_track: {
                // Only reports that there is no current track; the list is not scrolled.
                Toast.makeText(Audio266274.this, com.evretec.ringtones.R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }

            case com.evretec.ringtones.R.id.share: {
                // The message prefers the service's now-playing title unless it equals the "no
                // track" string, appending the URI for remote tracks; otherwise the playlist's
                // current item is labelled, and an empty result falls back to the app name.
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.evretec.ringtones.R.string.no_track))) {
                        message = getString(com.evretec.ringtones.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) { message += " "; }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(com.evretec.ringtones.R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                result = true;
                break;
            }

            default: {
                result = false;
                break;
            }
        }

        // The base class is consulted only for items not handled here, and either side returning
        // true reports the item as handled.
        boolean result2 = false;

        if (result == false) {
            result2 = super.onOptionsItemSelected(item);
        }

        result = result == true || result2 == true;
        return result;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved state, reads launch extras and starts the playlist on
        // one of two paths: a synchronous build from resource arrays, or a request to the
        // PlaylistManager service.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.evretec.ringtones.R.string.Audio266274_activity_title);

        recyclerView = findViewById(com.evretec.ringtones.R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // True when track info was showing or still loading at save time; such a restart asks the
        // manager for a load with a zero maximum age instead of accepting a day-old playlist.
        boolean flag = false;

        if (savedInstanceState != null) {
            //
            // Restore values from bundle if present...
            //

            flag = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was pending at save time is restored here and counts towards the flag
            // above.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { flag = true; }

            trackInfoTitle   = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum   = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist  = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view.
            if (statusText != null) { setTrackTitle(statusText); }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Extras are read only on a fresh start, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            //
            // Get values from intent, if present...
            //

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-scroll is always off after creation; only autoPlayTrack can start playback
        // automatically.
        autoScrollPending = false;

        // If the manager is already loading, no second request is sent; its broadcast will deliver
        // the playlist to the receiver registered in onStart.
        boolean playlistLoading = Audio266274_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            // Whether the resource arrays need expanding decides between the service path and the
            // direct build below.
            playlistExpandable = Playlist.isExpandable(this, com.evretec.ringtones.R.array.Audio266274_track_types, com.evretec.ringtones.R.array.Audio266274_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A day-old saved playlist is accepted unless track info is being shown
                loadPlaylist(!showingTrackInfo && !flag ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else { // playlist not expandable
                // Non-expandable playlists are built synchronously with the saved modes and this
                // class as owner, so the list can be shown immediately without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266274/playlist_74";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, com.evretec.ringtones.R.array.Audio266274_track_files, com.evretec.ringtones.R.array.Audio266274_track_titles, com.evretec.ringtones.R.array.Audio266274_track_descriptions, com.evretec.ringtones.R.array.Audio266274_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed from the arrays; after recreation the
                // values read from the Bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.evretec.ringtones.R.array.Audio266274_track_types, com.evretec.ringtones.R.array.Audio266274_track_files);
            }

            // If an expansion is already running, the spinner is started, or deferred until the
            // menu exists.
            if (Audio266274_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the layout slot once the views exist; onDelayedAdLoad
        // loads it again later.
        LinearLayout contentLayout = findViewById(com.evretec.ringtones.R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentLayout);

        // The rotation is captured here so onPause can tell a rotation from leaving.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) { lastRotation = display.getRotation(); }
    }

    @Override public void onStart() {
        // Binds the player and registers the three local receivers; onStop undoes both, so each
        // visible period owns exactly one binding and one set of receivers.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked because serviceBound becomes true only in the connection
        // callback, and serviceStarted covers the gap in between.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // Asks SoundboardService to start with player type 1 in the extra.
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

            // BIND_AUTO_CREATE creates the service if needed; audioService is usable only after
            // onServiceConnected runs.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) { localBroadcastManager.registerReceiver(audioReceiver, filter); }
        }

        if (setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService: success or error.
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) { localBroadcastManager.registerReceiver(setRingtoneReceiver, filter); }
        }

        if (playlistManagerReceiver == null) {
            // PlaylistManager results: loaded, not loaded, saved, expanded and error, each handled
            // by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) { localBroadcastManager.registerReceiver(playlistManagerReceiver, filter); }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override protected void onRestart() {
        // Coming back to the activity, the manager's stored status decides what to do: an expanded
        // playlist is expanded again, while a saved one is reloaded if no older than a day.
        super.onRestart();

        if (playlistExpandable) {
            // Ad state is reset only for expandable playlists, before the playlist is requested
            // again.
            AdManager.reset();

            PlaylistStatus status = Audio266274_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override public void onDelayedAdLoad() {
        // Called by the base class when ads may be loaded later than creation; loads the content
        // ad into the same slot.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(com.evretec.ringtones.R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override public void onPause() {
        // Stops playback when the activity is paused without a rotation, then saves the scroll
        // row.
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                // Same rotation as in onCreate means the pause is not a rotation: captured 0 and
                // now 0 stops playback, while now 1 leaves it playing.
                if (lastRotation == rotation) {
                    // not a rotation, so stop playing

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                }
            }
        }

        // Saving on every pause lets refreshPlaylistView restore the row after a reload or
        // restart.
        saveScrollPosition();

        // Reset so that only the retain callback of a real configuration change can make it true
        // again.
        configChanging = false;
    }

    @Override public void onStop() {
        // Saves an expandable playlist, cancels cache sync, unbinds the player, unregisters all
        // receivers and drops cached views.
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file are not
        // queued.
        if (playlistExpandable && !Audio266274_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so the next setTrackTitle or a restart looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override protected void onUserLeaveHint() {
        // Called when the user leaves by choice, such as pressing home; playback is stopped unless
        // this is part of a configuration change.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is running; a missing key reads back as
        // null, which onCreate treats as no fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.evretec.ringtones.R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",   trackInfoTitle);
        outState.putString("TrackInfoAlbum",   trackInfoAlbum);
        outState.putString("TrackInfoArtist",  trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh and playlist flags are saved so onCreate can restore them without
        // recomputing.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this during a configuration change, before onDestroy, so setting the
        // flag here stops onDestroy from halting playback across the rotation.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onDestroy() {
        // Stops playback only when the activity is really finishing, not being recreated.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // Cancelled so its callback cannot show dialogs on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // Dropped so no handler touches the service after destruction.
        audioService = null;

        super.onDestroy();
    }
    // endregion

    // region Event Handling

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen: if permission was
        // granted, the pending set-sound request continues; otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        handleSetTypePermission(pendingRequestCode, pendingRequestType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }

        // The base class always sees the result too.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 match the sound kinds; pendingRequestType holds the row
        // position. The pending fields are cleared afterwards whether or not permission was
        // granted.
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification tone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action kind as group id and the row position as item id, which
        // onContextItemSelected reads back: a long press on row 4 adds (1,4), (2,4) and (3,4) when
        // those flags are on.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(com.evretec.ringtones.R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with phone hardware.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, com.evretec.ringtones.R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, com.evretec.ringtones.R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, com.evretec.ringtones.R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, com.evretec.ringtones.R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 is handed to the base class.
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            // Group 6 shows track details: the row becomes pendingItem and the progress dialog's
            // prepare step starts the fetch.
            if (groupId == 6) {

                //
                // Show track info as a dialog...
                //
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
            }
            else {
                boolean trackEvent = false;

                switch (groupId) {
                    // Groups 1 to 3 need write-settings first; with it, handleSetTypePermission
                    // checks storage next, and without it the settings screen is offered.
                    case 1:
                        // set as ringtone
                        if (showRingtoneMenu) {
                            if (canWriteSettings()) {
                                handleSetTypePermission(1, position);
                            }
                            else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;

                    case 2:
                        // set as notification sound
                        if (showNotificationMenu) {
                            if (canWriteSettings()) {
                                handleSetTypePermission(2, position);
                            }
                            else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;

                    case 3:
                        // set as alarm sound
                        if (showAlarmMenu) {
                            if (canWriteSettings()) {
                                handleSetTypePermission(3, position);
                            }
                            else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;

                    case 4:
                        // share
                        if (showShareMenu) {
                            // The share text is built from the row's track, with the app name as
                            // fallback; a missing playlist or item shows an error toast instead.
                            Intent shareIntent = null;
                            AudioItem track;
                            int messageId;
                            if (playlist != null) {
                                if ((track = playlist.getItem(position)) != null) {
                                    String message = buildTrackLabel(track);
                                    if (message.length() == 0) {
                                        message = getString(com.evretec.ringtones.R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                }
                                else {
                                    messageId = com.evretec.ringtones.R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                messageId = com.evretec.ringtones.R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    case 11:
                        // cache & play (auto-start) from context menu
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                // Each pending intent gets its own request code from RequestCodes
                                // so the play and load intents are not merged.
                                int requestCode = RequestCodes.next();
                                Playlist plist = playlist;
                                String trackTitle = track.title;

                                Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                                if (plist != null) {
                                    intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", plist.id);
                                }

                                intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266274_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.evretec.ringtones.extra.TITLE", trackTitle);
                                }

                                // A load intent for the saved playlist file goes with the play
                                // intent so the player can reload the playlist before playing.
                                Intent loadIntent = Audio266274_PlaylistManager.createLoadIntent(this, "Audio266274_playlist.json");
                                intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);

                                if (pi != null) {
                                    // A bound cache service is called directly; otherwise a start
                                    // intent with the auto-play flag and pending intent does the
                                    // same work.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, pi);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pi);

                                        startService(cacheIntent);
                                    }

                                    trackEvent = true;
                                }
                                else {
                                    Toast.makeText(this, com.evretec.ringtones.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // cache only from context menu
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                                else {
                                    audioCacheService.downloadFile(track.uri);
                                }
                            }
                        }
                        break;

                    case 13:
                        // delete cached files
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        // play track from context menu
                        playTrack(position);
                        trackEvent = true;
                        break;

                    case 16:
                        // pause from context menu
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 17:
                        // stop from context menu
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 18:
                        // reset cached state of track
                        if (audioService != null && playlist != null) {
                            boolean shouldRefresh = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.reset();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                                }

                                shouldRefresh = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                shouldRefresh = true;
                            }

                            if (shouldRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) { adapter.notifyDataSetChanged(); }
                            }
                        }
                        break;

                    case 19:
                        // delete track from cache
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.uri);

                                    startService(cacheIntent);
                                }
                                else {
                                    audioCacheService.deleteCachedFile(track.uri);
                                }
                            }
                        }
                        break;

                    default:
                        // Unknown groups go to the base class without the true result below.
                        return super.onContextItemSelected(item);
                }

                // Only playback actions send the analytics event.
                if (trackEvent) {
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }

            // Handled groups return true even when their guards skipped all work.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles clicking of individual rows...
     * <br>
     * <br>Plays track at list position
     *
     * @param listPosition indicates the list position of track
     */
    @Override
    public void onItemClick(int listPosition) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (listPosition >= 0) {
            playTrack(listPosition);

            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Buttons are told apart by view id, and each one either sends a service intent or
            // changes the local playlist.
            int id = view.getId();

            if (id == com.evretec.ringtones.R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service, then starts it at the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                    startService(intent);

                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.evretec.ringtones.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.evretec.ringtones.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.evretec.ringtones.R.id.prev) {
                // if the current track in playlist is one that is actually playing, send a prev
                // message to the audio service. If not, then select the previous track in the list.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Only the selection moves; redrawing the rows shows the new current row
                        // without starting playback.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                    else {
                        Toast.makeText(Audio266274.this, com.evretec.ringtones.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.evretec.ringtones.R.id.next) {
                // if the current track in playlist is one that is actually playing, send a next
                // message to the audio service. If not, then select the next track in the list.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                    else {
                        Toast.makeText(Audio266274.this, com.evretec.ringtones.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.evretec.ringtones.R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String toastMessage;
                // Toggles between sequential and shuffle and reports the new mode in the shared
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(com.evretec.ringtones.R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(com.evretec.ringtones.R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastMessage);
            }
            else if (id == com.evretec.ringtones.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat indicator cycles OFF to one track, one track to all tracks, and all
                // tracks back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.evretec.ringtones.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.evretec.ringtones.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.evretec.ringtones.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    // endregion

    // region Helper Methods

    private boolean isPlaylistPlaying() {
        // True when the service holds this same playlist, whether or not it is playing; prev and
        // next use it to choose between service commands and local selection.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service, the playlist and the shared preferences, so
        // getRepeatMode returns it even with neither service nor playlist.
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }

        if (playlist != null) { playlist.repeatMode = repeatMode; }

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;

        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously, so a read right after sees the new mode.
            editor.commit();
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Mirrors setRepeatMode: service, playlist and preferences are updated, with a toast only
        // for a non-empty message.
        if (audioService != null) { audioService.setShuffleMode(shuffleMode); }

        if (playlist != null) { playlist.shuffleMode = shuffleMode; }

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;

        if (editor != null) {
            editor.putString("SHUFFLE_MODE", shuffleMode.name());
            editor.commit();
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences win; the playlist, then the service, then SEQUENTIAL are used only when
        // loadShuffleMode returns null, which needs the preferences object itself to be null.
        Playlist.ShuffleMode result = loadShuffleMode();

        if (result == null) {
            if (playlist != null) { result = playlist.shuffleMode; }
            else if (audioService != null) { result = audioService.getShuffleMode(); }
            else { result = Playlist.ShuffleMode.SEQUENTIAL; }
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, ending in OFF.
        Playlist.RepeatMode result = loadRepeatMode();

        if (result == null) {
            if (playlist != null) { result = playlist.repeatMode; }
            else if (audioService != null) { result = audioService.getRepeatMode(); }
            else { result = Playlist.RepeatMode.OFF; }
        }

        return result;
    }

    private void loadPlaylist(long maxAgeInMilliseconds) {
        // Asks the manager to load the saved JSON file; an age limit of 0 asks for a fresh load,
        // and DAY_IN_MILLIS accepts a file up to a day old. The answer arrives as a LOADED or
        // NOT_LOADED broadcast.
        Intent intent = new Intent("com.evretec.ringtones.Audio266274.PlaylistManager.action.LOAD", null, this, Audio266274_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266274_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // A missing key gives "OFF"; valueOf throws IllegalArgumentException if the stored name
        // matches no constant.
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // A missing key gives "SEQUENTIAL"; a stored name that matches no constant makes valueOf
        // throw.
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            String shuffleModeName = preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return result;
    }

    private void expandPlaylist() {
        // Hands the manager an empty playlist carrying the name, modes and owner before the intent
        // is sent, then passes the resource array ids to fill it. The manager saves after
        // expanding and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.evretec.ringtones.Audio266274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266274_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266274/playlist_74";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio266274_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", com.evretec.ringtones.R.array.Audio266274_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", com.evretec.ringtones.R.array.Audio266274_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.evretec.ringtones.R.array.Audio266274_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.evretec.ringtones.R.array.Audio266274_track_types);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266274_playlist.json");

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The playlist goes through the manager's static setter before the intent is sent, since
        // the intent itself carries only the file name.
        Intent intent = new Intent("com.evretec.ringtones.Audio266274.PlaylistManager.action.SAVE", null, this, Audio266274_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266274_playlist.json");

        Audio266274_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void restoreScrollPosition() {
        // Reads the row saved by saveScrollPosition from this activity's own preferences,
        // defaulting to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int scrollIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, as with an empty list or a row
            // taller than the screen, is stored as 0.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollIndex == RecyclerView.NO_POSITION) { scrollIndex = 0; }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        // The adapter is created once and later only given the new playlist, so the click and menu
        // listeners stay attached.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.evretec.ringtones.R.layout.audio_list_row_audio266274));
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play starts when the service is stopped, or paused on a different playlist;
                // paused on this same playlist it stays paused. Either way the request is used up.
                boolean refresh = playlist.isSamePlaylist(audioService.getPlaylist()) == false;

                if (audioService.isStopped() || (audioService.isPaused() && refresh)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoScrollPending = false;
            }
            else if (autoScrollPending) {
                boolean refresh = playlist.isSamePlaylist(audioService.getPlaylist()) == false;

                if (audioService.isStopped() || (audioService.isPaused() && refresh)) {
                    playTrack(0);
                }

                autoScrollPending = false;
            }
        }
    }

    private void playTrack(int position) {
        // The row is selected even when playback cannot start, so the list shows the new current
        // row.
        if (playlist != null) { playlist.setCurrentIndex(position); }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // Playback needs a real item at that row and a connected service.
        if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);

            startService(intent);

            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;

            // If the service connection was lost, the same play intent is used to bind again.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track selected
    private void setCurrentPlaylistRef(Playlist newPlaylist) {
        // When the service holds a playlist that does not match the new one but is the same
        // playlist, the new copy takes over its current track before the service receives it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object)playlist)) {
                    // A different playlist on the service is left alone; the new playlist is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service index is kept only if the new list has the same item there;
                    // otherwise the item is searched, then its URI. Example: service at index 2,
                    // track now at 5, indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index not found (-1) leaves the new playlist's own selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied so that a replaced playlist resumes in the same playback state the
                // service had reached.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service now plays from the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setAsSound(int position, int type) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and phone hardware for a ringtone; each failure shows its own toast and returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.evretec.ringtones.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.evretec.ringtones.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, its folder and the sound type go to SetRingtoneService, which
                    // reports through the RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                    return;
                }

                Toast.makeText(this, com.evretec.ringtones.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, com.evretec.ringtones.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(com.evretec.ringtones.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        // Only the alarm, ringtone and notification types have names; any other type throws
        // IllegalArgumentException.
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = com.evretec.ringtones.R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = com.evretec.ringtones.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.evretec.ringtones.R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(resId);
    }

    private void startRefreshAnimation() {
        // With no menu item yet, progressWhenReady is set so onCreateOptionsMenu starts the
        // animation once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        // Also clears the deferred request so a later menu build does not restart the spinner.
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener
    ) {
        // The same listener serves both buttons and tells them apart by the button id it receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Stored first so onActivityResult can resume the request after the settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface inter, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens this package's write-settings page with request code 50, which
                        // onActivityResult handles.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));

                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        // Any other button clears the pending request.
                        pendingRequestCode = -1;
                        pendingRequestType = -1;

                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog also clears the pending request.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showPermissionDialog(
                getString(com.evretec.ringtones.R.string.write_settings_permission_request), listener, cancelListener
        );
    }

    private void handleSetTypePermission(int requestCode, int position) {
        // Stored first because the permission callback and rationale dialog read these fields
        // later.
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, it is shown first and the permission is requested only on
            // OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingRequestCode, which still holds this call's request
                                // code, so onRequestPermissionsResult maps it to the right sound
                                // type.
                                ActivityCompat.requestPermissions(
                                        Audio266274.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode
                                );

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                showPermissionDialog(getString(com.evretec.ringtones.R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // The request code (1, 2 or 3) comes back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // With storage permission already granted, the sound is set at once and the pending
            // request cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private String buildTrackLabel(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts present, appending the URI for
        // remote tracks; with no title the URI alone is used. Title "Chime" with only album
        // "Sounds" gives "Chime (Sounds)". The label is always wrapped in the listening_to string.
        String label = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() == 0) {
                String source = item.uri;

                if (source != null && source.length() > 0) {
                    label = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    label = title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                else {
                    label = title;
                }
                // Remote tracks also get their URI, separated by one space.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }

        return getString(com.evretec.ringtones.R.string.listening_to, label);
    }

    private boolean isNewErrorHtml(String html) {
        // True for a non-null value that differs from lastErrorHtml; null always gives false.
        return html != null && !html.equals(lastErrorHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name, and checks the file on disk at the
        // path the service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        // Cleared at once so cancel and onDestroy no longer see a finished task.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread: removes the progress dialog, builds the title and
                    // stream text, and opens dialog 2.
                    removeDialog(3);

                    String dataLabel;

                    // Station details are built only from a real result; the empty marker or null
                    // gives the plain title and no stream text.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // The station's song title goes under the track title after a blank
                            // line.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        dataLabel = Audio266274.this.getString(
                                info.status != 0 ? com.evretec.ringtones.R.string.metadata_status_online : com.evretec.ringtones.R.string.metadata_status_offline
                        );
                        // Lines: online/offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from its own format
                        // string.
                        dataLabel += lineSeparator + Audio266274.this.getString(com.evretec.ringtones.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        dataLabel += lineSeparator + Audio266274.this.getString(com.evretec.ringtones.R.string.metadata_peak_listeners, info.peakListeners);
                        dataLabel += lineSeparator + Audio266274.this.getString(com.evretec.ringtones.R.string.metadata_max_listeners, info.maxListeners);
                        dataLabel += lineSeparator + Audio266274.this.getString(com.evretec.ringtones.R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        dataLabel = "";
                    }

                    // Only the stream text is filled for live streams; artist, album and year are
                    // always blank here.
                    trackInfoShoutcast = dataLabel;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing so onSaveInstanceState can keep it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(com.evretec.ringtones.R.id.track_title);
        }

        if (trackTitleView != null) { trackTitleView.setText(title); }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.evretec.ringtones.R.id.time_current);
        }

        if (currentTimeView != null) { currentTimeView.setText(time); }
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime check exists for writing system settings, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        boolean result;

        // A null manager counts as having telephony; only PHONE_TYPE_NONE, as on a Wi-Fi-only
        // tablet, counts as none.
        TelephonyManager teleman = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        result  = teleman == null || teleman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // endregion

    // region Analytics Implementation
    private static String sendAnalyticsEvent()
    {
        // Lower-casing "Soundboard" and adding the suffix returns "soundboard_event"; no state is
        // read or changed.
        String soundboardName = "Soundboard";
        String activityName = soundboardName;
        String event = activityName.toLowerCase() + "_event";
        return event;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar.
        return getString(com.evretec.ringtones.R.string.Audio266274_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Reports the activity type to analytics as "Soundboard".
        String soundboardName = "Soundboard";
        return soundboardName;
    }
    // endregion

    // region Life Cycle Interface

    /**
     * Sets the content view for this activity.
     */
    @Override
    protected void setContentView() {
        // Called by the base activity to supply the layout that onCreate's findViewById calls rely
        // on.
        setContentView(com.evretec.ringtones.R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a string array resource.
        String[] result = getResources().getStringArray(com.evretec.ringtones.R.array.activity_000_classes);

        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent is reachable under the "material" key.
        boolean result = parentResolver.isReachable(this, "material");

        return result;
    }

    /**
     * Determines whether the toolbar is visible or not
     *
     * @return true for this activity
     */

    @Override
    protected boolean isToolbarEnabled() {
        // The base activity uses this to set up the toolbar that setToolbarTitle writes to.
        return true;
    }
    // endregion

    // region Inner Classes, Enums, & Interfaces

    /**
     * ServiceConnection
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no playlist, or an empty one, gets this playlist without
                // auto-play.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // The service's own instance replaces the local one, so the current index and
                    // state match playback.
                    playlist = serviceList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) { adapter.setPlaylist(serviceList); }
                }

                // Launch auto-play wins, and the return skips the auto-scroll play below.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoScrollPending = false;
                    return;
                }

                if (autoScrollPending) {
                    playTrack(0);

                    autoScrollPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio266274_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The playlist loader is dropped along with the cache connection.
            playlistLoader = null;
        }
    };

    /**
     * Receivers
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts only while the service plays this playlist; broadcasts about another playlist are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides the branch; extras are read only for the state, position and
            // error actions.
            final String action = intent.getAction();

            // This check comes first, so no branch below runs for another playlist's broadcasts.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                // Rows are redrawn so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }

            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and time label to the broadcast position; skipped after
                    // onStop has cleared the seek bar.
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes need no work here.
                return;
            }
            else if (!"com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // The error message replaces the title text, and so is also what gets saved as
                // statusText.
                String messageFromIntent = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

                if (messageFromIntent != null) {
                    setTrackTitle(messageFromIntent);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the cached files and the player
     */

    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the background pass reads.
         */
        Audio266274 owner;

        @Override protected final Object doInBackground(Object[] voids) {
            // Reconciles each row's cache entry with the files on disk and, when a player exists,
            // with the player's state; returns whether anything changed so onPostExecute knows to
            // redraw.
            boolean updateAdapter = false;
            Playlist currentPlaylist = owner.playlist;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                // Read once so every row in the pass uses the same settings.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service plays another playlist, an empty item is used so no row
                    // matches as current.
                    boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    // Stops early if cancelled, as onStop does.
                    for (int listIndex = 0; listIndex < count && !isCancelled(); ++listIndex) {
                        AudioItem item = owner.playlist.getItem(listIndex);

                        if (item != null) {
                            String itemUri = item.uri;

                            boolean itemCurrent = item.isSameTrack(currentItem);

                            if (owner.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);

                                // A pinned entry whose file is missing, or whose cache is
                                // disabled, is unpinned; a downloaded unpinned entry is pinned
                                // when its file exists, else reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemPinned(itemUri, false);
                                        updateAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(itemUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    updateAdapter = true;
                                }

                                // Read from the entry fetched at the top of this row.
                                CacheItem.CacheState trackState = cacheItem.state;

                                // Queued entries start downloading only when auto-download is on
                                // and the track is cacheable and not live.
                                if (autoDownload && trackState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !itemCurrent)) {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }

                            // The row the player is on gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; when neither, its state stays as it is.
                            if (isCurrent && itemCurrent) {
                                CacheItem.CacheState playState;

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // neither playing nor paused: leave the cache state as it is
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                owner.audioCacheService.setItemStatus(itemUri, playState);
                                updateAdapter = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only pinning is reconciled; play states are left untouched.
                    int count = owner.playlist.size();

                    for (int itemIndex = 0; itemIndex < count && !isCancelled(); ++itemIndex) {
                        AudioItem item = owner.playlist.getItem(itemIndex);

                        if (item != null) {
                            String itemUri = item.uri;

                            if (owner.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);

                                // A pinned entry with its file present needs no change; otherwise
                                // it is unpinned.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemPinned(itemUri, false);
                                }
                                else {
                                    // Only downloaded entries are checked: pinned if the file
                                    // exists, else reset to NONE.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(itemUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateAdapter = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean, which onPostExecute casts back.
            return updateAdapter;
        }

        @Override protected final void onPostExecute(Object o) {
            // Runs on the main thread and redraws the list only if the pass was not cancelled and
            // changed something.
            Boolean updateAdapter = (Boolean)o;

            if (!isCancelled() && updateAdapter && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }

    /**
     * SetRingtoneReceiver
     */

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
     * PlaylistManagerReceiver
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded playlists replace the field, take the saved modes and go to the
            // service; NOT_LOADED falls back to expanding, and an expansion error stops the
            // spinner.
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean play = false;

                // Checked before the field is replaced, so the comparison is with the playlist
                // shown before the load.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    play = true;
                }

                // Modes are read before the swap because getShuffleMode and getRepeatMode can fall
                // back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio266274_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles the service's current track first, then the list shows the new
                    // playlist and any pending auto-play runs.
                    setCurrentPlaylistRef(playlist);

                    refreshPlaylistView();

                    // A loaded playlist is saved straight away; an expanded one is not, since
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean play = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    play = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio266274_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistRef(playlist);

                    refreshPlaylistView();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (statusMessage != null) {
                    // valueOf throws if the status name matches no constant; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // endregion
}
