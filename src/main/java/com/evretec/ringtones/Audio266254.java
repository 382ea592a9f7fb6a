/*
 * Runs a soundboard screen that lists a playlist in a RecyclerView and drives playback through a
 * bound playback service, talking to it both directly and by startService intents. The playlist is
 * either built on the spot from resource arrays or obtained from Audio266254_PlaylistManager,
 * which loads, expands and saves it in response to intents and reports back through local
 * broadcasts picked up by PlaylistManagerReceiver. Service binding and receiver registration
 * happen in onStart and are undone in onStop, and syncPlaylist keeps the service's playlist and
 * the one shown here in step. Context menu actions set a track as ringtone, notification or alarm
 * sound after write-settings and storage permission round trips carried by pendingType and
 * pendingPosition, share it, manage its cached download, or fetch track details for a dialog on a
 * background task. Repeat and shuffle modes are stored in shared preferences, and those stored
 * values take precedence when the modes are read.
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
 * Implementing the adapter's click and context menu interfaces lets PlaylistAdapter, which
 * receives this activity as its listeners in updateList, route row taps to onItemClick and long
 * presses to onCreateItemContextMenu.
 */
public class Audio266254 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The three receivers below are null whenever they are not registered: onStart creates and
     * registers each one only while its field is null, and onStop unregisters it and nulls the
     * field, so a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last status or error text put in the track title view by setTrackTitleText; it is saved
     * under "StatusText" and written back to the view in onCreate so the message survives
     * recreation.
     */
    private String statusText;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and read back by
     * onPrepareDialog to fill it and by onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up; set when a fetch completes and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The six track* strings below hold the text shown in the track info dialog; empty or null
     * values hide the matching section in onPrepareDialog.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched; it is non-null from the moment the progress dialog (id
     * 3) is requested until a result or cancellation clears it, and onCreate treats a restored
     * non-null value as a dialog in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied
     * in onPrepareDialog after a restart; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Background fetch currently running for the track info dialog; cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Last stream URL whose metadata fetch reported error -3 or -1; isNewErrorUrl compares against
     * it so the same URL is not queried again, and it is persisted across recreation.
     */
    volatile String lastErrorUrl;

    /**
     * True when the track resources describe a playlist that needs expanding by the playlist
     * manager instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once the service is connected or the list is updated;
     * onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause, so it is true only
     * between a configuration-change retain and the following pause; onDestroy and onUserLeaveHint
     * use it to avoid stopping playback during a rotation.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null when the menu has not been created or the item
     * was removed because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Records that a refresh animation was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean startProgressWhenReady;
    private int toolbarSwatch;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper only in that case.
     */
    int themeColor = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm, matching the context menu groups) and
     * pendingPosition (playlist index) carry a set-sound request across permission dialogs and the
     * settings screen; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily and reused by setRepeatMode and setShuffleMode, so a new mode message
     * replaces the text of the toast already showing instead of queueing another one.
     */
    private Toast toast = null;

    private int savedFlags = -536870913;
    private int savedMask = -536870913;
    /**
     * serviceBound and serviceBinding together keep onStart from issuing a second bindService
     * while a bind is in flight or already established.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags deciding which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; showShareAction decides whether the share item is pinned to
     * the toolbar or removed.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;
    /**
     * Flips on each blink tick so the elapsed-time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that constructed the
     * activity; track info results use it to show and remove dialogs outside the callback that
     * produced them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1; it is consumed
     * once, either on service connection or in updateList.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistLoader playlistLoader;
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection for the playback service bound in onStart and playTrack; on connect it reconciles
     * the service's playlist with this one and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder hands over the service through serviceRef, whose get() may yield null,
            // which the check below guards.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // Make sure we are playing the same playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours; a different non-empty
                // one is left alone so another screen's playback is not disturbed.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has a null or empty playlist. Put ours there
                    // instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific requested track wins over autoPlayFirst; both are cleared so
                // auto-play happens only once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and onDestroy is
            // what nulls it.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; cacheBound and audioCacheService are what the context menu
     * and CacheSyncTask consult before calling the cache directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then mergeAndDelete is called with the
            // per-activity file name, so the merge targets the file just selected.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio266254_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the playlist loader reference.
            playlistLoader = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view, producing a blink; the view check makes ticks
     * before the view is looked up harmless.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and reschedules itself every 1000 ms
     * only while the service reports playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none; the bar receives -1 and the text
                // shows 0:00 instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry is offered only on devices that isPhone reports as having telephony.
        if (showRingtoneMenu && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266254_activity_title);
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    checkPermissionAndSet(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Before starting playback the service is given this playlist, and the track index
            // extra is the playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null?playlist.getCurrentIndex():0);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist it handles rewind itself; otherwise only
            // the local cursor moves back and the rows are redrawn to show the new selection.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: service skip when this playlist is playing, otherwise
            // advance the local cursor with reason MANUAL and refresh the rows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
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
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is treated as
            // on and switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            String message = null;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, message);
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode; any other value leaves the mode unchanged.
            Playlist.RepeatMode mode = getRepeatMode();
            String message = null;
            switch (mode) {
            case OFF:
                mode = Playlist.RepeatMode.ONE_TRACK;
                message = getString(R.string.repeating_current_song);
                setRepeatMode(mode, message);
                break;
            case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                message = getString(R.string.repeating_all_songs);
                setRepeatMode(mode, message);
                break;
            case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;
                message = getString(R.string.repeat_is_off);
                setRepeatMode(mode, message);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
        // Groups 1 to 3 need write-settings permission first; without it requestWriteSettings
        // stores the request and opens the settings screen, and onActivityResult continues with
        // checkPermissionAndSet on return.
        case 1:
            if (showRingtoneMenu) {
                if (canWriteSettings()) {
                    checkPermissionAndSet(1, id);
                }
                else {
                    requestWriteSettings(1, id);
                }
            }
            break;
        case 2:
            if (showNotificationMenu) {
                if (canWriteSettings()) {
                    checkPermissionAndSet(2, id);
                }
                else {
                    requestWriteSettings(2, id);
                }
            }
            break;
        case 3:
            if (showAlarmMenu) {
                if (canWriteSettings()) {
                    checkPermissionAndSet(3, id);
                }
                else {
                    requestWriteSettings(3, id);
                }
            }
            break;
        case 4:
            // Sharing sends a plain-text ACTION_SEND built from the item's now-playing text,
            // falling back to the app name when that text is empty.
            if (showShareMenu) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        String value = getNowPlayingText(item2);
                        if (value.length() == 0)
                            value = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, value);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Group 12 queues a cache download without playing; streams and non-downloadable items are
        // skipped, and without a bound cache service the request goes by intent instead.
        case 12:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null && item2.isDownloadable() && !item2.source.isStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item2.url);
                    }
                    else {
                        Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
                        intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // Group 11 downloads the item and plays it once cached: a PendingIntent that starts
        // AudioService with the track index, playlist id, manager action prefix, title and a
        // nested PendingIntent to reload the playlist is handed to the cache for it to fire after
        // the download.
        case 11:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null && item2.isDownloadable() && !item2.source.isStream()) {
                    // Android treats PendingIntents that differ only in extras as the same unless
                    // the request code differs, so both PendingIntents here take their codes from
                    // RequestCodes.next() rather than a fixed value.
                    int requestCode = RequestCodes.next();
                    Playlist list = playlist;
                    String title = item2.title;
                    Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                                               null,
                                               this,
                                               AudioService.class);
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", id);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    if (list != null) {
                        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", list.id);
                    }
                    intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266254_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio266254_PlaylistManager.createLoadIntent(this,
                                                                                  "Audio266254_playlist.json");
                    intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                                             RequestCodes.next(),
                                                             loadIntent,
                                                             0));
                    PendingIntent pending = PendingIntent.getService(this,
                                                                     requestCode,
                                                                     intent,
                                                                     0);
                    // Without a PendingIntent there is nothing for the cache to fire after
                    // downloading, so an error toast is shown instead of starting the download.
                    if (pending != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.url, false, true, pending);
                        }
                        else {
                            // With no bound cache service the download is requested by intent,
                            // passing AUTOPLAY true and the PendingIntent to fire on completion.
                            Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                             pending);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Cancelling a download needs the bound cache service; there is no intent path for it.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    audioCacheService.cancelDownload(item2.url);
                }
            }
            break;
        // Deleting the cached copy goes to the bound service when present, otherwise to the cache
        // service by intent.
        case 19:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item2.url);
                    }
                    else {
                        Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
                        startService(intent);
                    }
                }
            }
            break;
        // Groups 14 and 15 both just play the selected row.
        case 14:
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 15:
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop (groups 16 and 17) only act when the selected row is the current item of
        // the playlist the service holds, so they cannot affect a different track or another
        // playlist.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Group 18 resets an item: if it is the service's current track the player is reset, and
        // in either case a bound cache service has the item's size set to 0; the rows are redrawn
        // only when one of these actually happened.
        case 18:
            if (audioService != null && playlist != null) {
                boolean player_refreshed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    player_refreshed = true;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(id), 0);
                    }
                }
                else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(id), 0);
                        player_refreshed = true;
                    }
                }
                if (player_refreshed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Group 6 records the item and shows the progress dialog; the actual fetch starts in
        // onPrepareDialog for id 3.
        case 6:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    trackInfoItem = item2;
                    showDialog(3);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266254_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = ThemeHelper.getThemeColor(this);
        boolean started;
        // started ends up true when the track info dialog was showing or a fetch was in progress
        // before recreation; it decides the cache age used when loading below.
        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = started;
            lastErrorUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) started = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            started = false;
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play request, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, expandable playlists are loaded from the saved JSON file and
        // others are built here; when it is busy the result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio266254_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio266254_track_types,
                                                       R.array.Audio266254_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long time = 0;
                // a restored dialog forces a fresh load, otherwise a day old list is accepted
                if (!showingTrackInfo && !started)
                    time = 24 * 60 * 60 * 1000;
                // The age passed on is 0 or 24 * 60 * 60 * 1000 = 86,400,000 ms; the manager
                // receives it as MAX_AGE_MILLISECS.
                loadPlaylist(time);
            }
            else {
                // A non-expandable playlist is assembled synchronously from the files, titles,
                // descriptions and types arrays, with the current modes and the class name as id,
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266254/playlist_54";
                Playlist.PlaylistExpander resources = expander.addTracks(this,
                               R.array.Audio266254_track_files,
                               R.array.Audio266254_track_titles,
                               R.array.Audio266254_track_descriptions,
                               R.array.Audio266254_track_types);
                resources.source = Playlist.PlaylistSource.MANUAL;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                // expandPlaylist sets the same name and id on the playlist it seeds, so both paths
                // produce playlists with matching identity fields.
                resources.id = getClass().getName();
                this.playlist = resources.build();
                updateList();
            }
        }
        else {
            // A restored bundle already carries playlistExpandable and needRefresh, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio266254_track_types,
                                                           R.array.Audio266254_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation is started now (or deferred until
            // the menu exists) and stopped when the EXPANDED or error broadcast arrives.
            if (Audio266254_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream the sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adHolder);
        // The starting rotation is kept so onPause can distinguish leaving the screen from turning
        // the device.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;
        case 3:
            dialog = new ProgressDialog(this);
            ProgressDialog progressDialog = (ProgressDialog)dialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and removes the dialog so the
            // next showDialog(3) builds and prepares a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adHolder);
    }

    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!configurationChanging && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // Refresh saves the scroll position first because expanding replaces the list and
        // updateList restores that position afterwards.
        case R.id.refresh:
            saveScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(mode, null);
            }
            else {
                handled = false;
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(mode, null);
            }
            else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            break;
        // Share text prefers the service's current title, skipping empty titles and the no_track
        // placeholder, appends the item URL for web links, otherwise uses the local playlist's
        // current item, and finally falls back to the app name.
        case R.id.share: {
            String value = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getCurrentTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    value = getString(R.string.listening_to, title);
                }
                AudioItem current_item = audioService.getCurrentItem();
                if (current_item != null && current_item.isWebLink()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += current_item.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                value = getNowPlayingText(playlist.getCurrent());
            }
            if (value.length() == 0)
                value = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, value);
            startActivity(intent);
            break;
        }
        default:
            handled = false;
        }
        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int newRot = display.getRotation();
                if (rotation == newRot) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScroll();
        // Cleared here so that only a retain occurring after this pause marks the coming
        // destruction as a configuration change.
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Every section follows one pattern: a non-empty value shows its heading, divider line
            // and text, an empty or null value hides all three with GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text = trackTitle;
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog has laid out its
                            // text; scrolling earlier would be clamped against an unmeasured view.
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
                    if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
            break;
        case 3: {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Streams are queried with StreamInfoTask unless the URL is the last one that
                // failed, in which case empty info is shown immediately without another network
                // attempt.
                if (item.source.isStream()) {
                    String url = item.url;
                    if (isNewErrorUrl(url)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                            @Override
                            public final void onError(final String url, final int error) {
                                // Only errors -3 and -1 mark the URL as failed; other error codes
                                // leave lastErrorUrl unchanged, so the URL is queried again next
                                // time.
                                if (error == -3 || error == -1) {
                                    lastErrorUrl = url;
                                }
                            }
                        });
                        metadataTask = streamTask;
                        streamTask.execute(url);
                    }
                    else {
                        TrackInfo2 info = TrackInfo2.empty();
                        showTrackInfo(item, info);
                    }
                }
                else {
                    trackInfoItem = item;
                    // Shared callback for the asset and remote paths: it replaces the progress
                    // dialog with the info dialog, using blank artist, album and year when no info
                    // came back.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            trackInfoItem = null;
                            trackTitle = item.title;
                            if (info != null) {
                                trackArtist = info.artist;
                                trackAlbum = info.album;
                                trackYear = info.year;
                            }
                            else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            metadataTask = null;
                            showDialog(2);
                        }
                    };
                    // Assets are opened relative to the playlist folder when one is set, e.g.
                    // folder sounds and url bell.mp3 open sounds/bell.mp3; otherwise the url is
                    // used as the asset path.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        metadataTask = assetTask;
                        try {
                            String fileUrl = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileUrl = folder + "/" + item.url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileUrl);
                            assetTask.execute(afd);
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoItem = null;
                                        metadataTask = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset files are looked up by URL on RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
                        metadataTask = remoteTask;
                        remoteTask.execute(item.url);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio266254.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = repeatModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio266254_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long oneDay = 24 * 60 * 60 * 1000;
                loadPlaylist(oneDay);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START",
                                       null,
                                       this,
                                       SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio266254_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the list, seek bar and status text from playback broadcasts, ignoring them entirely
     * unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean same = isPlayingThisPlaylist();
            if (!same) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int player_type = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the track title view through
                // setTrackTitleText, so it is also saved with the instance state.
                String s = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (s != null)
                    setTrackTitleText(s);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
     * keeps the repeat and shuffle modes in force, and is synchronised with the service; a failed
     * load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, against the old list: true when
                // the service has no playlist or holds the same one, in which case the new list is
                // handed to the service.
                boolean was_playing_same = audioService != null &&
                (audioService.getPlaylist() == null ||
                 audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loaded = Audio266254_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncPlaylist(playlist);
                    updateList();
                    // Only the loaded case saves the state again; the expand request already asked
                    // the manager to save after expanding.
                    savePlaylistState();
                    if (was_playing_same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean was_playing_same = audioService != null &&
                (audioService.getPlaylist() == null ||
                 audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loaded = Audio266254_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncPlaylist(playlist);
                    updateList();
                    if (was_playing_same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evretec.ringtones.Audio266254.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error_string = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (error_string != null) {
                    // The status extra is parsed by enum name, so a string that is not a
                    // PlaylistStatus constant makes valueOf throw IllegalArgumentException; only
                    // ERROR_EXPANDING has an effect, stopping the refresh animation.
                    PlaylistStatus error_status = PlaylistStatus.valueOf(error_string);
                    switch (error_status) {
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
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the cache settings and the service's
     * playback state in the background, returning true when any entry was changed so onPostExecute
     * redraws the list; all state is read through the activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266254 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // true only if a cache entry was updated
            boolean result = false;
            Playlist playlist = activity.playlist;
            if (playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean keepCached = CacheSettings.isCacheEnabled();
                    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        // is_playlist tells whether the service holds this playlist; when it does
                        // not, AudioItem.none() is compared instead, and isCurrent is only used
                        // together with is_playlist below.
                        boolean is_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        AudioItem current_item = is_playlist
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.none();
                        int size = activity.playlist.size();
                        for (int i = 0; i < size && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                boolean isCurrent = item.matches(current_item);
                                if (activity.audioCacheService.hasItem(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                    // A pinned entry is unpinned when caching is off or its file
                                    // no longer exists; a downloaded unpinned entry is pinned if
                                    // it can be kept, otherwise reset to NONE.
                                    if (cacheItem.pinned) {
                                        boolean keep = keepCached && activity.isCachedFileExisting(cacheItem.fileName);
                                        if (!keep) {
                                            activity.audioCacheService.setItemPinned(url, false);
                                            result = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = keepCached && activity.isCachedFileExisting(cacheItem.fileName);
                                        if (keep) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // With auto-download on, a QUEUED entry is downloaded again,
                                    // but only for downloadable, non-stream items.
                                    if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                        // resume queued downloads
                                        if (item.isDownloadable() && !item.source.isStream()) {
                                            activity.audioCacheService.downloadFile(item.url);
                                        }
                                    }
                                    else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // the item is marked as playing but is not the current track
                                        if (!is_playlist || !isCurrent) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; when neither holds, continue leaves its
                                // status untouched and skips setting result.
                                if (is_playlist && isCurrent) {
                                    CacheItem.CacheState state = null;
                                    if (activity.audioService.isPlaying()) {
                                        state = activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                    else {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(url, state);
                                    result = true;
                                }
                            }
                        }
                    }
                    else {
                        // Without a playback service only the pinning and downloaded-state rules
                        // apply; no playback states are changed.
                        int size = activity.playlist.size();
                        for (int i = 0; i < size && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                if (activity.audioCacheService.hasItem(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                    if  (cacheItem.pinned) {
                                        boolean keep = keepCached && activity.isCachedFileExisting(cacheItem.fileName);
                                        if (!keep) {
                                            activity.audioCacheService.setItemPinned(url, false);
                                            result = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = keepCached && activity.isCachedFileExisting(cacheItem.fileName);
                                        if (keep) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result_object) {
            boolean result = (Boolean)result_object;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text: title followed by whichever of artist, album and year exist in
     * parentheses, e.g. title Bell with album Chimes only gives Bell (Chimes); web links append a
     * space and the URL; without a title the URL alone is used. The result is always wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String value = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_album = album != null && album.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                if (has_artist || has_album || has_year) {
                    value = title + " (";
                    if (has_artist) {
                        value += artist;
                        if (has_album) value += ", " + album;
                        if (has_year) value += ", " + year;
                    }
                    else if (has_album) {
                        value += album;
                        if (has_year) value += ", " + year;
                    }
                    else if (has_year) {
                        value += year;
                    }
                    value += ')';
                }
                else {
                    value = title;
                }
                if (item.isWebLink()) {
                    if (value.length() > 0) value += ' ';
                    value += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    value = item.url;
                }
            }
        }
        value = getString(R.string.listening_to, value);
        return value;
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE: if granted the sound is set now,
     * otherwise permission is requested with the type as request code, after a rationale dialog
     * when Android asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void checkPermissionAndSet(int type, int which) {
        pendingType = type;
        pendingPosition = which;
        int permission = ContextCompat.checkSelfPermission(this,
                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean can_show_rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                             Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (can_show_rationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio266254.this,
                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else {
            // Menu type 3 (alarm) maps to setAsRingtone type 4, matching the values typeName
            // accepts.
            switch (type) {
            case 1:
                setAsRingtone(which, 1);
                break;
            case 2:
                setAsRingtone(which, 2);
                break;
            case 3:
                setAsRingtone(which, 4);
                break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting it only if it is no
     * older than maxAge milliseconds; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266254.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio266254_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                        "Audio266254_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream: the song title, when present, follows the item title
     * after two line separators, and trackShoutcast becomes five lines of status, listeners, peak,
     * maximum and bitrate. Null info, or the object TrackInfo2.empty() returns (compared by
     * reference), leaves that block empty.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        this.trackTitle = item.title;
        if (info != null && info != TrackInfo2.empty()) {
            String br = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
               trackTitle = item.title + br + br + info.getSongTitle();
            }
            // A non-zero status value selects the online status text.
            int status_message = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackShoutcast = getString(status_message) + br +
                             getString(R.string.metadata_current_listeners,
                                       info.currentListeners,
                                       info.uniqueListeners) + br +
                             getString(R.string.metadata_peak_listeners,
                                       info.peakListeners) + br +
                             getString(R.string.metadata_max_listeners,
                                       info.maxListeners) + br +
                             getString(R.string.metadata_bitrate,
                                       info.bitrate);
        }
        else {
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Task and item are cleared at once so a later cancel does nothing, while the dialog swap
        // is posted to the handler to run after the calling callback returns.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorUrl(item.url);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE, where getSavedRepeatMode reads it with priority; a null or empty message shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast_message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read of the preference.
                editor.commit();
            }
        }
        if (toast_message != null && toast_message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toast_message);
                toast.show();
            }
        }
    }

    /**
     * Same flow as setRepeatMode for the shuffle mode, stored under SHUFFLE_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast_message) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast_message != null && toast_message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toast_message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to cancel_listener.
     */
    private void showPermissionDialog(String message,
                          DialogInterface.OnClickListener listener,
                          DialogInterface.OnCancelListener cancel_listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancel_listener)
        .create().show();
    }

    /**
     * False for a null URL; otherwise true unless the URL equals the last failed one, e.g. with
     * lastErrorUrl null any non-null URL is new.
     */
    private boolean isNewErrorUrl(String url) {
        return url != null && !url.equals(lastErrorUrl);
    }

    /**
     * Stores the pending request and, on OK, opens the system write-settings screen for this
     * package with request code 50; cancelling or the negative button drops the request.
     */
    private void requestWriteSettings(int request_code, int which) {
        pendingType = request_code;
        pendingPosition = which;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.evretec.ringtones"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Accepts the setAsRingtone types 1, 2 and 4, not the menu group numbers; any other value,
     * including 3, throws IllegalArgumentException.
     */
    private String typeName(int type) {
        int resId = -1;
        switch (type) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Hands pl to the service, first carrying over the service's current track and playback state
     * when the service already holds the same playlist; when the service holds a different
     * playlist, pl is not handed over.
     */
    private void syncPlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is against the playlist field; both callers have just assigned pl
                // to it, so it checks pl itself.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (servicePlaylist.isSamePlaylist(pl)) {
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is kept only if pl has the same item there;
                        // otherwise the current item is searched in pl by item and then by URL,
                        // e.g. a current item found at 5 moves pl to 5, and an index of -1 leaves
                        // pl's own index alone.
                        if (index == -1 ||
                            !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = pl.indexOf(currentItem);
                                if (index == -1) {
                                    index = pl.indexOf(currentItem.url);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        if (pl.isValidIndex(index)) {
                            pl.setCurrentIndex(index);
                        }
                    }
                    else {
                        return;
                    }
                }
                // The service's playback state is copied over, so it carries
                // into the new list.
                pl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text in statusText so it survives recreation, then writes it to the title view,
     * looking the view up only when no reference is cached.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks that the file at
     * the cache service's path exists.
     */
    private boolean isCachedFileExisting(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
               new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Moves the local cursor first, then plays only if the adapter has an item at that index and a
     * service reference exists; if the service is not bound, the same play intent is used to bind
     * again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached view reference makes the next setTrackTitleText look the
                // view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a stream,
     * and telephony for type 1; when all pass, SetRingtoneService gets the item, playlist folder
     * and type, and reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position)
            ? playlist.getItem(position)
            : null;
            if (item != null) {
                if (item.source.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    if (!isPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, id and modes, then
     * asks it to build the tracks from the resource arrays and save the result to the JSON file;
     * the refresh animation runs until the EXPANDED or ERROR_EXPANDING broadcast, or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266254.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio266254_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266254/playlist_54";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio266254_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio266254_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio266254_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio266254_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio266254_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                        "Audio266254_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll position,
     * then handles any pending auto-play; autoPlayFirst is cleared only when an auto-play branch
     * was taken.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266254));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or is paused on another
                // list. In either case the pending request is cleared so it is tried only once.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are consulted only when
     * getSavedRepeatMode returns null, which happens only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Missing values read as OFF; a stored string that is not a RepeatMode name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
        Playlist.RepeatMode mode = prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
        return mode;
    }

    /**
     * Missing values read as SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
        Playlist.ShuffleMode mode = prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
        return mode;
    }

    /**
     * Looks the elapsed-time view up lazily and caches it; the blink runnable also uses the cached
     * reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Reads the index saveScroll stored in this activity's private preferences, defaulting to the
     * top row 0.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, which is stored as 0.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist; used to decide whether buttons and broadcasts concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same = audioService != null && playlist != null &&
                       playlist.isSamePlaylist(audioService.getPlaylist());
        return same;
    }

    /**
     * Before API 23 (M) write-settings is granted at install, so only newer devices ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
               ?  Settings.System.canWrite(this)
               : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request so onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and clears any deferred start, so a later menu rebuild
     * does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is published to the manager's current slot before the SAVE intent is sent, so
     * the service saves this exact playlist to the JSON file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266254.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio266254_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                        "Audio266254_playlist.json");
        Audio266254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
