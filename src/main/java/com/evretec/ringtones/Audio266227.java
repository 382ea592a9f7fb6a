/*
 * Shows a fixed list of sound tracks, plays them through a bound playback service, and lets the
 * user set a track as ringtone, notification or alarm sound. The playlist is either built directly
 * from resource arrays or, when those arrays make it expandable, loaded or expanded by a separate
 * playlist manager service whose answers come back as local broadcasts. Playback commands go to
 * the service as started intents, and the service reports state, position and errors back through
 * another local receiver. Setting a sound first asks for the write-settings permission, then
 * external storage permission, with the chosen action and track index kept in shared fields across
 * the asynchronous prompts. Receivers and the service binding are set up in onStart and torn down
 * in onStop.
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
 * The activity passes itself to PlaylistAdapter as the click, item-click and context-menu
 * listener, so row taps arrive in onItemClick and row menus are built in onCreateItemContextMenu.
 */
public class Audio266227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    /**
     * The layout manager is used to save the first fully visible row under "listIndex" and to
     * scroll back to it after the adapter is set.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * A single static checker is shared by every instance of this screen and queried by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;
    /**
     * These strings feed the track-info dialog. They are filled by populateTrackInfo or by the
     * lookup callbacks, and they are written to the saved state so the dialog can be redrawn after
     * the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set while a track-info lookup is running for this item and cleared when it finishes or is
     * cancelled. It is saved as a parcelable, and onCreate treats a restored value as an active
     * lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. The wait dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Null until the options menu is created, and also null when the refresh action was removed.
     * The start and stop animation helpers check for null before touching it.
     */
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    /**
     * Holds the last stream URL whose metadata lookup failed with error code -3 or -1. hasNewError
     * compares against it so that the same stream is not queried again.
     */
    volatile String lastError;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 in both fields means no request is pending. They carry the chosen action and playlist
     * index across the permission dialogs, the system permission prompt and the write-settings
     * screen.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Starts as STREAM and is replaced from the stored preference on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved only while the dialog is showing and is
     * reset to 0 whenever new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * Records a request to show the refresh animation that arrived before the menu existed.
     * onCreateOptionsMenu replays the request once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set true only on paths where
     * the playlist comes from the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. It is replaced by the manager's broadcasts, or by the
     * service's own instance when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built in place.
     */
    private boolean playlistExpandable;
    /**
     * The last status or error text written into the track title view. It is saved so onCreate can
     * show it again.
     */
    private String statusText;
    /**
     * Requests playback from track 0 once both the playlist and the service are available.
     * onCreate clears it, and the service connection or refreshList consumes it.
     */
    private boolean pendingPlayback;
    private PlaylistLoader pendingLoader;
    /**
     * One Toast is reused for shuffle and repeat messages. It is created on first use and later
     * only has its text replaced.
     */
    private Toast toast = null;
    /**
     * These three views are looked up lazily on first use. onStop and playTrack drop some of them
     * so they are fetched again from the current layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int flagsMask = -536870913;
    private int flagsMaskAlt = -536870913;
    private int toolbarColor;
    /**
     * -1 means the colour has not been resolved yet. onCreate fills it from the theme, and it is
     * then passed to ThemeHelper.getAppName for share text.
     */
    int accentColor = -1;
    /**
     * The pair guards against binding twice. onStart binds only when both flags are false,
     * playTrack binds only when not already bound, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act. With
     * shareEnabled false, the per-track share entry is never added.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the action bar; otherwise
     * it removes the item.
     */
    private boolean shareInActionBar = false;
    /**
     * onPause clears this flag. The framework then calls onRetainCustomNonConfigurationInstance
     * during a configuration change, which sets it, so onDestroy and onUserLeaveHint can skip
     * stopping playback while the screen is only being recreated.
     */
    private boolean configurationChanging;
    private boolean cacheBound;
    /**
     * The service instance obtained from the binder. It is cleared in onDestroy, and many handlers
     * simply do nothing while it is null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean blinkVisible = false;
    /**
     * The handler is bound to the thread that creates the activity. Dialog updates from lookup
     * callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation. onPause compares the current rotation with
     * this value to tell an orientation change from the user leaving.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch extra "AutoPlayTrack", or -1 for none. It is consumed once,
     * either by the service connection or by refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through a reference held by the binder, which can yield null.
            // The code therefore checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no tracks, it receives this screen's playlist. If it already
                // holds an equal playlist, the screen adopts the service's instance so the list
                // reflects the service's current index and state. A service busy with some other
                // playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track takes precedence over pendingPlayback. Both are
                // cleared so that refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayback = false;
                } else if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266227_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns true only when the cache service is bound, the id is non-empty, and the path the
     * cache service resolves for it exists on disk. With no cache service the result is always
     * false.
     */
    private boolean hasCachedFile(String mediaId) {
        return cacheService != null &&
                mediaId != null &&
                mediaId.length() > 0 &&
                new File(cacheService.getFilePath(mediaId)).exists();
    }

    /**
     * Builds the share text for a track from its title, optional details in parentheses and
     * optional URL. For example, title "Bell", album "Home", no artist and year "1999" gives "Bell
     * (Home, 1999)", plus " " and the uri when hasUrl is true. Without a title only the uri is
     * used, and with neither an empty string is placed into the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";

        if (item != null) {
            String displayTitle = item.title;

            if (displayTitle != null && displayTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    displayTitle += " (";

                    if (hasAlbum) {
                        displayTitle += album;

                        if (hasArtist) {
                            displayTitle += ", " + artist;
                        }

                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        displayTitle += artist;

                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        displayTitle += year;
                    }

                    displayTitle += ")";
                }

                // The uri is appended only in the branch where a title exists. In the no-title
                // branch the uri is already the whole text.
                if (item.hasUrl()) {
                    if (displayTitle.length() > 0) {
                        displayTitle += " ";
                    }

                    displayTitle += item.uri;
                }

                text = displayTitle;
            } else {
                String mediaId = item.uri;

                if (mediaId != null && mediaId.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound. The pending code and index are stored first so that the
     * asynchronous rationale dialog or permission result can find them. If storage permission is
     * already granted, the sound is applied at once and the pending values are cleared.
     */
    private void saveWithPermission(int permissionCode, int index) {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, the app's own dialog asks
                // first. OK starts the real request, while Cancel, any other button or dismissing
                // the dialog drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266227.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The request code is the same 1 to 3 value used for the context action, so
                // onRequestPermissionsResult can pick the sound type from it.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
            }
        } else {
            // Permission codes 1, 2 and 3 map to the TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM values. Any other code applies nothing, but the pending values are still
            // cleared.
            switch (permissionCode) {
                case RINGTONE_SAVE_PERMISSION_REQUEST_CODE:
                    applyToSound(index, TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SAVE_PERMISSION_REQUEST_CODE:
                    applyToSound(index, TYPE_NOTIFICATION);
                    break;
                case ALARM_SAVE_PERMISSION_REQUEST_CODE:
                    applyToSound(index, TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or by touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_SAVE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyToSound(pendingItemIndex, TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SAVE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyToSound(pendingItemIndex, TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SAVE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyToSound(pendingItemIndex, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * These request codes double as the values passed from the context-menu groups 1 to 3 into
     * saveWithPermission and requestSettingsPermission.
     */
    private static final int RINGTONE_SAVE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SAVE_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SAVE_PERMISSION_REQUEST_CODE = 3;
    private static final int REQUEST_CANWRITE_SETTINGS = 50;

    /**
     * These sound type values are sent unchanged to SetRingtoneService as RINGTONE_TYPE, and
     * soundTypeName accepts only these three.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * These are dialog ids for the managed showDialog and removeDialog calls, built in
     * onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PLEASE_WAIT = 3;

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and reports
     * whether any entry changed. It reads the playlist and both services through its activity
     * field, and onPostExecute redraws the list only when the result is true.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio266227 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, every hasFile check below is false. That unpins pinned
                // entries and resets unpinned downloaded entries to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean enqueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Status changes for the now-playing row apply only when the service holds
                    // this same playlist. Otherwise AudioItem.none() is used, so no row counts as
                    // current.
                    boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int playlistCount = activity.playlist.size();

                    // The loop checks isCancelled on every pass, so cancelling the task in onStop
                    // ends the scan early.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String mediaId = playlistItem.uri;
                            boolean current = playlistItem.isSameAs(audioItem);

                            if (activity.cacheService.hasItem(mediaId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(mediaId);

                                // A pinned entry whose file is gone is unpinned. An unpinned
                                // DOWNLOADED entry is pinned when its file exists, or reset to
                                // NONE when it does not. Both cases mark the cache as changed.
                                if (cacheItem.pinned) {
                                    boolean hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (!hasFile) {
                                        activity.cacheService.setItemPinned(mediaId, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);

                                    if (hasFile) {
                                        activity.cacheService.setItemPinned(mediaId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries start downloading, but
                                // only for downloadable, non-live tracks. Rows still marked
                                // PLAYING or STREAMING are set to STOPPED unless they are the
                                // service's current item.
                                if (enqueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistActive || !current) {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current row's cache status mirrors the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED when
                            // paused. A stopped service leaves the status unchanged.
                            if (isPlaylistActive && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the pin and download reconciliation
                    // runs; no play status is written.
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String mediaId = playlistItem.uri;

                            if (activity.cacheService.hasItem(mediaId)) {
                                CacheItem item = activity.cacheService.getCacheItem(mediaId);

                                if (item.pinned) {
                                    boolean hasFile = cacheEnabled && activity.hasCachedFile(item.fileName);

                                    if (!hasFile) {
                                        activity.cacheService.setItemPinned(mediaId, false);
                                        cacheChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cacheEnabled && activity.hasCachedFile(item.fileName);

                                    if (hasFile) {
                                        activity.cacheService.setItemPinned(mediaId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is notified only when the task finished normally and something changed,
            // so a cancelled or no-op run does not redraw the list.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter viewAdapter = activity.recyclerView.getAdapter();

                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen gives no useful result code, so canWriteSettings is checked
        // again. On success the flow continues to the storage permission step with the stored
        // action and index; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CANWRITE_SETTINGS) {
            // Note: no result code.
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    saveWithPermission(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are delegated to the
                // service. Otherwise only the local cursor moves and the list redraws, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, and the toast states the new mode.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
    }

    /**
     * Handles playback broadcasts, but ignores every broadcast while the service holds a different
     * playlist. Of the registered actions, only state changes, position updates and errors act
     * here; the now-playing text and track-change actions fall through.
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the elapsed-time label follow the position sent by the
                    // service; the position is formatted by TimeFormatter.
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

                if (error != null) {
                    showStatus(error);
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with the name, source, modes and owner is handed over through a static setter
     * before the intent carrying the array ids is sent. The manager saves the result to the JSON
     * file, and the refresh animation runs until an expanded or expand-error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.evretec.ringtones.Audio266227.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio266227_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266227/playlist_27";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio266227_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266227_track_files);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266227_track_titles);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266227_track_descriptions);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266227_track_types);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266227_playlist.json");
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than ttl milliseconds. If
     * nothing suitable is loaded, the PLAYLIST_NOT_LOADED broadcast triggers expandPlaylist.
     */
    private void loadPlaylist(long ttl) {
        Intent loadIntent = new Intent("com.evretec.ringtones.Audio266227.PlaylistManager.action.LOAD", null, this,
                Audio266227_PlaylistManager.class);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266227_playlist.json");
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evretec.ringtones.Audio266227.PlaylistManager.action.SAVE", null, this,
                Audio266227_PlaylistManager.class);
        saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266227_playlist.json");
        // The manager takes the playlist from its static slot rather than from the intent, so the
        // slot must be filled before the service is started.
        Audio266227_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * For a stream without metadata (null or the empty instance) only the title is kept. With
     * metadata, the title gets two line separators and the current song title, and a five-line
     * block lists online status, listeners, peak, maximum and bitrate. A status of 0 selects the
     * offline text. Artist, album and year are always cleared here, since stream metadata does not
     * supply them.
     */
    private void populateTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = item.title;

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += nl + nl + info.getSongTitle();
            }

            trackInfoShoutcast = "";
            String playable = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            trackInfoShoutcast += playable + nl;
            String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += listeners + nl;
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoShoutcast += peakListeners + nl;
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoShoutcast += maxListeners + nl;
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast += bitrate;
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clearing the task and the item marks the lookup as finished. The dialog work is posted
     * through the handler, and the wait dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PLEASE_WAIT);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewError(item.uri);
                }
            });
        }
    }

    /**
     * Returns true when the URL is non-null and differs from the last failing stream. With no
     * recorded failure, every non-null URL counts as new.
     */
    private boolean hasNewError(String url) {
        return url != null && !url.equals(lastError);
    }

    /**
     * The status text is stored before the view is touched, so it is saved even when the title
     * view cannot be found yet.
     */
    private void showStatus(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266227_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoActive = false;

        // A restored lookup item counts as active track info just like a showing dialog. It
        // decides the load age below.
        if (inSavedInstanceState != null) {
            trackInfoActive = inSavedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastError = inSavedInstanceState.getString("LastBad7Html");
            trackInfoItem = inSavedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = inSavedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = inSavedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = inSavedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = inSavedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = inSavedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = inSavedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = inSavedInstanceState.getInt(("TrackInfoScrollY"), 0);
            statusText = inSavedInstanceState.getString("StatusText");

            if (statusText != null) {
                showStatus(statusText);
            }

            startProgressWhenReady = inSavedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inSavedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = inSavedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        // The auto-play extra is read only when there is no saved state, so recreating the
        // activity after rotation does not start the track again.
        if (startIntent != null && inSavedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayback = false;

        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver. On a fresh start the refresh-action flag is
        // still derived from the arrays, and an expansion in progress restarts the animation.
        if (!Audio266227_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266227_track_types, R.array.Audio266227_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to one day old. When track info was
                // showing or being fetched, ttl is 0, which is passed as the maximum age.
                boolean expiring = !showingTrackInfo && !trackInfoActive;
                long ttl = (expiring ? DateUtils.DAY_IN_MILLIS : 0); // One day.
                loadPlaylist(ttl);
            } else {
                // A playlist that is not expandable is built in place from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266227/playlist_27";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio266227_track_files,
                        R.array.Audio266227_track_titles,
                        R.array.Audio266227_track_descriptions,
                        R.array.Audio266227_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            if (inSavedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266227_track_types, R.array.Audio266227_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio266227_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PLEASE_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266227_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Parent class names come from a string array resource and are used by the base activity.
     */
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
        // The static checker is asked whether a parent screen is reachable for the "material"
        // value.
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

    /**
     * Returns the lowercased type with a suffix, "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        String type = "Soundboard";

        return type.toLowerCase() + "_event";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expands the refresh action view as a progress indicator when the menu item exists. Otherwise
     * the request is stored so onCreateOptionsMenu can start the animation later.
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
     * Collapses the action view if present and always drops any stored request, so a stopped
     * refresh is not replayed by the next menu creation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(idToCheck);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
    protected void onToolbarSwatchReady(int result, int status) {
        // A result of -1 leaves the toolbar colour unchanged.
        if (result != -1) {
            toolbarColor = result;
        }
    }

    /**
     * Repeat items are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not consumed below fall through to the base class. The go-to-current-track entry
        // always just shows a toast.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }

                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    handled = true;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    handled = true;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                handled = true;
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                Intent shareIntent;
                String message = "";

                // Share text prefers the service's now-playing text, unless it is the no-track
                // placeholder, plus the current item's URL. Without an active service the local
                // playlist's current item is used. If both give nothing, a generic line with the
                // app name is shared.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = buildTrackLabel(audioItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                break;
            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * loadShuffleMode supplies SEQUENTIAL as its default, so the stored preference decides
     * whenever preferences are available. The playlist, the service and the hard default are used
     * only when it returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the stored preference, then the playlist, then the service,
     * then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, then persists it by name under REPEAT_MODE
     * with a synchronous commit. The toast is shown only for a non-empty message, so menu changes,
     * which pass null, are silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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
     * Same steps as setRepeatMode for the shuffle mode, stored under SHUFFLE_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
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
     * The stored name is turned back into the enum with valueOf, which throws
     * IllegalArgumentException if the stored string is not a constant name. A missing key yields
     * OFF.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            String prefRepeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(prefRepeatMode);
        }

        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL, and an unknown stored name makes valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            String prefShuffleMode = prefs.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(prefShuffleMode);
        }

        return shuffleMode;
    }

    /**
     * True when the service holds a playlist equal to this one, whether or not it is currently
     * playing.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist != null && playlist.isSameAs(servicePlaylist);
        }

        return isPlaying;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. A pending auto-play starts only if the service is stopped, or paused on a
     * different playlist. For example, with autoPlayTrack 2 and the service paused on this same
     * playlist, nothing plays but the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266227));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Returning here leaves pendingPlayback unchanged for a later call.
                if (!pendingPlayback) {
                    return;
                }

                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }

            pendingPlayback = false;
        }
    }

    /**
     * Without a saved value the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list. That case is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        saveListPosition();
        configurationChanging = false;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastError);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTextView = trackInfoView.findViewById(R.id.title_text);

                if (trackInfoTextView != null) {
                    String titleText;

                    // An empty or missing title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }

                    trackInfoTextView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the scroll view has laid
                        // out its new content. Before layout, scrollTo would be limited by the old
                        // content height.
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

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PLEASE_WAIT) {
            // Live streams are queried through StreamInfoTask, unless the URL already failed;
            // asset tracks through AssetInfoTask; other tracks through RemoteInfoTask. With no
            // item, the wait dialog is removed and a toast is shown.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewError(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int errorId) {
                                // Only error codes -3 and -1 are remembered as failures, so
                                // streams failing with other codes are queried again next time.
                                if (errorId == -3 || errorId == -1) {
                                    lastError = url;
                                }
                            }
                        };

                        StreamInfoTask metadataTask = new StreamInfoTask(callback);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ audioItem.uri });
                    } else {
                        // A stream already known to fail skips the network and shows the dialog
                        // with the title and description only.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = audioItem;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        // The callback clears the lookup state and fills artist, album and year
                        // from the result, or with empty strings when it is null, before showing
                        // the dialog.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_PLEASE_WAIT);
                            trackInfoItem = null;
                            trackInfoTitle = audioItem.title;

                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(callback);
                        trackInfoTask = metadataTask;

                        try {
                            String folderName = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist's folder when there is
                            // one. For example, folder "sounds" and uri "bell.mp3" give
                            // "sounds/bell.mp3".
                            String filename = (audioItem.uri);

                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }

                            metadataTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PLEASE_WAIT);
                                        trackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask metadataTask = new RemoteInfoTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ audioItem.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PLEASE_WAIT);
                            Toast.makeText(Audio266227.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 shows the track info dialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_PLEASE_WAIT);
                }
            }

            return true;
        }

        // Groups 1 to 3 first need the system write-settings permission, requested through
        // requestSettingsPermission, and then storage permission, handled by saveWithPermission. A
        // disabled feature still consumes the click.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(RINGTONE_SAVE_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestSettingsPermission(RINGTONE_SAVE_PERMISSION_REQUEST_CODE, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(NOTIFICATION_SAVE_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestSettingsPermission(NOTIFICATION_SAVE_PERMISSION_REQUEST_CODE, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(ALARM_SAVE_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestSettingsPermission(ALARM_SAVE_PERMISSION_REQUEST_CODE, index);
                    }
                }
                return true;

            case 4:
                // Shares the label of the chosen track; a failed lookup shows a toast and no share
                // sheet opens.
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String message = buildTrackLabel(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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

                return true;

            case 11:
                // Downloads a downloadable, non-live track and plays it when the download
                // completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (downloadAndPlay(audioItem, index)) {
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                return true;

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String mediaId = audioItem.uri;
                        Intent intent = null;

                        // Without a bound cache service, the download is requested by intent with
                        // autoplay off.
                        if (cacheService == null) {
                            intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", mediaId);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadFile(mediaId);
                        }

                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }

                return true;
            }

            case 13:
                // Cancelling needs a bound cache service; otherwise this group does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;

            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause, and stop in group 17, act only when the service holds this playlist
                    // and the chosen row is its current track.
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);

                    if (playlistActive) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                return true;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);

                    if (playlistActive) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }

                return true;
            }

            case 18: {
                // Resets the service only when the chosen row is its current track. The cached
                // size of the row's uri is set to 0 when the cache service is bound, and the list
                // redraws if either step ran.
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                    boolean playlistChanged = playlistActive;

                    if (playlistActive) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                    }

                    if (cacheService != null) {
                        String mediaId = playlist.getUri(index);
                        cacheService.setItemSize(mediaId, 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Without a bound cache service, deletion is requested by intent to
                        // AudioCacheService.
                        if (cacheService == null) {
                            String mediaId = audioItem.uri;
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", mediaId);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * From API 23 on, this asks Settings.System.canWrite; below that version it returns true
     * without checking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the pending action and index, then on OK opens the system screen for this package's
     * write-settings permission. The answer returns to onActivityResult under
     * REQUEST_CANWRITE_SETTINGS, while cancel or dismiss drops the request.
     */
    private void requestSettingsPermission(int permissionCode, int index) {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.evretec.ringtones");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CANWRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Maps the three sound types to their display names for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int nameId = 0;

        switch (type) {
            case TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a ringtone is only set on a device with
     * telephony. Only when all pass are the item, folder and type sent to SetRingtoneService; each
     * failed check shows its own toast.
     */
    private void applyToSound(int index, int type) {
        Intent intent = null;

        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the play intent for the chosen index, with playlist id, manager prefix, optional
     * title and a pending intent that reloads the saved playlist. It wraps the play intent in a
     * PendingIntent and gives it to the cache service to fire after the download. It returns
     * false, after a toast, only when no PendingIntent was created.
     */
    private boolean downloadAndPlay(AudioItem audioItem, int index) {
        // Each PendingIntent gets a new request code from RequestCodes.next(), so that an earlier,
        // otherwise equal pending intent is not reused for a different track.
        int requestCode = RequestCodes.next();
        Playlist currentPlaylist = playlist;
        String title = audioItem.title;
        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

        if (currentPlaylist != null) {
            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
        }

        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266227_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
        }

        Intent loadIntent = Audio266227_PlaylistManager.createLoadIntent(this, "Audio266227_playlist.json");
        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

        if (pendingPlayIntent != null) {
            if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
            } else {
                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(downloadIntent);
            }

            return true;
        }

        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * The playlist cursor moves even without a service, so the list highlights the choice.
     * Playback starts only when the adapter returns an item and the service is known. The service
     * is bound if it is not already bound, and the title view is dropped so the next status update
     * looks it up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * When the service already holds a playlist that differs from the current one but equals the
     * new one, the new playlist's cursor is aligned with the service's current item, found by item
     * and then by uri. For example, if that item sits at index 5 in the new list, the cursor
     * becomes 5. A service busy with an unrelated playlist is left alone; otherwise the service
     * takes the new playlist with the copied playback state.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The stored index is trusted only when it is valid and points at the same
                    // item in the new playlist; otherwise the item is searched for.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        currentIndex = -1;

                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio266227_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266227.PlaylistManager.broadcast.ERROR");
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

        if (playlistExpandable) {
            if (!Audio266227_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the current
     * one, takes the stored repeat and shuffle modes, and is reconciled with the service before
     * the list is refreshed. A failed load starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean justSelected = false;

                // The check runs before the playlist field is replaced, so it compares the service
                // with the previous playlist. The service is switched to the new one only if it
                // held nothing or that previous playlist.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        justSelected = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio266227_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again right away, unlike an expanded one, which
                    // the manager already saved.
                    savePlaylist();

                    if (justSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean justSelected = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        justSelected = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio266227_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();

                    if (justSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266227.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra is parsed with valueOf, which throws for a name that is not
                    // a PlaylistStatus constant. Only ERROR_EXPANDING has an effect.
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
    protected void onUserLeaveHint() {
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }
}
