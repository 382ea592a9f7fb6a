/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, cache it or view its details. The
 * playlist is either built at once from resource arrays in onCreate or requested from
 * Audio266205_PlaylistManager; the manager's answer arrives as a local broadcast that
 * PlaylistManagerReceiver turns into the new playlist field, which is then handed to the service.
 * The fields playlist, audioService and cacheService are shared by every handler, and each use
 * checks them for null because binding and loading finish asynchronously. onStart binds the player
 * service and registers three receivers; onStop saves the playlist, unbinds and unregisters them
 * again. Setting a sound runs through a write-settings check, then the storage permission, then
 * setSoundForType, with pendingRequestType and pendingTrackIndex carrying the choice across system
 * screens and dialogs.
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

import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The playlist adapter calls back into onItemClick and onCreateItemContextMenu; the player buttons
 * in the layout route through onClick by view id.
 */
public class Audio266205
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Key of the stored repeat mode in the "com.evretec.ringtones.SoundBoardActivity" preferences.
     */
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Holds the shuffle mode's enum name in the same preferences file as the repeat mode;
     * loadShuffleMode parses it with valueOf, so the stored text must be an exact ShuffleMode
     * name.
     */
    static final String SHUFFLE_MODE_KEY = "SHUFFLE_MODE";

    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

    /**
     * Last text put into the track title view; it is saved under "StatusText" and reapplied in
     * onCreate, so the title survives recreation.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; binding is asynchronous, so
     * every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, the cache actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list on screen; onCreate, the manager broadcasts and onServiceConnected replace it, and
     * after a match in onServiceConnected it is the very object the service holds.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private TextView trackTitleView,
                     currentTimeView;
    private SeekBar seekBar;
    private Toast statusToast = null;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * progressWhenReady records a spinner request made before the menu existed, so the spinner can
     * start once the menu is built.
     */
    private boolean needRefreshAction,
                    progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays call for the manager to load or expand the playlist, rather
     * than building it directly; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    private int defaultFlags = -536870913,
                defaultFlagsAlt = defaultFlags;
    /**
     * serviceStarted is set before bindService, so onStart does not bind a second time while a
     * connection is still pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false,
                    serviceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; the track info
     * code uses it to defer dialog changes until the current callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Decide which context menu entries and which share action appear; onContextItemSelected
     * checks the same flags again before acting on a chosen entry.
     */
    private boolean ringtoneMenuEnabled = true,
                    notificationMenuEnabled = true,
                    alarmMenuEnabled = true,
                    shareMenuEnabled = false,
                    shareActionEnabled = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause;
     * onDestroy and onUserLeaveHint stop playback only while it is false, so a configuration
     * change keeps audio running. blinkVisible is the visibility blinkTask applies next.
     */
    private boolean retainingInstance,
                    blinkVisible = false;
    /**
     * startRotation is the display rotation seen in onCreate and is compared in onPause;
     * autoPlayTrack is the track index taken from the "AutoPlayTrack" intent extra, with -1
     * meaning none, and it is consumed once.
     */
    private int startRotation = -1,
                autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    int themeId = -1;
    private int toolbarColor;
    /**
     * True while the track info dialog (id 2) is open; it is saved in the state bundle and makes
     * onCreate ask for a playlist with maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * Requests that track 0 start once both the playlist and the service are ready; onCreate
     * clears it, and onServiceConnected and refreshList consume it.
     */
    private boolean pendingAutoPlay;
    TrackInfoTask metadataTask;
    /**
     * Written by the stream info error callback and read by isNewError; volatile makes a write
     * from another thread visible to the main thread.
     */
    volatile String lastErrorHtml;
    /**
     * Contents of the track info dialog, filled in before showDialog(2) and saved in the state
     * bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle,
           trackInfoArtist,
           trackInfoAlbum,
           trackInfoYear,
           trackInfoShoutcast,
           trackInfoDescription;
    /**
     * Scroll offset of the description inside the info dialog, read from the live view in
     * onSaveInstanceState and reapplied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Type chosen from the context menu (1 ringtone, 2 notification, 3 alarm) while a permission
     * step is in progress; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Track position that goes with pendingRequestType; onRequestPermissionsResult and
     * onActivityResult read it after the system screen returns.
     */
    private int pendingTrackIndex = -1;
    /**
     * Item whose details the progress dialog (id 3) is fetching; onPrepareDialog reads it, and it
     * is saved as a parcelable so a fetch can be resumed after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * On connection, either hands the activity's playlist to a service that holds none, or adopts
     * the service's playlist when it matches, then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // The binder is expected to be a ServiceBinder; the service is read from its
            // serviceRef, and the null check below covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives the activity's playlist, with
                // auto-play turned off so it waits for an explicit play request.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Taking the service's own instance makes the activity and the service share
                    // the current index and playback state; the adapter is switched to the same
                    // object so the rows reflect them.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An index from the launching intent wins over pendingAutoPlay, and both are
                // cleared so playback starts only once; e.g. AutoPlayTrack 2 leads to playTrack(2)
                // and autoPlayTrack back at -1. With no playlist yet, refreshList performs this
                // step later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }
        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it calls selectFile with "audio_cache.dat" and
     * then mergeAndDelete with "Audio266205_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266205_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Losing the cache service also drops the loader reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible; e.g. with
     * blinkVisible false the label turns invisible and the next tick shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null)
                return;
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service reports playing, so the loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; setProgress receives -1, which ProgressBar
                    // clamps to its minimum of 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // The label is looked up lazily and cached in the field for later ticks.
                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                    else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Reposting on the seek bar ties the callback to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Types 1, 2 and 3 come from the context menu groups and map to setSoundForType types 1, 2 and
     * 4. The pending fields are stored first because a permission result arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        // Without storage permission, a rationale dialog is shown first when the system asks for
        // one; either way the request code is the type, so the result handler knows which sound to
        // set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK requests the permission; Cancel and any other button
                                // clear the pending choice so a later result does nothing.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266205.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: ask directly, again passing the type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission already granted, so the sound is set at once; e.g. type 3 from the alarm
            // entry becomes setSoundForType(position, 4). A type outside 1 to 3 sets nothing, and
            // the pending fields are cleared in every case.
            switch (type) {
                case 1:
                    setSoundForType(position, 1);
                    break;
                case 2:
                    setSoundForType(position, 2);
                    break;
                case 3:
                    setSoundForType(position, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the file name
     * and a maximum age in milliseconds. The answer arrives asynchronously as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266205.PlaylistManager.action.LOAD", null, this,
                Audio266205_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266205_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // The menu stays empty for a position with no playlist entry.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        // The item's title heads the menu, with a generic title as fallback when the item is null;
        // each entry's item id is the track position, which onContextItemSelected reads back.
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The group id tells onContextItemSelected which action was chosen
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        // The ringtone entry above also needs telephony; the notification, alarm and share entries
        // depend only on their flags.
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 is left to the superclass; every other id is read as the track position
        // stored when the menu was built.
        if (itemId == -1)
            return super.onContextItemSelected(item);
        // The group id selects the action; groups other than those listed go to the superclass.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 first check the system write-settings permission; without it
            // requestWriteSettings sends the user to the system screen, and onActivityResult
            // resumes with setSoundWithPermission. With it, the storage permission step runs at
            // once.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;
            // Sharing sends the track label as plain text through an ACTION_SEND chooser; a
            // missing playlist or item shows an error toast and starts nothing.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String messageText = buildTrackLabel(audioItem);
                            if (messageText.length() == 0) {
                                String listeningTo = ThemeHelper.getAppName(this, themeId);
                                messageText = getString(R.string.listening_to, listeningTo);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Download and play: only cacheable items that are not streams qualify. A PLAY intent
            // for AudioService is prepared with index, player type, playlist id, manager prefix
            // and title, then wrapped in a PendingIntent for the cache service to fire when the
            // download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next();
                        // the system compares request codes but not extras when matching
                        // PendingIntents, so distinct codes keep them from being merged.
                        int autoPlayId = RequestCodes.next();
                        Playlist targetPlaylist = playlist;
                        String targetTitle = audioItem.title;
                        Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (targetPlaylist != null)
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", targetPlaylist.id);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266205_PlaylistManager.getActionPrefix());
                        if (targetTitle != null && !targetTitle.isEmpty())
                            intent.putExtra("com.evretec.ringtones.extra.TITLE", targetTitle);
                        // A second PendingIntent that reloads the playlist file travels inside the
                        // play intent, so the service can rebuild the list when it needs to.
                        Intent loadIntent = Audio266205_PlaylistManager.newLoadIntent(this,
                                "Audio266205_playlist.json");
                        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, autoPlayId, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the source uri, AUTOPLAY
                            // true and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: the same fallback pattern as group 11, with AUTOPLAY false and no
            // play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                            cacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (group 17) act only when the service holds this playlist and the
            // chosen item is its current one; otherwise the choice is ignored.
            case 16:
                if (audioService != null && playlist != null
                        && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // When the item is the service's current track, the service is reset and the item's
            // cached size set to 0; for any other item only the size is reset, and only when the
            // cache service is bound. The list is redrawn only if one of these happened.
            case 18:
                boolean audioStarted = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        audioStarted = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        audioStarted = true;
                    }
                    if (audioStarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deleting the cached file goes through the bound service when available, otherwise
            // through a DELETE intent with the item's uri.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else
                            cacheService.deleteFile(audioItem.uri);
                    }
                }
                break;
            // Track info: the item is stored and showDialog(3) shows the progress dialog;
            // onCreateDialog builds it once, while onPrepareDialog(3) starts the fetch each time
            // it is shown.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed, even when its checks let
        // nothing happen.
        return true;
    }

    private void setTrackTitle(String newTitle) {
        // Kept in the field so onSaveInstanceState can store the text even if the view is missing.
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * Stores the pending choice, then explains why write-settings access is needed; OK opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * picks up.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Returning from the system's write-settings screen
            case 50:
                // The permission is checked again on return, since the user may have left without
                // granting it. Both pending values must be set to continue to the storage
                // permission step; if access is still missing they are cleared so nothing runs
                // later.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass still sees every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        // Play hands the activity's playlist to the service before sending the play action, so the
        // service plays this list; the index is the playlist's current one, or 0 with no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop simply forward the service's own action strings; they do nothing
            // until the service is bound.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local current index moves and the list is redrawn. With no playlist a toast
            // is shown.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            ShuffleMode shuffleMode = getShuffleMode();
            String shuffleText;
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                shuffleText = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                shuffleText = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, shuffleText);
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266205_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the theme colour has not been resolved yet.
        if (themeId == -1)
            themeId = ThemeHelper.getThemeColor(this);
        boolean trackInfoPending = false;
        // A restored state brings back the info dialog, the pending fetch, the status text and the
        // menu flags. trackInfoPending becomes true when the dialog was open or a fetch was
        // running, and it decides the maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, not on recreation, so rotating the screen does
        // not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is not loading, an expandable playlist is requested from it and
        // arrives later by broadcast; otherwise the playlist is built at once from the resource
        // arrays and shown.
        if (!Audio266205_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266205_track_types,
                    R.array.Audio266205_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Maximum age 0 when the info dialog is open or pending, otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0;
                else
                    maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                // Direct build: path, four resource arrays, MANUAL source, the stored modes and
                // the class name as id, which later travels as the playlist id extra in play
                // intents.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio266205/playlist_5";
                expander = expander.addTracks(this, R.array.Audio266205_track_files,
                        R.array.Audio266205_track_titles,
                        R.array.Audio266205_track_descriptions,
                        R.array.Audio266205_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is busy loading: a fresh start recomputes the flags, a recreated
            // activity keeps its restored ones, and the spinner shows while expansion runs; the
            // manager's broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266205_track_types, R.array.Audio266205_track_files);
            }
            if (Audio266205_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // The rotation at creation is the reference onPause uses to tell a rotation from leaving
        // the screen.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            startRotation = display.getRotation();
    }

    /**
     * Dialog 2 shows track details and dialog 3 shows progress while they are fetched;
     * onPrepareDialog fills both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Track info dialog
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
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
            // Progress dialog shown while the track info is fetched
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one; with no task running, the cancel does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Leaving through Home or similar stops playback unless the activity is being kept for a
     * configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Playback stops unless a configuration change is keeping the instance; any running
        // metadata fetch is cancelled with interruption allowed.
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying())
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
            }
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        // Only the reference is dropped here; unbinding happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when an options item is selected from an options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share builds text from the service when it is active: the now-playing title, unless
        // empty or equal to the no_track string, plus the item's uri for a web link. Otherwise the
        // playlist's current item is used, and the app name is the final fallback.
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String messageText = "";
            if (audioService != null && audioService.isActive()) {
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null
                        && currentTitle.length() > 0
                        && !currentTitle.equals(getString(R.string.no_track)))
                    messageText = getString(R.string.listening_to, currentTitle);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebLink()) {
                    // A space separates the title part from the link only when there is a title
                    // part; e.g. title text T and link U give "T U", no title gives "U".
                    if (messageText.length() > 0)
                        messageText += " ";
                    messageText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                messageText = buildTrackLabel(playlist.getCurrentItem());
            if (messageText.length() == 0) {
                String listeningTo = ThemeHelper.getAppName(this, themeId);
                messageText = getString(R.string.listening_to, listeningTo);
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
        }
        else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first, because refreshList restores it once the
            // expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.repeat_mode_all) {
            // The repeat and shuffle items act only with a playlist; without one the superclass
            // decides.
            if (playlist != null)
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else
                result = super.onOptionsItemSelected(item);
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            else
                result = super.onOptionsItemSelected(item);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null)
                setRepeatMode(RepeatMode.OFF, null);
            else
                result = super.onOptionsItemSelected(item);
        } else if (itemId == R.id.shuffle_mode_on) {
            if (playlist != null)
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            else
                result = super.onOptionsItemSelected(item);
        } else if (itemId == R.id.shuffle_mode_off) {
            if (playlist != null)
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            else
                result = super.onOptionsItemSelected(item);
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops only while the rotation is unchanged since onCreate, so a pause caused by
        // rotating keeps the audio going; e.g. startRotation 0 and a current rotation of 1 leave
        // it playing.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                if (display != null) {
                    int displayRotation = display.getRotation();
                    // Only stop when the pause is not caused by a rotation
                    if (startRotation == displayRotation) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
            }
        }
        // retainingInstance is reset here because onRetainCustomNonConfigurationInstance runs
        // after onStop and before onDestroy; the flag is therefore true only for the destroy that
        // follows a retained configuration change.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                // For files, the details are read either from an asset or from the remote uri; the
                // callback removes the progress dialog, fills the fields and opens dialog 2.
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    if (!pendingItem.type.isStream()) {
                        pendingTrackInfoItem = pendingItem;
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                removeDialog(3);
                                pendingTrackInfoItem = null;
                                trackInfoTitle = pendingItem.title;
                                if (result != null) {
                                    trackInfoArtist = result.artist;
                                    trackInfoAlbum = result.album;
                                    trackInfoYear = result.year;
                                }
                                else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                metadataTask = null;
                                showDialog(2);
                            }
                        };
                        // Asset files are opened through AssetManager as a file descriptor that
                        // the background task reads.
                        if (pendingTrackInfoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String fileName = pendingItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when set; e.g. folder "sounds"
                                // and uri "bell.mp3" give "sounds/bell.mp3".
                                if (assetFolder != null && !"".equals(assetFolder))
                                    fileName = assetFolder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            pendingTrackInfoItem = null;
                                            metadataTask = null;
                                            trackInfoTitle = pendingItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            metadataTask = task;
                            String fileName = pendingItem.uri;
                            task.execute(fileName);
                        }
                    }
                    else {
                        // For streams, a fetch starts only when isNewError accepts the uri;
                        // otherwise the dialog opens with empty stream data straight away.
                        if (isNewError(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 results) {
                                    showTrackInfo(pendingItem, results);
                                }

                                @Override
                                public void onError(String html, int responseCode) {
                                    // Only error codes -3 and -1 store the returned text; other
                                    // codes leave lastErrorHtml unchanged.
                                    if (responseCode == -3 || responseCode == -1) {
                                        lastErrorHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(pendingItem.uri);
                        }
                        else
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
                else {
                    // No item to fetch, for example after recreation without one, so the progress
                    // dialog is removed and a toast shown, again posted to run after preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio266205.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case 2:
                // Runs only while the dialog should show and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading),
                        artistLineView = trackInfoView.findViewById(R.id.artist_line),
                        albumHeadingView = trackInfoView.findViewById(R.id.album_heading),
                        albumLineView = trackInfoView.findViewById(R.id.album_line),
                        yearHeadingView = trackInfoView.findViewById(R.id.year_heading),
                        yearLineView = trackInfoView.findViewById(R.id.year_line),
                        shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line),
                        descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading),
                        descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider line and text are shown when the value is non-empty, otherwise all three
                // are hidden with GONE. Each view is checked for null.
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description's
                        // height is known.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the main thread. Any
     * result other than the TrackInfo2.empty() instance, compared by reference, adds the song
     * title after a blank line and builds a status block with one line each for online state,
     * current and unique listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 results) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (results != null && results != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (results.getSongTitle().length() > 0)
                            trackInfoTitle = pendingItem.title + newline + newline
                                    + results.getSongTitle();
                        else
                            trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = getString(results.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners,
                                results.currentListeners, results.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, results.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, results.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, results.bitrate);
                    } else {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(pendingItem.uri);
                }
            });
        }
    }

    /**
     * False for a null url; otherwise true unless the url equals the stored error text, e.g. a
     * null lastErrorHtml and any url give true.
     */
    private boolean isNewError(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastErrorHtml);
    }

    /**
     * Called when the activity is prepared to show the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the repeat submenu item matching the current mode; OFF and any other value tick
        // the off item.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type set in setSoundWithPermission, so type 3 becomes alarm type
        // 4. An empty grantResults array, as after an interrupted request, sets nothing; the
        // pending fields are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundForType(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundForType(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundForType(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called when this activity is coming into view.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the manager-backed playlist is refreshed: an EXPANDED status expands again, a SAVED
        // status reloads the file with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266205_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called to restore a previously saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Called when the activity is retaining its instance.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate. The scroll offset is taken from the live
        // view only while the dialog is open; otherwise the last stored value is saved.
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending; after recreation its presence makes onCreate treat
        // the info as pending.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastErrorHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when this activity is coming into view.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type comes from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start: serviceStarted blocks a second bind while one is pending, and
        // onStop resets both flags after unbinding.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio266205_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled so it does not redraw the list after the screen is gone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped; setTrackTitle looks the title view up again on its next
        // use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        // A colour of -1 is ignored and the previous toolbar colour kept.
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With the share action enabled the item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept, and cached for the spinner, only when the playlist is
        // manager-backed; a spinner requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266205_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentResolver.isReachable(this, "material");
    }

    /**
     * Puts a playlist built from the path into the manager's shared slot, then starts an EXPAND
     * request with the four resource array ids, the file name and SAVE_AFTER_EXPANDING. The result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266205.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio266205_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio266205/playlist_5";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio266205_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266205_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266205_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266205_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266205_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266205_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position and starts any pending auto-play. Playback starts only if the service is stopped,
     * or paused on a different list; e.g. autoPlayTrack 3 with the service paused on this list
     * plays nothing but still resets autoPlayTrack to -1.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this,  this,
                    playlist, R.layout.audio_list_row_audio266205));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(0);
            }
            else
                return;
            pendingAutoPlay = false;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void mergeServicePlaylist(Playlist mergePlaylist) {
        // When the service's list matches neither the activity's playlist nor the new one, the
        // method returns and the service keeps its list. Otherwise the service's current item is
        // kept: the old index is reused if the same item sits there, else it is found by item and
        // then by uri; e.g. an item moved from index 4 to 6 is found at 6.
        if (audioService != null && mergePlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.matches(mergePlaylist))
                        return;
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(mergePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = mergePlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = mergePlaylist.indexOf(audioItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (mergePlaylist.isValidIndex(index))
                        mergePlaylist.setCurrentIndex(index);
                }
                // Playback state is copied whenever the service already held a list, before the
                // new list is handed over.
                mergePlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(mergePlaylist);
            audioService.playerType = 1;
        }
    }

    // True if the cache service holds a stored file with this name.
    private boolean hasCachedFile(String fileName) {
        // Null or empty names return false without touching the disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The stored preference comes first; only if loadRepeatMode returns null does the playlist's
     * mode, then the service's, then OFF apply.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF; a stored text that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode result = null;
        SharedPreferences appPreferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (appPreferences != null)
            result = RepeatMode.valueOf(appPreferences.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        return result;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences appPreferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (appPreferences != null)
            result = ShuffleMode.valueOf(appPreferences.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        return result;
    }

    /**
     * Sets the repeat mode.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String text) {
        // Applies the mode to the service, the playlist and the preferences, with commit writing
        // synchronously. The toast appears only for non-empty text, so menu callers pass null to
        // stay silent; one Toast is reused, so quick taps replace its text instead of queueing new
        // toasts.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences appPreferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                preferencesEditor.commit();
            }
        }
        if (text == null || text.length() <= 0)
            return;
        if (text != null && text.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Same steps as setRepeatMode, for the shuffle mode and its own key.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String text) {
        if (audioService != null)
            audioService.setShuffleMode(shuffleMode);
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        SharedPreferences appPreferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                preferencesEditor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Always returns "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Activity-private preferences; with no saved index the list scrolls to position 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
        if (appPreferences != null) {
            int listIndex = appPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(),
                    tempIndex = listIndex == -1 ? 0 : listIndex;
            SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
            if (appPreferences != null) {
                SharedPreferences.Editor preferencesEditor = appPreferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", tempIndex);
                    preferencesEditor.commit();
                }
            }
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Returns true if we are playing the current playlist.
    private boolean isPlaylistPlaying() {
        // Compares lists only; a true result does not mean the service is currently producing
        // sound.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE request, because the
     * manager reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266205.PlaylistManager.action.SAVE",
                null, this, Audio266205_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266205_playlist.json");
        Audio266205_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the track current, then takes the item from the adapter; with no adapter or no item at
     * that index nothing is sent. The service gets this playlist and a play intent, and is bound
     * again if the connection was lost.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the title view is looked up afresh on the next title update.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is not gated at runtime, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * False only for a device whose phone type is PHONE_TYPE_NONE; when no TelephonyManager is
     * returned, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for web
     * links, and wraps the result in the listening_to string; e.g. title "Bell", album "A", artist
     * "B" gives "Bell (A, B)". A track with no title uses its uri instead.
     */
    private String buildTrackLabel(AudioItem track) {
        String title = "";
        if (track != null)
            title = track.title;
        if (title == null)
            title = "";
        if (title.length() > 0) {
            String album = track.album,
                    artist = track.artist,
                    year = track.year;
            boolean hasAlbum = album != null && album.length() > 0,
                    hasArtist = artist != null && artist.length() > 0,
                    hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist)
                        title += ", " + artist;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasArtist) {
                    title += artist;
                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasYear)
                    title += year;
                title += ")";
            }
            if (track.isWebLink()) {
                if (title.length() > 0)
                    title += " ";
                title += track.uri;
            }
        }
        else if (track != null) {
            String url = track.uri;
            if (url != null && url.length() > 0)
                title = track.uri;
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * With the menu item present the spinner starts now; otherwise progressWhenReady asks
     * onCreateOptionsMenu to start it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    // ringtoneType: 1 ringtone, 2 notification sound, 4 alarm sound
    private void setSoundForType(int trackIndex, final int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-stream item, and
        // telephony for ringtones. Only when all pass does SetRingtoneService start with the item,
        // the playlist folder and the type, and its RINGTONE_SET or ERROR broadcast reaches
        // SetRingtoneReceiver.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only 1, 2 and 4, the values setSoundForType receives from its callers; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's shared playlist,
     * reapply the stored repeat and shuffle modes, merge it into the service and redraw; LOADED
     * also saves it, while EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restart = false;
            // restart is decided before the playlist field changes: true when the service has no
            // list or one matching the current playlist. The modes are read before the swap as
            // well, so their fallbacks still see the old playlist.
            if ("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)))
                    restart = true;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audio266205_PlaylistManager.getLoadedPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            // A playlist that could not be loaded is rebuilt by expanding from the resource
            // arrays.
            if ("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)))
                    restart = true;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audio266205_PlaylistManager.getLoadedPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // Only a service that held no list or the matching one receives the new list;
                    // a service playing some other list keeps it.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.evretec.ringtones.Audio266205.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf, so it must be an exact PlaylistStatus
                // name; only ERROR_EXPANDING acts, stopping the spinner.
                String statusName = intent
                        .getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so updates
     * about another list do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            // A state change only redraws the rows; the state extras are read but not used here.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and drives both the seek bar and the time
                // label.
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither the success nor the error broadcast needs handling here.
            intent.getAction();
        }
    }

    /**
     * Reconciles cache entries with the caching settings and the player state in the background
     * and reports whether anything changed, so onPostExecute can redraw. The activity field must
     * be assigned before execute, because doInBackground dereferences it immediately.
     */
    final class CacheSyncTask extends AsyncTask<String, String, Boolean> {
        Audio266205 activity;

        @Override
        protected Boolean doInBackground(String... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled(),
                        autoCache = CacheSettings.isAutoDownloadEnabled();
                // With the service bound, each item's cache entry is reconciled and then the
                // current track's play state is mirrored into the cache; when the service holds
                // another list, AudioItem.empty() stands in as the current track for comparison.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int i = 0,
                            size;
                    // The loop checks isCancelled on every pass, so cancel in onStop ends it
                    // early.
                    for (size = activity.playlist.size(); i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentTrack);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A pinned entry is unpinned when caching is off or its file is
                                // missing; an unpinned DOWNLOADED entry is pinned if the file
                                // exists and caching is on, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (! (cachingEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(key, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state is read from the cacheItem fetched at the start of
                                // this pass. Queued entries download only with auto-download
                                // enabled and only for cacheable non-stream items; PLAYING or
                                // STREAMING entries that are not the service's current track
                                // become STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && ! audioItem.type.isStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (! isPlaying || ! isCurrentTrack) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service state; in any other state, continue skips the update flag.
                            if (isPlaying) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming())
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        else
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    else if (activity.audioService.isPaused())
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    else {
                                        continue;
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the pin and DOWNLOADED reconciliation runs;
                    // continue skips the update flag for valid pinned entries and for all other
                    // states.
                    int i = 0,
                            size;
                    for (size = activity.playlist.size(); i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (! (cachingEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(key, false);
                                    }
                                    else
                                        continue;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName))
                                        activity.cacheService.setItemPinned(key, true);
                                    else
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled run or one with no changes leaves the list as it is.
            if (! isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
