/*
 * Runs a soundboard screen: it lists audio tracks, drives playback through a bound audio service,
 * and lets the user share a track or set it as ringtone, notification or alarm sound. The playlist
 * is either built at once from resource arrays or, when the tracks are expandable, loaded and
 * expanded by Audio266236_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The audio and cache service connections fill the audioService and
 * cacheService fields, which most methods check for null before use. Setting a sound is a chain of
 * permission steps that carries the request in permissionRequestCode and pendingTrackIndex until
 * setRingtone starts SetRingtoneService. Track details are fetched behind progress dialog 3 and
 * shown in dialog 2, with their text kept in the trackInfo fields across recreation.
 */
package com.evretec.ringtones;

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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player buttons and, through PlaylistAdapter, as the row
 * click and row context-menu listener; refreshList passes this activity for all three adapter
 * roles.
 */
public class Audio266236 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last error text put in the track title view by showStatusText; saved as "StatusText" so
     * onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy; most uses check it for null
     * because the bind requested in onStart completes later.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null value means it must
     * be registered again on the next start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; while it is null, cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Same register-in-onStart, drop-in-onStop lifecycle as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache entries; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved across recreation and reapplied after layout in
     * onPrepareDialog; each freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the info dialog; a null or empty value hides the matching heading,
     * divider and text in onPrepareDialog. All six values are saved in onSaveInstanceState and
     * read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3; non-null at save time means
     * the fetch was interrupted, so onCreate restores it and treats the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for the info dialog, kept so cancelling dialog 3 or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value reported by StreamInfoTask's onError for error codes -3 and -1; isDifferentFromLastBad
     * compares stream URLs against it. It is volatile so a write made on another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that Audio266236_PlaylistManager
     * must load or expand rather than one built in place; it decides the refresh action, saving on
     * stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first bind or a refreshList with a bound service starts track 0; onCreate
     * sets it to false and each autoplay path clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when the action was
     * removed; showRefreshing and hideRefreshing expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested before refreshItem existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set true only on the expandable-playlist
     * paths of onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info; its OK button and cancel clear it, and
     * onPrepareDialog skips filling the view when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; replaced on load or expand broadcasts and swapped for the
     * service's copy when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through ThemeHelper; also passed to ThemeHelper.getAppName for
     * the share fallback text.
     */
    int themeColor = -1;
    /**
     * Pending set-sound request: 1, 2 or 3 for ringtone, notification or alarm, with the row in
     * pendingTrackIndex; -1 in both means nothing is pending. They survive the trip through the
     * settings screen and the permission prompt and are reset to -1 when the flow ends or is
     * declined.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode and setShuffleMode, so a new message replaces the text of
     * the one already shown.
     */
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * Guard against binding twice: serviceStarting is set when a bind is requested and
     * serviceBound when it connects; onStop clears both when it unbinds, and a disconnect clears
     * serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gate both the context-menu entries added in onCreateItemContextMenu and the handling of
     * those entries in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareActionVisible = false;
    /**
     * Flipped by each blinker tick to alternate the current-time label between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate; onPause compares against it to tell a rotation from leaving
     * the screen.
     */
    private int displayRotation = -1;
    /**
     * Row to start once the service and list are ready, read from the launching intent's
     * "AutoPlayTrack" extra on first creation only; -1 means none, and it is reset to -1 after one
     * use.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the audio service binding and reconciles this screen's playlist with whatever the
     * service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read from the binder's serviceRef; the steps below check it
            // for null.
            Audio266236.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio266236.this.serviceBound = true;
            updatePlayerControls();
            // A service already holding a non-empty playlist keeps it: if it is the same playlist,
            // the screen adopts the service's copy so its current index and state match what is
            // playing, and if it is a different one, nothing is handed over. An empty or missing
            // service playlist is replaced by this screen's playlist.
            if (Audio266236.this.playlist != null && Audio266236.this.audioService != null) {
                Playlist current = Audio266236.this.audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (Audio266236.this.playlist.isSamePlaylist(current)) {
                        Audio266236.this.playlist = current;
                        Audio266236.this.audioService.playerType = 1;
                        Audio266236.this.audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio266236.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    Audio266236.this.audioService.setPlaylist(Audio266236.this.playlist);
                    Audio266236.this.audioService.playerType = 1;
                    Audio266236.this.audioService.setAutoPlay(updateCacheStatus());
                }
                updateCacheStatus();
                // An explicit row from the launch intent wins over autoPlayFirst; both are cleared
                // so autoplay happens once per request.
                if (Audio266236.this.autoPlayTrack >= 0) {
                    Audio266236.this.playTrack(Audio266236.this.autoPlayTrack);
                    Audio266236.this.autoPlayTrack = -1;
                    Audio266236.this.autoPlayFirst = false;
                    return;
                }
                if (Audio266236.this.autoPlayFirst) {
                    Audio266236.this.playTrack(0);
                    Audio266236.this.autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio266236.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service binding; on disconnect the pending task reference is dropped
     * together with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio266236.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio266236.this.cacheBound = true;
            Audio266236.this.cacheService.selectFile("audio_cache.dat");
            Audio266236.this.cacheService.mergeAndDelete("Audio266236_cache.dat");
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio266236.this.cacheBound = false;
            Audio266236.this.pendingTask = null;
            updateCacheStatus();
        }
    };
    /**
     * Blinks the current-time label: each tick shows it (0 is View.VISIBLE) or hides it while
     * keeping its space (4 is View.INVISIBLE), then flips timeVisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio266236.this.currentTimeView != null) {
                Audio266236.this.currentTimeView.setVisibility(Audio266236.this.timeVisible ? 0 : 4);
                Audio266236.this.timeVisible = !Audio266236.this.timeVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playing, re-posting itself on the seek bar
     * after each update; once playback stops it does not re-post.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio266236.this.audioService != null) {
                if (Audio266236.this.seekBar != null) {
                    int pos = Audio266236.this.audioService.getPosition();
                    // -1 means the service has no position; the bar is still set to that value and
                    // the label shows 0:00.
                    if (pos != -1) {
                        Audio266236.this.seekBar.setProgress(pos);
                        Audio266236.this.setCurrentTimeText(formatTime(pos));
                    } else {
                        Audio266236.this.seekBar.setProgress(pos);
                        Audio266236.this.setCurrentTimeText("0:00");
                    }
                    if (Audio266236.this.audioService.isPlaying()) {
                        Audio266236.this.seekBar.postDelayed(Audio266236.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar attached, the controls refresh path is taken instead.
                updatePlayerControls();
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then whichever of artist, album and year are
     * non-empty inside parentheses, plus the URL for remote items. For title "Bell", no artist,
     * album "Chimes" and no year the argument is "Bell (Chimes)"; with no title the bare URL is
     * used, and with neither an empty string is passed to the listening_to format.
     */
    private String getListeningToText(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // The parentheses are added only when at least one detail exists; separators go
                // only between present parts, so an album alone gets no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackTitle + " (";
                    if (hasArtist) {
                        details = details + trackArtist;
                        if (hasAlbum) {
                            details = details + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            details = details + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        details = details + trackAlbum;
                        if (hasYear) {
                            details = details + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        details = details + trackYear;
                    }
                    trackTitle = details + ")";
                }
                // Remote items get their URL appended after a space so the shared text points at
                // the source.
                if (item.isRemote()) {
                    title = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.url;
                } else {
                    title = trackTitle;
                }
            } else {
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of setting a sound: stores the request, then makes sure external storage may be
     * written. Without the permission it either explains first, when the platform asks for a
     * rationale, or prompts at once with requestCode, and onRequestPermissionsResult resumes; with
     * it, request codes 1, 2 and 3 become sound types 1, 2 and 4 and setRingtone runs immediately.
     * checkSelfPermission returns 0 for PERMISSION_GRANTED.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Confirming prompts with the stored request code; declining or any other button
                // drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio266236.this.permissionRequestCode = -1;
                                Audio266236.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio266236.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio266236.this.permissionRequestCode);
                                return;
                            default:
                                Audio266236.this.permissionRequestCode = -1;
                                Audio266236.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the rationale without pressing a button also drops the pending
                    // request.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio266236.this.permissionRequestCode = -1;
                        Audio266236.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The prompt answers asynchronously, so the pending fields stay set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to the sound types setRingtone and getTypeLabel use: 1 ringtone, 2
        // notification, 4 alarm; any other code sets nothing.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is complete, so both pending fields go back to -1.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio266236_PlaylistManager to load the saved playlist file, passing how old it may be
     * in milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266236.PlaylistManager.action.LOAD", null, this, Audio266236_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266236_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. With stream data, the title gets the current
     * song two line breaks below the item title, and the stream section lists status, listeners,
     * peak, maximum and bitrate, one per line; with null or the object TrackInfo2.empty() returns,
     * only the item title and description remain. Artist, album and year are blanked so their
     * sections hide.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves the item title unchanged.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero status counts as online.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream info fetch: drops the task and pending item at once, then posts the dialog
     * switch so dialog 3 is removed, the fields are filled, scroll resets to the top and dialog 2
     * shows, all on the handler's thread.
     */
    private void showStreamTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio266236.this.removeDialog(3);
                    Audio266236.this.fillStreamTrackInfo(item, info);
                    Audio266236.this.trackInfoScrollY = 0;
                    Audio266236.this.showingTrackInfo = true;
                    Audio266236.this.showDialog(2);
                    Audio266236.this.isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE,
     * which getRepeatMode reads before anything else, so the stored value also decides the mode of
     * later playlists. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Mirrors setRepeatMode for the shuffle setting, stored under SHUFFLE_MODE in the same
     * preferences file.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (this.audioService != null) {
            this.audioService.setShuffleMode(shuffle);
        }
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Always false on this screen.
    private static boolean updatePlayerControls() {
        return false;
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks whether a file
     * exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String filename) {
        return this.cacheService != null && filename != null && filename.length() > 0 && new File(this.cacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null URL or one equal to lastBadHtml, which makes onPrepareDialog skip the
     * stream fetch for that item.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Formats a millisecond position for the time label by delegating to TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of setting a sound when the app may not change system settings: stores the
     * request and asks the user to confirm before opening the system write-settings screen for
     * this package. onActivityResult then resumes the request through setRingtoneWithPermission;
     * declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio266236.this.permissionRequestCode = -1;
                        Audio266236.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grant = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        grant.setData(Uri.parse("package:com.evretec.ringtones"));
                        // Result is handled in onActivityResult with request code 50.
                        Audio266236.this.startActivityForResult(grant, 50);
                        return;
                    default:
                        Audio266236.this.permissionRequestCode = -1;
                        Audio266236.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio266236.this.permissionRequestCode = -1;
                Audio266236.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the playing item.
     * When the service's playlist fails isEqualTo against this screen's, it must pass
     * isSamePlaylist against the new one or the method returns with nothing handed over; the
     * playing item is then located in the new copy, first by the old index if the item there still
     * matches, then by item, then by URL. For example, if a row was inserted above the playing row
     * at index 3, that item is found at 4 and becomes current.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            // With nothing playing, -1 is not a valid index, so the new playlist
                            // keeps its own current index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state carries over whenever the service already had a
                // playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Shows text in the track title view, looking the view up once and caching it; the text is
     * kept in statusText so it can be restored after recreation even while the view is missing.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // Always false on this screen.
    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Starts a row: records it as the playlist's current index, then, if the adapter yields an
     * item and a service is connected, hands the playlist over with autoplay off and sends the
     * service its play action with the row in TRACK_INDEX. Without a service only the index
     * changes. If the connection has dropped, the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next showStatusText to look the title view up afresh.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last step of setting a sound: checks, in order, that external storage is mounted, a playlist
     * exists, the row is valid, the item is not a live stream and, for a ringtone, that the device
     * has telephony; each failure shows its own toast. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    // Always false on this screen.
    private static boolean updateCacheStatus() {
        return false;
    }

    /**
     * Maps a sound type to its display name; only 1, 2 and 4 are valid and any other value throws
     * IllegalArgumentException, so callers must pass the mapped type (4 for alarm), not the
     * request code 3.
     */
    private String getTypeLabel(int type) {
        int resId;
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

    // Always false on this screen.
    private static boolean updatePlaylistInfo() {
        return false;
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the background: an expander with no
     * tracks added, carrying this screen's name, id, source and current modes, becomes the
     * manager's current playlist, and the manager service receives the array resource ids to
     * expand and a request to save afterwards. The result arrives as PLAYLIST_EXPANDED, or as an
     * ERROR broadcast, and both hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266236.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266236_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio266236/playlist_36";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio266236_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266236_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266236_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266236_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266236_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266236_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the playlist into
     * it afterwards, then scrolls to the saved row. With a connected service it handles pending
     * autoplay: the requested row, or track 0 when autoPlayFirst is set, starts only if the
     * service is stopped, or paused on a different playlist, so a playlist already playing or
     * paused here is left alone. The request is consumed either way.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio266236));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameAsCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean sameAsCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Resolves the repeat mode: the stored preference first, then the playlist's mode, then the
     * service's, then OFF. loadRepeatMode returns OFF for a missing key, so the fallbacks are
     * reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order for shuffle: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode name; setRepeatMode writes only name() values.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored string that is not a
            // ShuffleMode name.
            return Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Same lazy lookup as showStatusText, for the current-time label.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's private preferences, or to
     * row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, when no row is completely visible such as in an empty
     * list, is stored as 0.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service is connected and its playlist passes isSamePlaylist against this
     * screen's, whether or not audio is actually playing; broadcast handling and prev/next use it
     * to decide whether the service owns the playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * False only when the phone type is PHONE_TYPE_NONE; if no telephony manager is available the
     * device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        // Without the menu item yet, start the progress once the menu is created.
        this.progressWhenReady = this.refreshItem == null;
    }

    /**
     * Collapses the refresh action and cancels any deferred request to show progress.
     */
    private void hideRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Hands this screen's playlist to the manager as its current playlist and asks the manager
     * service to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266236.PlaylistManager.action.SAVE", null, this, Audio266236_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266236_playlist.json");
        Audio266236_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; otherwise the tapped
     * row is played.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled sound action plus share, using the group id for the action (1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id for the row, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony, and an invalid
     * row gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266236_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen: if writing is now allowed and a
     * request is pending, it continues to the storage-permission step; otherwise the pending
     * request is dropped. Every code, 50 included, is then passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents; prev and next
     * go to the service only when it holds this playlist, and otherwise move the playlist's index
     * locally and redraw the rows. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE
     * and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 1;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Without a playlist the service is told to start at row 0.
                        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                case R.id.indicator_repeat:
                    // For example, ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
                    // message.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Dispatches context-menu choices: the group id picks the action and the item id is the row.
     * Group 6 fetches track info, 1 to 3 start the set-sound flow (through the write-settings
     * screen first when writing settings is not allowed), 4 shares, 11 downloads then plays, 12
     * downloads, 13 cancels a download, 14 and 15 play, 16 and 17 pause or stop, 18 resets and 19
     * deletes the cached copy. Unknown groups go to the superclass; handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    // Stored before showDialog(3) because onPrepareDialog reads it to decide what
                    // to fetch.
                    this.pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(itemId);
                        if (currentItem != null) {
                            String trackName = getListeningToText(currentItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        // Each call takes fresh request codes: PendingIntents with equal actions
                        // and components but different extras would otherwise match and reuse the
                        // first one's extras, starting the wrong row.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266236_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", trackTitle);
                        }
                        // The play intent also carries a PendingIntent for the manager's load
                        // action on the saved playlist file.
                        Intent loadIntent = Audio266236_PlaylistManager.createLoadIntent(this, "Audio266236_playlist.json");
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With a connected cache service the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the same URL and autoplay intent to
                        // AudioCacheService.
                        if (autoplayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.url, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.url);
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
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        if (this.cacheService == null) {
                            Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.url);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            this.cacheService.downloadFile(track.url);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index, so choosing them on another row does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshList = false;
                    // For the current row the player is also reset; in both branches the cached
                    // size is set to 0 when the cache service is connected, and the list redraws
                    // only if one of these happened.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        refreshList = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.cacheService == null) {
                            Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.url);
                            startService(cacheIntent);
                        } else {
                            this.cacheService.deleteCachedFile(track.url);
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
     * Builds the list, restores dialog and menu state from a saved bundle, and reads the autoplay
     * row from the launch intent on first creation only. The playlist then comes from one of three
     * paths: a load or expand already running in the manager is left to finish, with progress
     * shown while expanding; an expandable playlist is loaded from its saved file; otherwise it is
     * built at once from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266236_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getThemeColor(this);
        }
        boolean showInfo;
        if (savedInstance != null) {
            showInfo = savedInstance.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showInfo;
            this.lastBadHtml = savedInstance.getString("LastBad7Html");
            this.pendingItem = savedInstance.getParcelable("GettingTrackInfo");
            // An interrupted fetch counts as showing info, so the load below uses a maximum age of
            // 0.
            if (this.pendingItem != null) {
                showInfo = true;
            }
            this.trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstance.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstance.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.progressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        } else {
            showInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstance == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        if (!Audio266236_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266236_track_types, R.array.Audio266236_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved file up to DAY_IN_MILLIS (86,400,000 ms) old is accepted unless track
                // info is on screen or being fetched, in which case 0 is passed.
                loadPlaylistService(!this.showingTrackInfo && !showInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio266236/playlist_36";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio266236_track_files,
                        R.array.Audio266236_track_titles,
                        R.array.Audio266236_track_descriptions,
                        R.array.Audio266236_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstance == null) {
                // Chained assignment: both the expandable flag and the refresh action follow the
                // resource arrays.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266236_track_types, R.array.Audio266236_track_files);
            }
            if (Audio266236_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stored for onPause's rotation check.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView, and 3 is an indeterminate progress dialog shown while details are fetched.
     * onPrepareDialog fills 2 and starts the fetch for 3 each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio266236.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio266236.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3 so a
                        // fresh one is created next time; with no task running the dialog just
                        // closes.
                        if (Audio266236.this.trackInfoTask != null) {
                            Audio266236.this.trackInfoTask.cancel(true);
                            Audio266236.this.trackInfoTask = null;
                            Audio266236.this.pendingItem = null;
                            Audio266236.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, keeping share only when shareActionVisible is set and refresh
     * only when needRefreshAction is. A progress request made before the menu existed is honoured
     * here once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareActionVisible) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity is going away rather than being retained for a
     * configuration change, and cancels any running info fetch before dropping the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll row before re-expanding the playlist, and
     * repeat and shuffle items need a playlist and show no toast. Share prefers the service's
     * current title, adding the URL of remote items, then the playlist's current item, then the
     * app name. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String trackName = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String metadata = this.audioService.getCurrentTitle();
                    // The service's no_track placeholder is not shared, leaving the text empty for
                    // the fallbacks.
                    if (metadata != null && metadata.length() > 0 && !metadata.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, metadata);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackName = getListeningToText(this.playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor));
                }
                Intent send = new Intent("android.intent.action.SEND");
                send.setType("text/plain");
                send.putExtra("android.intent.extra.TEXT", trackName);
                startActivity(send);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                if (this.playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (this.playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and clears retainingInstance, which
     * onRetainCustomNonConfigurationInstance sets again later in the same teardown when the
     * activity is kept across a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Stop only when leaving the screen, not on rotation.
                if (this.displayRotation == rotation) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch for pendingItem.
     * Each info section is a heading, a divider line and a text view, all hidden when the value is
     * null or empty and shown otherwise; any view that is missing is skipped.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing to fill when the dialog is not meant to show info or its view was never
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out the new text.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio266236.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask unless their URL matches lastBadHtml, in which case
            // empty stream info is shown at once; asset files are read through AssetInfoTask and
            // anything else through RemoteInfoTask, both reporting to a callback that fills the
            // fields and swaps dialog 3 for dialog 2.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isDifferentFromLastBad(item.url)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackInfo2 info) {
                                Audio266236.this.showStreamTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String html, int errorCode) {
                                // Only error codes -3 and -1 record the reported value in
                                // lastBadHtml; later requests whose URL equals it skip the fetch.
                                if (errorCode == -3 || errorCode == -1) {
                                    Audio266236.this.lastBadHtml = html;
                                }
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showStreamTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                // Shared by the asset and remote tasks; a null result still opens dialog 2 with
                // the title and description, leaving artist, album and year empty.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        Audio266236.this.removeDialog(3);
                        Audio266236.this.pendingItem = null;
                        Audio266236.this.trackInfoTitle = item.title;
                        if (trackInfo != null) {
                            Audio266236.this.trackInfoArtist = trackInfo.artist;
                            Audio266236.this.trackInfoAlbum = trackInfo.album;
                            Audio266236.this.trackInfoYear = trackInfo.year;
                        } else {
                            Audio266236.this.trackInfoArtist = "";
                            Audio266236.this.trackInfoAlbum = "";
                            Audio266236.this.trackInfoYear = "";
                        }
                        Audio266236.this.trackInfoShoutcast = "";
                        Audio266236.this.trackInfoDescription = item.description;
                        Audio266236.this.trackInfoScrollY = 0;
                        Audio266236.this.showingTrackInfo = true;
                        Audio266236.this.trackInfoTask = null;
                        Audio266236.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "sounds"
                        // and file "bell.mp3" open "sounds/bell.mp3", while a null or empty folder
                        // opens "bell.mp3".
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            // If the asset cannot be opened, basic info is still shown; the dialog
                            // switch is posted because dialog 3 is still being prepared inside
                            // this call.
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio266236.this.removeDialog(3);
                                    Audio266236.this.pendingItem = null;
                                    Audio266236.this.trackInfoTask = null;
                                    Audio266236.this.trackInfoTitle = item.title;
                                    Audio266236.this.trackInfoArtist = "";
                                    Audio266236.this.trackInfoAlbum = "";
                                    Audio266236.this.trackInfoYear = "";
                                    Audio266236.this.trackInfoShoutcast = "";
                                    Audio266236.this.trackInfoDescription = item.description;
                                    Audio266236.this.trackInfoScrollY = 0;
                                    Audio266236.this.showingTrackInfo = true;
                                    Audio266236.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // No item to fetch: the posted runnable removes the progress dialog and reports that
            // track info is unavailable.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio266236.this.removeDialog(3);
                        Toast.makeText(Audio266236.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching the resolved repeat mode, with the OFF entry as the
     * default choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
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
     * Resumes the set-sound request once storage permission is answered: codes 1, 2 and 3 become
     * types 1, 2 and 4 when the first result is a grant. An empty result array, as for an
     * interrupted prompt, sets nothing. The pending request is cleared afterwards for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist refreshes the ad and acts on the manager's last status:
     * EXPANDED expands again from the resource arrays, SAVED reloads a saved file up to a day old,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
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
     * Called during teardown for a configuration change; the flag keeps onDestroy and
     * onUserLeaveHint from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state that onCreate reads back, so the keys must match on both
     * sides. The info dialog's scroll position is read and written only while it is showing;
     * otherwise TrackInfoScrollY is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, requests a bind to SoundboardService unless one is active or pending,
     * and registers the three local receivers if onStop has dropped them. The bind completes later
     * in audioConnection, so audioService may still be null when other callbacks run.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds from a connected service, unregisters the three receivers, drops cached
     * view references and hides refresh progress, so onStart can set everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio266236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshing();
    }

    /**
     * -1 is treated as no colour and leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int statusBarColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Stops playback when the user leaves the screen on their own, for example with the Home
     * button, unless the instance is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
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
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with this screen's repeat and shuffle modes, sync it with the service and redraw; LOADED
     * also saves it back, and EXPANDED hides the progress. NOT_LOADED falls back to expanding from
     * the resource arrays, and an ERROR whose status is ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean valid = false;
            if ("com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the playlist shown before the swap: the service gets the new
                // playlist directly only if it has none or holds the same playlist.
                if (Audio266236.this.audioService != null && (Audio266236.this.audioService.getPlaylist() == null || Audio266236.this.audioService.getPlaylist().isSamePlaylist(Audio266236.this.playlist))) {
                    valid = true;
                }
                // Read before the swap so the new playlist takes the stored or current modes
                // instead of its own.
                Playlist.RepeatMode repeatMode = Audio266236.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio266236.this.getShuffleMode();
                Playlist loaded = Audio266236_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio266236.this.playlist = loaded;
                    Audio266236.this.playlist.repeatMode = repeatMode;
                    Audio266236.this.playlist.shuffleMode = shuffleMode;
                    Audio266236.this.syncPlaylist(Audio266236.this.playlist);
                    Audio266236.this.refreshList();
                    Audio266236.this.savePlaylist();
                    if (valid) {
                        Audio266236.this.audioService.setPlaylist(Audio266236.this.playlist);
                        Audio266236.this.audioService.playerType = 1;
                    }
                    updatePlaylistInfo();
                    updatePlayerControls();
                    updateCacheStatus();
                }
                return;
            }
            if ("com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio266236.this.expandPlaylist();
                return;
            }
            if ("com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio266236.this.audioService != null && (Audio266236.this.audioService.getPlaylist() == null || Audio266236.this.audioService.getPlaylist().isSamePlaylist(Audio266236.this.playlist))) {
                    valid = true;
                }
                Playlist.RepeatMode repeatMode = Audio266236.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio266236.this.getShuffleMode();
                Playlist expanded = Audio266236_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio266236.this.playlist = expanded;
                    Audio266236.this.playlist.repeatMode = repeatMode;
                    Audio266236.this.playlist.shuffleMode = shuffleMode;
                    Audio266236.this.syncPlaylist(Audio266236.this.playlist);
                    Audio266236.this.refreshList();
                    if (valid) {
                        Audio266236.this.audioService.setPlaylist(Audio266236.this.playlist);
                        Audio266236.this.audioService.playerType = 1;
                    }
                    updateCacheStatus();
                }
                Audio266236.this.hideRefreshing();
                return;
            }
            if (!"com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evretec.ringtones.Audio266236.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio266236.this.hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes cache status on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist: state
     * changes redraw the rows, position changes move the seek bar and time label (or refresh the
     * controls when no bar is attached), and errors show their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio266236.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio266236.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio266236.this.seekBar != null) {
                    int ms = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    Audio266236.this.seekBar.setProgress(ms);
                    Audio266236.this.setCurrentTimeText(formatTime(ms));
                    return;
                }
                updatePlayerControls();
                return;
            }
            if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
                return;
            }
            if (!"com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio266236.this.showStatusText(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the cache settings and the
     * player's state off the UI thread, reading the activity's fields directly, and reports
     * whether anything changed. Its loops stop at the next row once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266236 activity;

        CacheSyncTask(Audio266236 activity) {
            this.activity = activity;
        }

        /**
         * Rules per cached row: a pinned entry is unpinned unless caching is on and its file
         * exists, and an unpinned DOWNLOADED entry is pinned when caching is on and the file
         * exists, or reset to NONE otherwise. With a connected service, queued entries start
         * downloading when auto-download is on, PLAYING or STREAMING entries other than the
         * service's current track become STOPPED, and the current track is marked STREAMING,
         * PLAYING or PAUSED from the player. Without a service only the pin rules apply.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean dirty = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // comparison item.
                    AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrentTrack = track.matches(audioItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        activity.cacheService.downloadFile(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped player leaves the current track's status as it is
                                    // and does not mark the result dirty.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // Only a change counts as dirty here: a pinned entry whose
                                    // file still exists with caching on is skipped, as is any
                                    // unpinned entry that is not DOWNLOADED.
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean dirty = (Boolean) o;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
