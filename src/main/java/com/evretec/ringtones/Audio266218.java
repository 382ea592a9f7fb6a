/*
 * An Android screen that lists sound tracks from resource arrays, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * download it or view its details. onCreate builds the playlist at once, or asks
 * Audio266218_PlaylistManager to load or expand it; the manager's broadcasts then arrive at
 * PlaylistManagerReceiver, which swaps in the new list and syncs it with the service. onStart
 * binds the player service and registers the local receivers, and onStop saves, unbinds and
 * unregisters them again, so every service call checks audioService for null. Setting a sound runs
 * in order: a WRITE_SETTINGS check, then the storage permission, then a request to
 * SetRingtoneService, with the pending type and row kept in fields between the steps. Track
 * details use two managed dialogs: showing the progress dialog starts the fetch, and its callbacks
 * fill the trackInfo fields before the info dialog is shown.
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

/**
 * Besides being the screen, the activity is the row click and row context-menu listener for
 * PlaylistAdapter; refreshList passes it as those listeners when it creates the adapter.
 */
public class Audio266218 extends AndromoActivity
                implements View.OnClickListener,
                        PlaylistAdapter.ItemClickListener,
                        PlaylistAdapter.ContextMenuListener {

    /**
     * The receiver fields are null while unregistered: onStart creates and registers each one only
     * when it is null, and onStop unregisters it and nulls it, so a second onStart never registers
     * a duplicate.
     */
    private PlaylistManagerReceiver               playlistReceiver;
    private AudioServiceReceiver                  audioReceiver;
    private SetRingtoneReceiver                   setRingtoneReceiver;
    private LocalBroadcastManager                 localBroadcastManager;
    /**
     * Holds the refresh menu item only while refreshNeeded is true; when it is null,
     * showRefreshAction records the wish in progressWhenReady so onCreateOptionsMenu can show the
     * progress once the item exists.
     */
    private MenuItem                              refreshItem;
    /**
     * Nulled in onStop; progressUpdater and the POSITION_CHANGED branch of AudioServiceReceiver
     * skip their updates while it is null.
     */
    private SeekBar                               seekBar;
    /**
     * Looked up lazily by setTrackTitle and dropped in onStop and playTrack, so the next title
     * update finds the view again.
     */
    private TextView                              trackTitleView;
    private TextView                              currentTimeView;

    protected RecyclerView                        recycler;
    protected LinearLayoutManager                 layoutManager;

    /**
     * Set when playerConnection connects and cleared in onDestroy; most handlers check it for null
     * because a click can arrive before the bind completes.
     */
    private AudioService                          audioService;
    private AudioCacheService                     cacheService;
    /**
     * Cancelled and cleared in onStop so a background cache pass never outlives the visible
     * screen.
     */
    private CacheSyncTask                         cacheTask;
    /**
     * The list the screen shows. It is replaced when the playlist manager reports a load or
     * expansion, and by the service's own list object when onServiceConnected finds they are the
     * same list.
     */
    private Playlist                              playlist;
    private PlaylistLoader                        playlistLoader;

    /**
     * Last text given to setTrackTitle; it is saved in the instance bundle and re-applied in
     * onCreate so an error message survives rotation.
     */
    private String                                statusText;
    private Toast                                 toast = null;
    /**
     * bound is set by onServiceConnected and binding just before bindService; onStart binds only
     * when both are false, and onStop resets both after unbinding.
     */
    private boolean                               bound = false;
    private boolean                               binding = false;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel listeners
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean                                       showingTrackInfo;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which
     * selections onContextItemSelected acts on; shareInToolbar decides whether the share options
     * item is pinned to the toolbar or removed.
     */
    private boolean                               ringtoneEnabled = true;
    private boolean                               notificationEnabled = true;
    private boolean                               alarmEnabled = true;
    private boolean                               shareEnabled = false;
    private boolean                               shareInToolbar = false;
    private boolean                               cacheBound;
    /**
     * Set when the refresh progress was requested before the menu item existed;
     * onCreateOptionsMenu expands the item then, and it is saved across recreation.
     */
    private boolean                               progressWhenReady;
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onStop saves the list and whether onRestart reloads it.
     */
    private boolean                               playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu; it is saved across recreation.
     */
    private boolean                               refreshNeeded;
    /**
     * Set by onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, so onDestroy and onUserLeaveHint leave playback running; onPause
     * resets it, and onPause runs before the retain call.
     */
    private boolean                               configChanging;
    /**
     * Flipped on each blinkTimer tick to alternate the current time view between shown and hidden.
     */
    private boolean                               timeVisible = false;
    /**
     * When set, track 0 is started once both a playlist and the service are available;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean                               autoPlayPending;

    /**
     * Filled once per instance from ThemeHelper.getThemeColor in onCreate and later passed to
     * ThemeHelper.getAppName; -1 marks that it has not been read yet.
     */
    int                                           appLabelResId = -1;
    /**
     * Display rotation captured in onCreate; onPause compares against it so leaving the screen
     * stops playback but a rotation does not.
     */
    private int                                   initialRotation = -1;
    /**
     * Track index from the launching intent, -1 for none; it is consumed once by
     * onServiceConnected or refreshList, whichever finds the list and service ready, and reset to
     * -1 there.
     */
    private int                                   autoPlayTrack = -1;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) and row kept while the user answers
     * the WRITE_SETTINGS or storage permission prompt; -1 in both means nothing is pending.
     */
    private int                                   pendingRequestCode = -1;
    private int                                   pendingPosition = -1;
    private int                                   defaultFlagsA = -536870913;
    private int                                   defaultFlagsB = -536870913;
    /**
     * Background colour reported by onToolbarSwatchReady; the -1 value is ignored there, so the
     * field keeps its previous colour.
     */
    private int                                   toolbarColor;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType                            streamType = PlayerType.STREAM;

    /**
     * Item whose details are being fetched, non-null only between choosing "track info" and the
     * fetch finishing. It is saved across recreation, and onCreate counts a non-null value as a
     * dialog in progress when choosing the playlist load age.
     */
    AudioItem                                     trackInfoItem;
    private View                                  trackInfoView;
    /**
     * Scroll offset of the info dialog, saved from the live view in onSaveInstanceState and
     * restored by onPrepareDialog after layout.
     */
    int                                           trackInfoScrollY;
    /**
     * These strings hold what the info dialog shows; the fetch callbacks fill them before
     * showDialog(TRACK_INFO_DIALOG), onPrepareDialog hides each section whose string is null or
     * empty, and all are saved across recreation.
     */
    String                                        trackInfoTitle;
    String                                        trackInfoAlbum;
    String                                        trackInfoArtist;
    String                                        trackInfoYear;
    String                                        trackInfoShoutcast;
    String                                        trackInfoDescription;
    /**
     * The running details task; cancelling the progress dialog or destroying the activity cancels
     * it, and the callbacks clear it when they finish.
     */
    TrackInfoTask                                 trackInfoTask;
    /**
     * Written from the StreamInfoTask error callback and read on the UI thread; volatile makes
     * that write visible whichever thread runs the callback. isNewError compares stream URLs
     * against it.
     */
    volatile String                               lastBadHtml;

/**
 * One checker shared by all instances; isParentReachable asks it whether the "material" parent can
 * be reached.
 */
private static AndromoActivity.ParentChecker parentChecker =
                 new AndromoActivity.ParentChecker();

/**
 * Created with the activity on the main thread, so the Runnables posted to it run dialog and view
 * work on that thread.
 */
private final Handler        handler       = new Handler();

// Toggles the visibility of the current time view.
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
        if (currentTimeView != null) {
            if (timeVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The view is set from the old flag and the flag then flipped, so successive ticks
            // alternate: true shows the time and the next tick, with false, hides it.
            timeVisible = !timeVisible;
        }
    }
});

// Updates the seek bar and the current time once a second while playing.
private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the bar is still set to it and the
                // clock shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(getPrettyDuration(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The updater reschedules itself only while playing, so the once-a-second loop
                // ends by itself when playback pauses or stops and must be posted again to
                // restart.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio266218.this.progressUpdater, 1000L);
                }
            }
        }
    }
};

/**
 * Reacts to local broadcasts from the audio service, but only while the service holds this
 * screen's playlist, so playback of another list never moves this screen's bar or title.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!isPlayingThisPlaylist()) {
            return;
        }
        if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.evretec.ringtones.extra.STATE");
            intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                // A state change simply redraws every row so the play, pause and stop indicators
                // follow the service.
                adapter.notifyDataSetChanged();
            }
        } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                // The seek position goes straight to the bar and, formatted by getPrettyDuration,
                // to the clock, so it must be in the same unit as getCurrentPosition.
                int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTime(getPrettyDuration(seekPosition));
            }
        } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
            // The error text replaces the track title and, through setTrackTitle, becomes
            // statusText, so it is restored after rotation.
            String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
            if (message != null) {
                setTrackTitle(message);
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
        if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}

/**
 * Receives the results of the LOAD, EXPAND and SAVE requests sent by startPlaylistLoad,
 * loadExpandedPlaylist and savePlaylist; the new list itself is read from the manager's static
 * getCurrentPlaylist, not from the intent.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            Playlist list;
            // isSynced is computed before playlist is replaced, comparing the service's list with
            // the list shown so far; it is also true when the service has no list. It stays false
            // without a service, so the later audioService calls only run with a bound service.
            boolean isSynced = false;
            if (audioService != null) {
                list = audioService.getPlaylist();
                isSynced = list == null || list.isSameAs(playlist);
            }
            // Both modes are read before the field is replaced, because getRepeatMode and
            // getShuffleMode fall back to the current playlist's modes, and they are then copied
            // onto the new list.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            list = Audio266218_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                playlist = list;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Syncing first carries the service's current index and playback state into the
                // new list before the rows are redrawn and the list is saved.
                syncWithService(playlist);
                refreshList();
                // A freshly loaded list is written back at once; the expanded branch below does
                // not save here because the EXPAND request already asks the manager to save after
                // expanding.
                savePlaylist();
                if (isSynced) {
                    // The same playlist is playing, so keep playing it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                }
            }
        } else if ("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When the saved file could not be loaded, the list is rebuilt from the resource
            // arrays instead.
            loadExpandedPlaylist();
        } else if ("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            Playlist list;
            boolean isSynced = false;
            if (audioService != null) {
                list = audioService.getPlaylist();
                isSynced = list == null || list.isSameAs(playlist);
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            list = Audio266218_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                playlist = list;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncWithService(playlist);
                refreshList();
                if (isSynced) {
                    // The same playlist is playing, so keep playing it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                }
            }
            // The expansion has finished, so the refresh spinner is collapsed and any pending
            // request to show it is dropped.
            hideRefreshAction();
        } else if ("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.ERROR".equals(action)) {
            String state = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
            if (state != null) {
                // valueOf throws IllegalArgumentException if the status text names no
                // PlaylistStatus constant; only ERROR_EXPANDING has an effect, hiding the refresh
                // spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(state);
                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

/**
 * Background pass that brings the cache records for each playlist URL in line with the files on
 * disk and the player's state, returning a Boolean telling whether anything changed. activity must
 * be set before execute, since doInBackground reads every field through it.
 */
final class CacheSyncTask extends AsyncTask {
    Audio266218 activity;
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        // With no playlist or no bound cache service nothing is checked and false is returned, so
        // no redraw follows.
        if (activity.playlist != null && activity.cacheService != null) {
            boolean keepCached = CacheSettings.isCacheEnabled();
            boolean autoCache = CacheSettings.isAutoDownloadEnabled();
            AudioItem audioItem;
            String url;
            if (activity.audioService != null) {
                boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, the empty item stands in as current, and
                // the isSamePlaylist check further down then skips the player-state update for
                // every row.
                AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                // isCancelled is checked on each step, so the cancel issued in onStop ends the
                // loop between items.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    url = audioItem.url;
                    boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                    CacheItem cacheItem;
                    if (activity.cacheService.hasItem(url)) {
                        cacheItem = activity.cacheService.getCacheItem(url);
                        // A pinned record stays pinned only while caching is enabled and its named
                        // file still exists; otherwise it is unpinned and the rows are redrawn.
                        if (cacheItem.pinned) {
                            boolean valid = keepCached && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (!valid) {
                                activity.cacheService.setItemPinned(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean valid = keepCached && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (valid) {
                                activity.cacheService.setItemPinned(url, true);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, a queued remote file that is not a live stream
                        // starts downloading. A record still marked PLAYING or STREAMING that is
                        // not the service's current track is set to STOPPED.
                        if (autoCache && state == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                activity.cacheService.downloadFile(audioItem.url);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)) {
                            if (!isSamePlaylist || !isCurrentTrack) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    if (!isSamePlaylist || !isCurrentTrack) {
                        continue;
                    }
                    // For the service's current track the record mirrors the player: STREAMING or
                    // PLAYING while playing, depending on isStreaming, and PAUSED while paused;
                    // any other player state leaves the record as it is.
                    CacheItem.CacheState newState;
                    if (activity.audioService.isPlaying()) {
                        newState = activity.audioService.isStreaming()
                                ? CacheItem.CacheState.STREAMING
                                : CacheItem.CacheState.PLAYING;
                    } else if (activity.audioService.isPaused()) {
                        newState = CacheItem.CacheState.PAUSED;
                    } else {
                        continue;
                    }
                    activity.cacheService.setItemStatus(url, newState);
                    changed = true;
                }
            } else {
                // Without an audio service only the pin and file checks run, because there is no
                // player state to copy.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    url = audioItem.url;
                    CacheItem cacheItem;
                    if (activity.cacheService.hasItem(url)) {
                        cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.pinned) {
                            boolean valid = keepCached && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            // A pinned record whose file is valid needs no change, so the loop
                            // moves on without marking the list changed.
                            if (valid) {
                                continue;
                            }
                            activity.cacheService.setItemPinned(url, false);
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean valid = keepCached && activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (valid) {
                                activity.cacheService.setItemPinned(url, true);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The result is the Boolean from doInBackground; it is unboxed in the condition below.
        Boolean changed = (Boolean) result;
        if (isCancelled()) {
            return;
        }
        // Only a pass that altered some record triggers the full redraw.
        if (changed && activity.recycler != null) {
            RecyclerView.Adapter adapter = activity.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}

@Override
public void onItemClick(int position) {
    // Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
    // ignored.
    if (position < 0) {
        return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
}

/**
 * Each entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
 * its item id for the row, which onContextItemSelected decodes. The ringtone entry appears only on
 * a device with telephony.
 */
@Override
public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
}

@Override
public boolean onContextItemSelected(MenuItem item) {
    Intent sendIntent;
    Intent actionIntent;
    Intent downloadIntent;
    // The item id is the playlist position given to menu.add in onCreateItemContextMenu. -1 and
    // unknown groups go to the superclass.
    int position = item.getItemId();
    if (position != -1) {
        boolean notify = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 share one path: with WRITE_SETTINGS already allowed, the storage
            // permission step runs at once; otherwise the user is asked first and type and row
            // wait in the pending fields. The group number is also the code that
            // setRingtoneWithPermission and onRequestPermissionsResult map back to a sound type.
            case 1:
                // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:
                // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            case 4:
                // share
                if (shareEnabled) {
                    sendIntent = null;
                    String msg = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            msg = describeTrack(audioItem);
                            // An empty description falls back to the listening_to text with the
                            // app name.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeHelper.getAppName(this, appLabelResId));
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Only the item is recorded here; showing PROGRESS_DIALOG runs
                        // onPrepareDialog, which starts the fetch for trackInfoItem.
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Builds a PLAY intent for this row and wraps it in a PendingIntent that
                        // the cache download fires when it completes, so playback starts after the
                        // file is stored. It also carries a second PendingIntent that reloads the
                        // saved playlist; each PendingIntent gets its own code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        actionIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
                                this, AudioService.class);
                        actionIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                        actionIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (list != null) {
                            actionIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", list.id);
                        }
                        actionIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266218_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }
                        Intent requestIntent = Audio266218_PlaylistManager.createLoadIntent(this,
                                "Audio266218_playlist.json");
                        actionIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), requestIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts AudioCacheService with the same URL and autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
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
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Plain download without autoplay, through the bound cache service or,
                        // failing that, a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        } else {
                            downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                // play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds, so tapping another row never stops what is playing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        actionIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(actionIntent);
                    }
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        actionIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(actionIntent);
                    }
                }
                break;
            case 18:
                // Resets the player when the row is the service's current track and clears the
                // recorded cache size for the row's URL. The current-track branch always redraws,
                // the other branch only when a cache service is bound.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(position), 0);
                        }
                        notify = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(position), 0);
                            notify = true;
                        }
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes the cached file through the bound cache service, or by a
                            // DELETE intent to AudioCacheService when not bound.
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            default:
                // Any group not listed goes to the superclass, as does an item id of -1.
                return super.onContextItemSelected(item);
        }
    } else {
        return super.onContextItemSelected(item);
    }
    // Every handled group reports the selection consumed, even when its feature flag was off or
    // nothing could be done.
    return true;
}

private static String getEventName() {
    // Returns "soundboard_event", the lower-cased activity type plus the suffix.
    return "Soundboard".toLowerCase() + "_event";
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isParentReachable() {
    // Delegates to the shared checker with the fixed "material" key.
    return parentChecker.isReachable(this, "material");
}

@Override
protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio266218_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Soundboard";
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

/**
 * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
 */
@Override
public void onClick(View view) {
    if (view == null) {
        return;
    }
    int id = view.getId();
    Intent intent;
    if (id == R.id.play) {
        // Play hands the shown list to the service and starts at that list's current index, or
        // index 0 when there is no list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        }
    } else if (id == R.id.pause) {
        if (audioService != null) {
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    } else if (id == R.id.stop) {
        if (audioService != null) {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    } else if (id == R.id.prev) {
        // While the service holds this list, previous and next go to the service; otherwise only
        // the list's own current index moves and the rows are redrawn, so the selection changes
        // without playing anything.
        if (isPlayingThisPlaylist()) {
            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        } else {
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        } else {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode current = getShuffleMode();
        // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a short confirmation toast.
        if (current == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
    } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode current = getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step confirmed by a
        // toast.
        switch (current) {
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

@Override
public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // 50 is the code requestWriteSettingsThenSet uses for the system WRITE_SETTINGS screen. The
    // result code is not consulted: the grant is re-checked with canWriteSettings, and when
    // allowed the kept type and row continue into the storage permission step; otherwise the
    // pending values are dropped.
    if (requestCode == 50) {
        if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingPosition != -1) {
                setRingtoneWithPermission(pendingRequestCode, pendingPosition);
            }
        } else {
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, intent);
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

/**
 * Builds the list view, restores saved state, then gets a playlist either synchronously from the
 * resource arrays or through the playlist manager, and records the display rotation for onPause.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    boolean showDialog = false;

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio266218_activity_title);

    recycler = findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // The theme colour is read once per instance.
    if (appLabelResId == -1) {
        appLabelResId = ThemeHelper.getThemeColor(this);
    }

    if (savedInstanceState != null) {
        Bundle bundle = savedInstanceState;
        showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
        // showDialog is true when the info dialog was showing or a fetch was in progress; here it
        // only decides the age passed to the playlist load.
        showDialog = showingTrackInfo;

        lastBadHtml = bundle.getString(LAST_BAD_HTML_KEY);

        trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
        showDialog = showDialog || trackInfoItem != null;

        trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_KEY);
        trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_KEY);
        trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_KEY);
        trackInfoYear = bundle.getString(TRACK_INFO_YEAR_KEY);
        trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_KEY);
        trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_KEY);
        trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLLY_KEY, 0);

        statusText = bundle.getString(STATUS_TEXT_BUNDLE_KEY);
        // A restored status or error text is put straight back into the title view.
        if (statusText != null) {
            setTrackTitle(statusText);
        }

        progressWhenReady = bundle.getBoolean(PROGRESS_WHEN_READY_KEY);
        refreshNeeded = bundle.getBoolean(REFRESH_IS_NEEDED_KEY);
        playlistExpandable = bundle.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    }

    Intent intent = getIntent();
    // The autoplay index is read only on a fresh start, so recreating the screen after rotation
    // does not start the track again.
    if (intent != null && savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
        intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
    }
    autoPlayPending = false;

    // When no load is already running, an expandable list is loaded from the saved file by the
    // manager and arrives later by broadcast, while a fixed list is built here from the four
    // resource arrays and shown at once.
    if (!Audio266218_PlaylistManager.isLoading(this)) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio266218_track_types, R.array.Audio266218_track_files);
        if (playlistExpandable) {
            refreshNeeded = true;
            // Passes DAY_IN_MILLIS normally, and 0 when the info dialog or its fetch is being
            // restored.
            long maxAge = !showingTrackInfo && !showDialog ? DateUtils.DAY_IN_MILLIS : 0L;
            startPlaylistLoad(maxAge);
        } else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Audio266218/playlist_18";
            Playlist.PlaylistExpander expander = builder
                    .addTracks(this,
                            R.array.Audio266218_track_files,
                            R.array.Audio266218_track_titles,
                            R.array.Audio266218_track_descriptions,
                            R.array.Audio266218_track_types);
            expander.source = Playlist.PlaylistSource.MANUAL;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            // The id is the class name, the same id loadExpandedPlaylist gives its lists.
            expander.id = this.getClass().getName();
            playlist = expander.build();
            refreshList();
        }
    } else {
        // A load is already in progress, so the same list will be loaded.
        if (savedInstanceState == null) {
            // Only a fresh start re-derives these flags; a recreated instance keeps the values
            // read from the bundle above.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266218_track_types, R.array.Audio266218_track_files);
            refreshNeeded = playlistExpandable;
        }
        // An expansion already running keeps its spinner visible on the new instance.
        if (Audio266218_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
        }
    }
    // Lets the volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
        // Stored for onPause, which stops playback only when the rotation is unchanged.
        initialRotation = display.getRotation();
    }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    // When shareInToolbar is set the share item is pinned to the toolbar with its icon; otherwise
    // it is removed.
    if (shareInToolbar) {
        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when refreshNeeded, and a spinner requested before the menu
    // existed is shown now that the item can be expanded.
    if (refreshNeeded) {
        refreshItem = menu.findItem(R.id.refresh);
        if (progressWhenReady) {
            showRefreshAction();
        }
    } else {
        refreshItem = null;
        menu.removeItem(R.id.refresh);
    }
    // Finishes through the three-argument overload of the superclass.
    return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
 * Checks the repeat submenu entry that matches the current mode; OFF is the default, so any mode
 * other than ONE_TRACK or ALL_TRACKS shows as off.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (mode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }
    }
    return super.onPrepareOptionsMenu(menu);
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

/**
 * Managed dialogs: each id is created once and then reused, with onPrepareDialog running before
 * every show until removeDialog discards it. The info dialog's view is kept in trackInfoView so
 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
 */
@Override
protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    switch (id) {
        case TRACK_INFO_DIALOG: {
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
                    })
                    .create();
            break;
        }
        case PROGRESS_DIALOG: {
            dialog = new ProgressDialog(this);
            ProgressDialog progressDialog = (ProgressDialog) dialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch, forgets the item and
            // removes the dialog, so the next request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(PROGRESS_DIALOG);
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

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
        case TRACK_INFO_DIALOG: {
            // The info dialog is filled only while showingTrackInfo is set and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }
            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title = trackInfoTitle;
                boolean haveTitle = title != null && title.length() > 0;
                // A null or empty title shows the track_has_no_title text instead.
                if (!haveTitle) {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            boolean haveArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
            // Each of the artist, album, year, stream and description sections is shown with its
            // heading and divider when its field has text and hidden with GONE otherwise, so empty
            // sections take no space.
            if (haveArtist) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            boolean haveAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (haveAlbum) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            boolean haveYear = trackInfoYear != null && trackInfoYear.length() > 0;
            if (haveYear) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            boolean haveShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (haveShoutcast) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            boolean haveDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (haveDescription) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted to run after the dialog's layout pass, because
                        // scrolling before layout would have no content height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
            }
            break;
        }
        // Showing the progress dialog is what starts a fetch: live streams go to StreamInfoTask,
        // assets to AssetInfoTask and other items to RemoteInfoTask.
        case PROGRESS_DIALOG: {
            final AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                if (infoItem.source.isLive()) {
                    String url = infoItem.url;
                    // When isNewError is false, because the URL is null or equal to lastBadHtml,
                    // the stream query is skipped and the dialog shows the title and description
                    // only.
                    if (!isNewError(url)) {
                        showTrackInfo(infoItem, TrackInfo2.empty());
                    } else {
                        trackInfoItem = infoItem;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 info) {
                                showTrackInfo(infoItem, info);
                            }

                            @Override
                            public void onError(String html, int errorKind) {
                                // Only the two error kinds tested here record the returned html in
                                // lastBadHtml.
                                if (errorKind == -3 || errorKind == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.url});
                    }
                } else {
                    trackInfoItem = infoItem;
                    // Shared by the asset and remote tasks: it removes the progress dialog, fills
                    // the fields, using empty artist, album and year when the info is null, and
                    // shows the info dialog.
                    TrackInfoCallback infoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo ti) {
                            removeDialog(PROGRESS_DIALOG);
                            trackInfoItem = null;
                            trackInfoTitle = infoItem.title;
                            if (ti != null) {
                                trackInfoArtist = ti.artist;
                                trackInfoAlbum = ti.album;
                                trackInfoYear = ti.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = infoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        trackInfoTask = task;
                        try {
                            String path = infoItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path, e.g.
                            // folder "sounds" and url "bell.mp3" open "sounds/bell.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        trackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = infoItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(infoCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.url});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // a toast shown, posted so it runs after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                            Toast.makeText(Audio266218.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }
}

/**
 * True only for a non-null URL that differs from lastBadHtml.
 */
private boolean isNewError(String url) {
    return url != null && !url.equals(lastBadHtml);
}

/**
 * Clears the task and item at once, then builds the dialog text on the handler's thread. The
 * description becomes the item title, a blank line and the song title, e.g. "Radio One", blank
 * line, "Some Song"; the stream section lists status, current and unique listeners, peak, maximum
 * and bitrate on separate lines.
 */
private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
        handler.post(new
        Runnable() {
            @Override
            public void run() {
                removeDialog(PROGRESS_DIALOG);
                String description = "";
                String shoutcast = "";
                // Null info or the shared empty instance, compared by reference, gives just the
                // item title and no stream section.
                if (info != null && info != TrackInfo2.empty()) {
                    String eol = System.getProperty("line.separator");
                    String songTitle = info.getSongTitle();
                    if (songTitle.length() > 0) {
                        description = item.title + eol + eol + songTitle;
                    } else {
                        description = item.title;
                    }
                    shoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    shoutcast += eol + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    shoutcast += eol + getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                    shoutcast += eol + getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                    shoutcast += eol + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    description = item.title;
                    shoutcast = "";
                }
                trackInfoTitle = description;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isNewError(item.url);
            }
        });
    }
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Items not handled here leave processed false and go to the superclass.
    boolean processed = false;
    AudioItem audioItem;
    switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.refresh:
            processed = true;
            // The scroll position is saved before the list is rebuilt, and refreshList restores it
            // when the expanded list arrives.
            saveScrollPosition();
            loadExpandedPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_single:
            // Menu choices set repeat and shuffle without a toast, and only when a playlist
            // exists.
            if (playlist != null) {
                processed = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                processed = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                processed = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.shuffle_mode_on:
            if (playlist != null) {
                processed = true;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
        case R.id.shuffle_mode_off:
            if (playlist != null) {
                processed = true;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
        case R.id.share: {
            String msg = "";
            // Prefers the service's current track: a title equal to the no_track text counts as no
            // title, and a web-link item appends its URL. Otherwise the list's current row is
            // described, and an empty result falls back to the app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getCurrentTitle();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebLink()) {
                    if (msg.length() > 0) msg += " ";
                    String uri = audioItem.url;
                    msg += uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = describeTrack(playlist.getCurrentItem());
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, ThemeHelper.getAppName(this, appLabelResId));
            }
            processed = true;
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            break;
        }
        case R.id.stop:
            // Stop is sent to the service when bound and reported handled either way.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
            break;
    }
    return processed || super.onOptionsItemSelected(item);
}

/**
 * Keys for the instance bundle; onSaveInstanceState and onCreate must use the same strings.
 */
private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
private static final String PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
private static final String REFRESH_IS_NEEDED_KEY = "NeedRefreshAction";
private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";

/**
 * Everything needed to rebuild the info dialog and the menu state is written here and read back in
 * onCreate.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    Bundle bundle = outState;
    if (trackInfoItem != null) {
        outState.putParcelable(TRACK_INFO_ITEM_KEY, trackInfoItem);
    }
    bundle.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    bundle.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog shows; otherwise it
    // is not written and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
        }
    }
    bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    bundle.putBoolean(PROGRESS_WHEN_READY_KEY, progressWhenReady);
    bundle.putBoolean(REFRESH_IS_NEEDED_KEY, refreshNeeded);
    bundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
    bundle.putString(STATUS_TEXT_BUNDLE_KEY, statusText);

}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onPause() {
    super.onPause();

    // Leaving the screen stops playback, but only when the display rotation still equals the one
    // seen in onCreate, so a rotation keeps the sound playing across recreation.
    if (audioService != null) {
        if (audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
    }
    // Saves the list scroll position for restoreScrollPosition and clears configChanging before a
    // possible retain call sets it again.
    saveScrollPosition();
    configChanging = false;
}

@Override
public void onResume() {
    super.onResume();
}

@Override
public void onDestroy() {
    // Playback stops on a real finish; a configuration change, flagged by configChanging, leaves
    // it running for the new instance.
    if (audioService != null) {
        if (!configChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }
    }
    // A running details fetch is cancelled so its callback cannot show a dialog on a destroyed
    // activity.
    if (trackInfoTask != null) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    // The framework calls this only when the activity is being recreated, so the flag tells
    // onDestroy not to stop playback.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    // Binds the soundboard service with player type 1; bind completion arrives in
    // playerConnection, and the flags stop a second bind while one is pending or held.
    if (!bound && !binding) {
        binding = true;
        Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
                this, SoundboardService.class);
        intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
        bindService(intent, playerConnection,
                Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
        // All receivers use LocalBroadcastManager, so they only get broadcasts sent inside this
        // app process.
        IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
        filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
        filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
        filter.addAction("com.evretec.ringtones.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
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
    if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
}

@Override
public void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving it.
    if (playlistExpandable && !Audio266218_PlaylistManager.isSaving(this)) {
        savePlaylist();
    }
    if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
    }
    // Unbinding here pairs with the bind in onStart; the flags are reset so the next onStart binds
    // again.
    if (bound) {
        unbindService(playerConnection);
        bound = false;
        binding = false;
    }
    if (audioReceiver != null) {
        localBroadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }
    if (setRingtoneReceiver != null) {
        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }
    if (playlistReceiver != null) {
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }
    // Views are dropped so the lazy lookups find fresh ones later.
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh spinner and clears any pending request to show it.
    hideRefreshAction();
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

@Override
protected void onUserLeaveHint() {
    // Stops playback when the user leaves, such as by pressing Home, except during a configuration
    // change.
    if (audioService != null) {
        if (!configChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }
    }
}

@Override
protected void onRestart() {
    super.onRestart();

    // On return, an expanded list is re-expanded and a saved one reloaded with a one-day age;
    // other manager states are left alone.
    if (playlistExpandable) {
        AdManager.refresh();
        PlaylistStatus status = Audio266218_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            loadExpandedPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }
}

@Override
protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
        toolbarColor = backgroundColor;
    }
}

/**
 * The intent carries only the file name; the list itself goes through the manager's static current
 * playlist, so it must be set before the service starts.
 */
private void savePlaylist() {
    Intent intent = new Intent("com.evretec.ringtones.Audio266218.PlaylistManager.action.SAVE",
            null, this, Audio266218_PlaylistManager.class);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266218_playlist.json");
    Audio266218_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
}

private void setTrackTitle(String msg) {
    statusText = msg;
    // The view is looked up once and cached until onStop or playTrack clears it.
    if (trackTitleView == null) {
        trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
        trackTitleView.setText(msg);
    }
}

private void setCurrentTime(String time) {
    if (currentTimeView == null) {
        currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(time);
    }
}

/**
 * Below API 23 writing system settings needs no runtime grant, so the answer is true.
 */
private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        result = Settings.System.canWrite(this);
    }
    return result;
}

/**
 * Keeps type and row pending, then asks for confirmation; OK opens the system WRITE_SETTINGS
 * screen for this package with code 50, which onActivityResult handles, while cancel, the negative
 * button or back clears the pending values.
 */
private void requestWriteSettingsThenSet(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.evretec.ringtones"));
                    startActivityForResult(intent, 50);
                    break;
                }
                default: {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }
    },
    new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    });
}

/**
 * The sound type code 1, 2 or 3 doubles as the permission request code, so
 * onRequestPermissionsResult can tell which sound to set. With storage permission already granted
 * the sound is set at once and the pending values cleared.
 */
private void setRingtoneWithPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
        // When the platform says to explain, a confirm dialog comes first and OK requests the
        // permission with the pending code; declining clears the pending values.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // explain why the permission is needed before requesting it
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Audio266218.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

        }
    } else {
        switch (requestCode) {
            case 1:
                setAsSound(position, SOUND_TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, SOUND_TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }
}

/**
 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
 * without it.
 */
private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

/**
 * Sets the pending sound for codes 1 to 3 when the first result is a grant; an empty result array
 * counts as denial. The pending values are cleared in every case.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String permissions[],
                                       int[] grantResults) {
    switch (requestCode) {
        case 1: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, SOUND_TYPE_RINGTONE);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, SOUND_TYPE_NOTIFICATION);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, SOUND_TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingPosition = -1;
}

/**
 * One listener serves both buttons and tells them apart by the which argument.
 */
private void showConfirmDialog(String message,
                               DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
}

/**
 * Checks in order that external storage is mounted, a playlist exists and the row is valid; live
 * streams and ringtones on a device without telephony are refused with a toast. Otherwise the
 * item, the playlist folder and the type go to SetRingtoneService.
 */
private void setAsSound(int position, int soundType) {
    if (isExternalStorageMounted()) {
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    String type = soundTypeName(soundType);
                    String message = getString(R.string.unable_to_set_live_stream, type);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (hasTelephony() || soundType != SOUND_TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else {
        String type = soundTypeName(soundType);
        String message = getString(R.string.unable_to_set_no_external_storage, type);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}

/**
 * Maps the three RingtoneManager types to their display names and throws IllegalArgumentException
 * for any other value.
 */
private String soundTypeName(int soundType) {
    int resId;
    switch (soundType) {
        case SOUND_TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case SOUND_TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case SOUND_TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    }
    return getString(resId);
}

private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

/**
 * True whenever the service's list isSameAs the shown one, whether it is playing, paused or
 * stopped.
 */
private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
}

/**
 * On connect the cache service switches to the shared "audio_cache.dat" record file and merges in
 * the activity's own cache file.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheBound = true;
        cacheService.selectFile("audio_cache.dat");
        cacheService.mergeAndDelete("Audio266218_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        cacheBound = false;
        playlistLoader = null;
    }
};

/**
 * On connect: a service with no list, or an empty one, gets the shown list; a service already
 * holding the same list has its list object adopted so the rows show its current track; a
 * different non-empty list is left alone. Then a pending autoplay request is served once.
 */
private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        bound = true;
        if (playlist != null && audioService != null) {
            Playlist playerList = audioService.getPlaylist();
            if (playerList == null || playerList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            } else {
                if (playlist.isSameAs(playerList)) {
                    playlist = playerList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recycler.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.setPlaylist(playerList);
                    }
                }
            }
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        bound = false;
    }
};

/**
 * Asks the manager to load the saved list file; maxAge is handed on as given, and the result
 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
 */
private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.evretec.ringtones.Audio266218.PlaylistManager.action.LOAD", null,
            this, Audio266218_PlaylistManager.class);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
            "Audio266218_playlist.json");
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
}

/**
 * Moves the list's current index, then, when the adapter has an item at that row and the service
 * is bound, hands the list to the service and starts PLAY at that index. If the connection was
 * lost it binds again with the same intent.
 */
private void playTrack(int position) {
    if (playlist != null) {
        playlist.setCurrentIndex(position);
    }
    PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem audioItem = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(position) : null;
    if (audioItem != null) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!bound) {
                binding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
}

/**
 * RingtoneManager type constants; they are sent as the RINGTONE_TYPE extra and mapped to names by
 * soundTypeName.
 */
private static final int SOUND_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
private static final int SOUND_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
private static final int SOUND_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;

private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";


/**
 * Managed dialog ids for showDialog and onCreateDialog.
 */
private static final int TRACK_INFO_DIALOG = 2;
private static final int PROGRESS_DIALOG = 3;

private static boolean sInitialized = true;

/**
 * Sends the manager an empty list with this screen's name, id and modes, plus the resource ids of
 * the four track arrays, so the manager fills and saves the list and broadcasts PLAYLIST_EXPANDED.
 * The spinner is shown until that broadcast or an error.
 */
private void loadExpandedPlaylist() {
    Intent intent = new Intent("com.evretec.ringtones.Audio266218.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio266218_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio266218/playlist_18";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Playlist playlist = expander.build();
    Audio266218_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio266218_track_files);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio266218_track_titles);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio266218_track_descriptions);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio266218_track_types);
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266218_playlist.json");
    intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
}

/**
 * Creates the adapter on the first call and afterwards only swaps its list, then restores the
 * saved scroll position. Autoplay requests are served only when both a playlist and the service
 * exist.
 */
private void refreshList() {
    if (recycler == null) {
        return;
    }
    if (recycler.getAdapter() == null) {
        PlaylistAdapter recyclerAdapter = new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio266218);
        recycler.setAdapter(recyclerAdapter);
    } else {
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recycler.getAdapter();
        if (recyclerAdapter != null) {
            recyclerAdapter.setPlaylist(playlist);
        }
    }
    restoreScrollPosition();
    if (playlist == null || audioService == null) {
        return;
    }
    if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
        // !isSamePlaylist). A stopped service always gets the requested track. A paused one gets
        // it only when it holds another playlist. A service that is playing or preparing is left
        // alone.
        if (audioService.isStopped() ||
                (audioService.isPaused()) && !isSamePlaylist) {
            playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
    } else {
        if (!autoPlayPending) {
            return;
        }
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused()) && !isSamePlaylist) {
            playTrack(0);
        }
    }
    autoPlayPending = false;
}

/**
 * This hands list to the service. When the service already holds the same list, its current track
 * and playback state carry over to the new list object first.
 */
private void syncWithService(Playlist list) {
    if (audioService == null || list == null) {
        return;
    }
    Playlist serviceList = audioService.getPlaylist();
    if (serviceList != null) {
        Playlist.prepare();
        // When the service's list matches the shown one, only the playback state is copied.
        // Otherwise a list that isSameAs the service's list takes over the service's current
        // track; a list that is not the same returns early and is not handed to the service.
        if (!serviceList.matches((Object) playlist)) {
            if (!serviceList.isSameAs(list)) {
                return;
            }
            int index = serviceList.getCurrentIndex();
            // The service's index is kept only if the new list has the service's current item
            // there; otherwise the item is found by identity, then by URL. E.g. if the service is
            // on index 3 but a track was inserted above it, indexOf finds it at 4.
            if (index == -1 ||
                    !AudioItem.areSame(list.getItem(index),
                            audioService.getCurrentItem())) {
                AudioItem current = audioService.getCurrentItem();
                if (current != null) {
                    index = list.indexOf(current);
                    if (index == -1) {
                        index = list.indexOfUrl(current.url);
                    }
                } else {
                    index = -1;
                }
            }
            // An index of -1 or out of range leaves the list's own current index as it was.
            if (list.isValidIndex(index)) {
                list.setCurrentIndex(index);
            }
        }
        list.playbackState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(list);
    audioService.playerType = 1;
}

/**
 * The stored preference wins; because a missing key already yields SEQUENTIAL, the fallbacks to
 * the playlist, the service and SEQUENTIAL are reached only when getSharedPreferences returns
 * null.
 */
private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = loadShufflePreference();
    if (shuffle == null) {
        if (playlist != null) {
            shuffle = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffle = audioService.getShuffleMode();
        } else {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
    }
    return shuffle;
}

private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeat = loadRepeatPreference();
    if (repeat == null) {
        if (playlist != null) {
            repeat = playlist.repeatMode;
        } else if (audioService != null) {
            repeat = audioService.getRepeatMode();
        } else {
            repeat = Playlist.RepeatMode.OFF;
        }
    }
    return repeat;
}

/**
 * Applies the mode to the service and the shown list and stores it under REPEAT_MODE with a
 * synchronous commit. One toast is reused, so quick repeated taps replace its text instead of
 * queueing toasts.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
        audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
        playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(REPEAT_MODE_PREF_KEY, mode.name());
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
 * Same path as setRepeatMode, for shuffle under SHUFFLE_MODE.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (audioService != null) {
        audioService.setShuffleMode(mode);
    }
    if (playlist != null) {
        playlist.shuffleMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(SHUFFLE_MODE_PREF_KEY, mode.name());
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
 * A missing key yields OFF; a stored name that is no RepeatMode constant makes valueOf throw
 * IllegalArgumentException.
 */
private Playlist.RepeatMode loadRepeatPreference() {
    SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
        String name = prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name());
        return Playlist.RepeatMode.valueOf(name);
    }
    return null;
}

/**
 * A missing key yields SEQUENTIAL.
 */
private Playlist.ShuffleMode loadShufflePreference() {
    SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
        String name = prefs.getString(SHUFFLE_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(name);
    }
    return null;
}

/**
 * Builds "title (artist, album, year)" from the parts present, e.g. title "Bell", artist "Ann",
 * year "2001" gives "Bell (Ann, 2001)". A web link appends its URL, a missing title uses the URL
 * alone, and the result is wrapped in the listening_to text.
 */
private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
        String qualifier;
        String title = item.title;
        boolean haveTitle = title != null && title.length() > 0;
        if (haveTitle) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                qualifier = title  + " (";
                if (haveArtist) {
                    qualifier += artist;
                    if (haveAlbum) {
                        qualifier += ", " + album;
                    }
                    if (haveYear) {
                        qualifier += ", " + year;
                    }
                } else if (haveAlbum) {
                    qualifier += album;
                    if (haveYear) {
                        qualifier += ", " + year;
                    }
                } else if (haveYear) {
                    qualifier += year;
                }
                title = qualifier + ")";
            }
            text = title;
            if (item.isWebLink()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }
        } else {
            String url = item.url;
            if (url != null && url.length() > 0) {
                text = item.url;
            }
        }
    }
    return getString(R.string.listening_to, text);
}

private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
private static final String SHUFFLE_MODE_PREF_KEY = "SHUFFLE_MODE";

private static final String PREF_NAME = "com.evretec.ringtones.SoundBoardActivity";

/**
 * Stores the first fully visible row under "listIndex" in this activity's private preferences, or
 * 0 when no row is fully visible.
 */
private void saveScrollPosition() {
    if (layoutManager == null) {
        return;
    }
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    index = index != -1 ? index : 0;
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
        SharedPreferences.Editor editor =
                preferences.edit();
        if (editor != null) {
            editor.putInt("listIndex", index);
            editor.commit();
        }
    }
}

/**
 * Scrolls back to the stored row, 0 when none was stored.
 */
private void restoreScrollPosition() {
    SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }
}

/**
 * Expands the refresh action when the item exists; otherwise progressWhenReady is set so
 * onCreateOptionsMenu expands it later.
 */
private void showRefreshAction() {
    boolean pending;
    if (refreshItem != null) {
        MenuItemCompat.expandActionView(refreshItem);
        pending = false;
    } else {
        pending = true;
    }
    progressWhenReady = pending;
}

private void hideRefreshAction() {
    if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
}

/**
 * Formats a position with TimeFormatter for the time view and the seek updates.
 */
private static String getPrettyDuration(int duration) {
    return TimeFormatter.format(duration);
}
}
