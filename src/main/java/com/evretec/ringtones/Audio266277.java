/*
 * Shows a fixed set of audio tracks as a scrolling list, plays them through a bound audio service,
 * and lets the user set any track as the ringtone, notification sound or alarm sound. On creation
 * the playlist is either built straight from resource arrays or, when those can be expanded,
 * requested from a background playlist manager service, which loads a saved JSON copy or expands
 * the list again. Results come back as local broadcasts to inner receivers, which swap in the new
 * playlist and pass it to the audio service when that service was using this screen's list.
 * Buttons, the options menu and the per-track context menu mostly send intents to the audio and
 * cache services instead of changing playback here. Setting a sound first needs write access to
 * system settings and then storage permission, and a pending request code and track index carry
 * the choice across those asynchronous callbacks. Receivers and the service binding are set up in
 * onStart and torn down in onStop.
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
 * The activity itself is the click listener for the player buttons and the item-click and
 * context-menu listener for the track adapter, which is why refreshTrackList passes this three
 * times when it creates the PlaylistAdapter.
 */
public class Audio266277 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean debugMode = true;


    /**
     * Helper Receiver
     * <p>
     * Receives Broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called when this BroadcastReceiver is receiving an Intent Broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is one of the five names registered for this receiver in onStart, so any
            // other action falls through every branch below and is ignored.
            String action = intent.getAction();

            // If the current playlist is not active, then ignore this intent
            if (!isCurrentPlaylistActive()) {
                // The service broadcasts about whatever playlist it holds, which may belong to
                // another screen; redrawing this list or moving its seek bar for another list
                // would show a wrong state, so such broadcasts are dropped here.
                return;
            }

            // A state change such as play, pause or stop only needs the rows redrawn, because each
            // row's indicator is bound from the playlist and service state when the adapter
            // rebinds it.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                // Update the display
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // The adapter does not exist until refreshTrackList has run once with the list
                // view, so a state broadcast that arrives before the playlist is ready is ignored.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar can be null, for example after onStop cleared it, in which case the
                // position update is dropped and the time text is not touched either.
                if (seekBar != null) {
                    // Get the current position from the intent
                    int currentPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);

                    // Update the progress bar
                    seekBar.setProgress(currentPosition);

                    // Update the current time
                    setCurrentTimeText(formatTime(currentPosition));
                }

            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes are deliberately not shown on this screen, so the
                // handler returns without updating any view.
                return;

            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here

            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // Get the error message from the intent
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                // A null message leaves the previous status text in place; showStatusText also
                // stores the text so onSaveInstanceState can bring it back after a restart.
                if (message != null) {
                    // Pass this text to the status bar
                    showStatusText(message);
                }
            }
        }
    }
    ;

    /**
     * Helper Receiver
     * <p>
     * Receives Broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Called when this BroadcastReceiver is receiving an Intent Broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    ;


    /**
     * Helper Receiver
     * <p>
     * Receives Broadcasts when the status of the Playlist Manager service changes
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Called when this BroadcastReceiver is receiving an Intent Broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the replies of the playlist manager service to the LOAD, EXPAND and SAVE
            // requests sent by loadPlaylistFromCache, expandPlaylist and savePlaylist.
            String action = intent.getAction();

            // See if the current playlist has been loaded
            if ("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service is using this activity's playlist
                boolean isActive = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Save the user preferences, so that they can be applied to the playlist again
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // Both modes are read before the playlist is swapped: getRepeatMode and
                // getShuffleMode consult the saved preferences first and fall back to the current
                // playlist, and the values are then written onto the newly loaded list so the
                // user's choice wins over the modes stored in the file.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Use the current playlist in the Playlist Manager, and apply old user preferences
                Playlist startPlaylist = Audio266277_PlaylistManager.getCurrentPlaylist();
                // When the manager holds no current playlist nothing changes, and the list keeps
                // showing whatever it showed before.
                if (startPlaylist != null) {
                    // isActive was computed against the old playlist, so it still tells whether
                    // the service held this screen's list, or no list at all, before the swap.
                    playlist = startPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Gives the service the new list while keeping its current track selected, so
                    // a reload does not interrupt or jump the track that is playing.
                    updateServicePlaylist(playlist);

                    // Rebinds the adapter to the new list, restores the saved scroll position and
                    // starts a pending auto-play if the service is ready.
                    refreshTrackList();
                    // Writes the loaded list back through the playlist manager so the modes
                    // applied just above are stored in the playlist file too.
                    savePlaylist();

                    // Only a service that was using this screen's list, or no list, is pointed at
                    // the new one; a service playing another screen's list keeps it.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        // Sets the same player type value that every other hand-off to the service
                        // in this class uses.
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Unable to load this playlist, so try to expand it instead
                expandPlaylist();

            } else if ("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service is using this activity's playlist
                boolean isActive = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Save the user preferences, so that they can be applied to the playlist again
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // Same steps as the loaded case, except that no save is sent here, because
                // expandPlaylist already asks the manager to save the list once it has been
                // expanded.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Use the current playlist in the Playlist Manager, and apply old user preferences
                Playlist startPlaylist = Audio266277_PlaylistManager.getCurrentPlaylist();
                if (startPlaylist != null) {
                    playlist = startPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updateServicePlaylist(playlist);

                    // The expanded list may have a different number of items than the old one, so
                    // the adapter is rebound rather than only notified of changes.
                    refreshTrackList();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        // Uses the same player type value as the other hand-offs, so the service
                        // treats the expanded list like one started from this screen.
                        audioService.playerType = 1;
                    }
                }

                // Stop the activity indicator
                stopRefreshSpinner();

            } else if ("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved

            } else if ("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status code from the result passed in the Intent
                String result = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                // A missing status string means the error cannot be classified, and it is ignored.
                if (result != null) {
                    // valueOf throws IllegalArgumentException when the string is not the exact
                    // name of a PlaylistStatus constant, so the manager must send a constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        // Only an expansion failure matters here: the spinner started by
                        // expandPlaylist would otherwise keep turning; every other status is
                        // ignored.
                        case ERROR_EXPANDING:
                            // Stop the activity indicator
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    ;

    /**
     * Helper Receiver
     * <p>
     * Receives Broadcasts from the service that sets ringtones
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Called when this BroadcastReceiver is receiving an Intent Broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the success and the error broadcasts from the ringtone service are registered
            // in onStart but need no handling on this screen.
            String action = intent.getAction();

            // Neither result needs any handling here
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    ;

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with what the audio service is playing; it returns whether any record
     * changed so that onPostExecute knows to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /*
         * Reference to activity, used to access shared resources
         */
        Audio266277 activity;


        /**
         * Runs on a worker thread and reads activity fields without locking, so the values it sees
         * are whatever the main thread last wrote.
         */
        @Override
        protected final Boolean doInBackground(Void[] params) {
            // Return true if any items were changed
            boolean changed = false;

            // Get the current Playlist
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false so the list is not redrawn.
            if (playlist != null && activity.cacheService != null) {
                // The two cache settings are read once per pass, so a setting changed while the
                // task runs only takes effect on the next pass.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchTracks = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, the pass also brings the playing, streaming and
                // paused states of the cache records up to date; without it only pinning is
                // checked, in the second loop below.
                if (activity.audioService != null) {
                    // Check if the playlist is active
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get the currently playing track, if the current Playlist is active
                    AudioItem currentItem = (isActive ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty());

                    // Step through all the items in the Playlist, checking the status of each one
                    int itemCount = activity.playlist.size();
                    // The cancel check on every iteration lets cancel(true) from onStop end the
                    // pass between two items instead of finishing the whole list.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        // Null entries are skipped, so a playlist containing holes still finishes
                        // the pass.
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            // When this list is not the service's list, currentItem is the empty
                            // item, and isCurrentItem is only used together with isActive below.
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);

                            // Check if this item is in the cache
                            if (activity.cacheService.hasItem(filePath)) {
                                // Fetched only after hasItem confirmed a record exists, so
                                // cacheItem is expected to be non-null here.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);

                                // A pin stays only while caching is enabled and the cached file is
                                // still on disk; otherwise the item is unpinned and the change is
                                // counted.
                                if ( cacheItem.pinned ) {
                                    if ( !(cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) ) {
                                        // Unpin the item
                                        activity.cacheService.setItemPinned(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned item is pinned when its file is
                                    // usable and reset to NONE when it is not; either way its
                                    // record has changed.
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(filePath, true);
                                    } else {
                                        // The cached file is not usable anymore
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    // Set for both outcomes of the downloaded case so that
                                    // onPostExecute redraws the list.
                                    changed = true;
                                }

                                // Example: with auto-download on, a QUEUED item that is cacheable
                                // and not a live stream starts downloading; a PLAYING or STREAMING
                                // item that is not the service's current track of this list
                                // becomes STOPPED.
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                if (prefetchTracks &&
                                        cacheStatus == CacheItem.CacheState.QUEUED) {
                                    // Download queued items that can be cached
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // downloadFile is called without marking a change, so the
                                        // row is not redrawn until the cache service reports
                                        // progress some other way or a later pass finds a change.
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) &&
                                        (!isActive || !isCurrentItem)) {
                                    // This item is not playing anymore
                                    activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    // Clears a stale playing or streaming mark left on a track the
                                    // service has moved away from.
                                    changed = true;
                                }
                            }

                            // Update the status of the currently playing track
                            if (isActive && isCurrentItem) {
                                // The record of the track the service is on is overwritten every
                                // pass with its live state, whatever the cache branches above did
                                // to it.
                                CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying()) {
                                    currentState = (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                } else {
                                    // When the service is neither playing nor paused, for example
                                    // when stopped, the current item's record is left as it is and
                                    // the loop moves on.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentState = CacheItem.CacheState.PAUSED;
                                }
                                // Example: a paused non-streaming track ends up marked PAUSED; the
                                // same track while streaming ends up marked STREAMING.
                                activity.cacheService.setItemStatus(filePath, currentState);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Step through all the items in the Playlist, checking the status of each one
                    int itemCount = activity.playlist.size();
                    // Without an audio service only the pinning rules are applied, since there is
                    // no play state to copy into the records.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // Check if this item is in the cache
                            String filePath = audioItem.uri;
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);

                                // A pinned item whose file is still valid needs no change, so
                                // continue skips the changed flag for it.
                                if ( cacheItem.pinned ) {
                                    if ( cachingEnabled && activity.cacheFileExists(cacheItem.fileName) ) {
                                        continue;
                                    }
                                    // Unpin the item
                                    activity.cacheService.setItemPinned(filePath, false);
                                } else {
                                    // Items in any state other than DOWNLOADED are left alone when
                                    // unpinned.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if ( cachingEnabled && activity.cacheFileExists(cacheItem.fileName) ) {
                                        activity.cacheService.setItemPinned(filePath, true);
                                    } else {
                                        // The cached file is not usable anymore
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the unpin, pin or reset calls above,
                                // so it marks exactly those items as changed.
                                changed = true;
                            }
                        }
                    }

                }
            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }

            // Return true if any items were changed
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass was not cancelled, found at least one change,
            // and the list view still exists.
            if (!isCancelled() &&
                    result.booleanValue() &&
                    activity.trackList != null) {
                // Refresh the current items to reflect changes in the playlist and cache
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancelling needs no cleanup, because the task only changes cache records, which stay
         * valid even if the pass stops partway through.
         */
        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Cancelled and cleared in onStop so that a running pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the three
     * receivers for local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated by onCreateDialog for the track info dialog; onSaveInstanceState reads its scroll
     * position and onPrepareDialog fills its text views.
     */
    private View trackInfoView;

    // Values shown in the track info dialog
    int trackInfoScrollY;
    /**
     * The track info fields are filled by the info callbacks and setStreamTrackInfo, saved in the
     * instance bundle, and shown by onPrepareDialog, so the dialog can be shown again after a
     * rotation without fetching anything.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; a non-null value means the progress dialog was in
     * progress, and onCreate treats that like a showing info dialog.
     */
    AudioItem pendingTrackItem;

    /**
     * Reference to the task that gets and displays the track info.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The HTML error that was encountered when trying to load a stream's track info.
     */
    volatile String lastErrorHtml;

    /**
     * Decides the loading path in onCreate, whether onStop saves the playlist, and whether
     * onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the audio service are ready;
     * onCreate sets it to false and the auto-play paths clear it after use.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the system retains state for a configuration change, so onUserLeaveHint and
     * onDestroy do not stop playback just because the screen is being recreated.
     */
    private boolean configChanging;    // used for onRetainCustomNonConfigurationInstance

    protected RecyclerView trackList;
    /**
     * Kept as a field so saveScrollPosition and restoreScrollPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the theme color has not been read yet, so onCreate looks it up only once per
     * instance.
     */
    int themeColor = -1;

    /**
     * Null until onCreateOptionsMenu runs, and stays null when the refresh action is removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * then starts it, and the flag is saved across restarts.
     */
    private boolean progressVisible;

    /**
     * Whether the refresh action is shown.
     */
    private boolean needRefreshAction;


    /**
     * Whether the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * Reference to the Playlist whose AudioItems are currently being displayed.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader serviceHelper;

    // User interface widgets
    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by setCurrentTimeText and showStatusText;
     * titleView is reset in playTrackAt and onStop so the next lookup finds the current view.
     */
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Keeps the last toolbar swatch color reported; a value of -1 is ignored by
     * onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    /**
     * -1 means no request is pending; otherwise 1, 2 or 3 selects ringtone, notification or alarm,
     * as mapped in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track to set while the permission dialog or the system settings screen is open; -1
     * means none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the podcast preferences each time the screen starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast is reused so that quick taps on shuffle or repeat replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    private int preferredFlags = -536870913;

    private int resolvedFlags = -536870913;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set once binding to the service has been requested.
     */
    private boolean serviceStarted = false;
    /**
     * Tracks the cache service connection the same way serviceBound tracks the audio service
     * connection.
     */
    private boolean cacheBound;

    // Service and receiver objects
    private AudioService audioService;
    /**
     * Set when the cache service connects; the download and delete paths fall back to sending
     * intents to the service class while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is null while unregistered, so onStart registers a receiver only once
     * and onStop can unregister it safely.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The previous text that was displayed using showStatusText.
     */
    private String statusText;

    // Which context menu options are shown
    private boolean showRingtoneMenu = true;
    /**
     * With these flags, onCreateItemContextMenu adds ringtone (on devices with telephony),
     * notification and alarm entries, and leaves out sharing.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean showShareAction = false;

    /**
     * Flips on each blink tick, so the time text alternates between visible and invisible.
     */
    private boolean titleBlinkState = false;

    /**
     * Created with the activity, so runnables posted to it from the info task callbacks run on the
     * main thread, where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate; onPause compares it with the current rotation to tell a rotation apart
     * from the user leaving the screen.
     */
    private int initialRotation = -1;

    /**
     * Track index taken from the launch intent extra "AutoPlayTrack"; -1 means none, and it is
     * reset once the track has been started or skipped.
     */
    private int autoPlayTrack = -1;

    /**
     * The blink timer decides when ticks happen; each tick only toggles the time view when it has
     * been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility((titleBlinkState) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Updates the seek bar and the current time while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms through the seek bar while the service is playing, and
        // stops by not reposting once playback pauses or stops.
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the seek bar unchanged while the text shows
                    // 0:00 instead of formatting the negative value.
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Only reposted while playing, so after a pause the position stays at its last
                    // value until something posts the runnable again.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The saved values are read back in onCreate from the same bundle, so nothing else is restored
     * here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Save the track info and the state of the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Called before the activity may be destroyed, so the state needed to rebuild the dialogs
        // and the spinner is written here.
        super.onSaveInstanceState(state);

        // Save the item whose track info is being retrieved
        if ( pendingTrackItem != null ) {
            // Only written when present; onCreate reads a non-null item back as a track info
            // request that was still in progress.
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Keeps the last stream error page across a restart, so isNewError gives the same answer
        // as before.
        state.putString("LastBad7Html", lastErrorHtml);

        // Save the status of the track info dialog
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position only matters while the info dialog is up and its view has been
        // inflated.
        if (showingTrackInfo &&
            trackInfoView!= null ) {
            // Save the vertical scroll position of the track info
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Also kept in the field, so onPrepareDialog can scroll back even if the dialog is
                // prepared again before the bundle is read.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the old track info
        state.putString("TrackInfoTitle", trackInfoTitle);
        // All info fields are saved even when null or empty, so a restored dialog shows exactly
        // the text it showed before.
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save the state of the activity indicator
        state.putBoolean("StartProgressWhenActionReady", progressVisible);
        // Restored in onCreate, so onCreateOptionsMenu keeps or removes the refresh action after a
        // restart while the playlist manager is still busy.
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status bar text
        state.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Setup the parent UI
        super.onCreate(savedState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the toolbar title from the activity title string resource.
        setToolbarTitle(R.string.Audio266277_activity_title);

        // Setup the list view
        trackList = findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes do not change its own size, which skips a
        // relayout on each update.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Reads the theme color only when this instance has not resolved it yet.
        if ( themeColor == -1 ) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // True if the track info dialog was showing or being prepared
        boolean oldShowingTrackInfo;
        // savedState is non-null only when the activity is being recreated, for example after a
        // rotation.
        if ( savedState != null ) {
            oldShowingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = oldShowingTrackInfo;
            lastErrorHtml = savedState.getString("LastBad7Html");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem != null ) {
                // A fetch that was still running counts as a showing dialog, which makes the
                // playlist load below use a maximum age of zero.
                oldShowingTrackInfo = true;
            }

            // Restore the values used by the track info dialog
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time.
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Restore other values not used by the track info dialog
            statusText = savedState.getString("StatusText");
            if ( statusText != null ) {
                // Puts the previous status message back into the title view; showStatusText stores
                // it again in statusText.
                showStatusText(statusText);
            }
            progressVisible = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            // Restoring this flag keeps onStop and onRestart working with the playlist type found
            // before the restart.
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            // A fresh start never had a dialog showing.
            oldShowingTrackInfo = false;
        }

        // Check if a specific track should be played
        Intent launchIntent = getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not start the
        // requested track a second time.
        if ( launchIntent != null && savedState == null ) {
            // -1 means no track was requested.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so auto-play of the first track only happens if something
        // sets it again later.
        autoPlayFirst = false;
        // While the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast will deliver the playlist.
        if ( !Audio266277_PlaylistManager.isLoadingOrExpanding(this) ) {
            // Decided from the track type and file arrays; when true the list is built by the
            // manager service instead of here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266277_track_types, R.array.Audio266277_track_files);
            if ( playlistExpandable ) {
                // The refresh button is needed if the playlist is expandable
                needRefreshAction = true;

                // Load the playlist in the background; reload it right away if the track info was showing
                long cacheMaxAge = (!showingTrackInfo && !oldShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);    //24 hours
                // Example: on a fresh start the saved copy may be up to DAY_IN_MILLIS (86,400,000
                // ms) old; when the info dialog was showing or pending, zero is passed instead.
                loadPlaylistFromCache(cacheMaxAge);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name the playlist is identified by; expandPlaylist uses the same name.
                expander.name = "Audio266277/playlist_77";
                // Builds the items from the parallel file, title, description and type arrays; the
                // arrays are read together, so they are expected to line up entry by entry.
                Playlist.PlaylistExpander task = expander.addTracks(
                        this,
                        R.array.Audio266277_track_files,
                        R.array.Audio266277_track_titles,
                        R.array.Audio266277_track_descriptions,
                        R.array.Audio266277_track_types
                );
                // Marks the list as built from resources rather than from a loaded file.
                task.source = Playlist.PlaylistSource.MANUAL;

                task.shuffleMode = getShuffleMode();
                task.repeatMode = getRepeatMode();
                // Records which activity owns the list, the same owner that expandPlaylist sets.
                task.ownerClassName = getClass().getName();
                // Builds the playlist synchronously on the main thread, so the list can be shown
                // right away.
                playlist = task.build();

                // No service is bound yet at this point, so this only binds the adapter and scroll
                // position; auto-play waits for onServiceConnected.
                refreshTrackList();
            }

        } else {
            // After a restart these flags were already restored from the bundle, so they are only
            // worked out on a fresh start.
            if ( savedState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266277_track_types, R.array.Audio266277_track_files);
                // The refresh action is shown exactly when the playlist can be expanded.
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshSpinner only records the request, and
            // onCreateOptionsMenu starts the spinner later.
            if ( Audio266277_PlaylistManager.isExpanding(this) ) {
                // The playlist is expanding, so show the Refresh action as busy
                startRefreshSpinner();
            }
        }

        // Volume keys control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the initial rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            // Stored so onPause can stop playback when leaving but not when the device is only
            // being rotated.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Create the application's options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the app's appropriate menu
        MenuInflater inflater = getMenuInflater();
        // The resource holds every action; the ones not wanted are removed below.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // When sharing is on, it is shown as a toolbar action with its own icon.
        if ( showShareAction ) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if ( menuItem != null ) {
                menuItem.setShowAsAction(2);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        // refreshMenuItem is kept only when refresh is offered, so the spinner methods do nothing
        // when it is absent.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner requested while the menu did not exist yet, for example from
            // onCreate during an expansion.
            if (progressVisible) {
                startRefreshSpinner();
            }
        	
        } else {
        	refreshMenuItem = null;
        	// Removing the item also clears the field, so a later spinner call cannot touch a
        	// stale item.
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        // This screen is a list, not a detail screen.
        return (false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for unknown items, which are passed on to the superclass at the end.
        boolean handled = false;
        switch (item.getItemId()) {   // Get the ID of the selected menu option
            // The shuffle and repeat menu entries only take effect when a playlist exists, and
            // their changes are saved in preferences by the setters.
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    if ( playlist != null ) {
                        // No status message is passed, so no toast appears for menu choices.
                        setShuffleMode(mode, null);
                        handled = true;
                    }
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    if ( playlist != null ) {
                        setShuffleMode(mode, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                    // The same setter as the repeat button, but without the toast.
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            // The scroll position is saved first so that restoreScrollPosition can bring the list
            // back once the expanded playlist arrives.
            case R.id.refresh:
                // Save the scroll position and expand the playlist again
                saveScrollPosition();
                // Starts the spinner and sends the expand request, and the PLAYLIST_EXPANDED
                // broadcast later stops the spinner.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This option always answers with a message that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                {
                    // Starts empty; if none of the branches below builds a message, the default
                    // message is used.
                    String message = "";
                    if ( audioService != null &&
                            audioService.hasCurrentTrack() ) {
                        // Create a custom message
                        String title = audioService.getNowPlayingText();
                        // The text the service shows when nothing is loaded is left out of the
                        // message.
                        if ( title != null &&
                                title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)) ) {
                            message = getString(R.string.listening_to, title);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        // Example: title "T" from a web link with uri "u" gives the listening_to
                        // message for "T", followed by a space and "u".
                        if ( item2 != null && item2.isWebLink() ) {
                            // Add the current stream URL/path to the message
                            if ( message.length() > 0 ) {
                                message += " ";
                            }
                            message += item2.uri;
                        }

                    } else if ( playlist != null &&
                            playlist.getCurrentIndex() != -1 ) {
                        // Create a message for the current track of the playlist
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    // Use the default message if it could not be built
                    if ( message.length() == 0 ) {
                        // Falls back to the app name themed with the current color.
                        String appTitle = ThemeHelper.getAppName(this, themeColor);
                        message = getString(R.string.listening_to, appTitle);
                    }

                    // Send the custom message
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // Sent as plain text, so the user may pick any app that accepts shared text.
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);
                }
                handled = true;
                break;

            // Uses the service's stop action; without a bound service the item is still treated as
            // handled.
            case R.id.stop:
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio266277.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

    	// Unhandled items, and handled ones that returned false, go to the superclass.
    	return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Update the menu display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The repeat submenu is checked to match the current mode each time the menu is shown.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if ( repeatMenuItem != null ) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if ( repeatMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other value map to the off entry through the default case.
                int selectedRepeatMode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatMode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedRepeatMode = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                // Select the appropriate option
                MenuItem setMenuItem = repeatMenu.findItem(selectedRepeatMode);
                if ( setMenuItem != null ) {
                    setMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the user sends the activity to the background, for example with the Home button.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stop playback when the user leaves, unless this is a configuration change
        if ( audioService != null &&
                !configChanging &&
                audioService.isPlaying() ) {
            // Asks the service to stop through its stop action intent, the same way the stop
            // button does.
            Intent intent = new Intent(audioService.getStopAction(), null, Audio266277.this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Called when one of the app's buttons has been clicked.
     */
    @Override
    public void onClick(View view) {
        // Check if the view is valid
        if (view != null) {
            // Button IDs are compared one by one; a click on any other view does nothing.
            int id = view.getId();    // Get the view's ID
            if (id == R.id.play) {
                if (audioService != null) {
                    // Use the service to play the current track
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    // Without a playlist, index 0 is sent.
                    int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    // Create an intent to play this track from the service
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio266277.this, audioService.getClass());
                    // The service reads the track index and player type from these extras.
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause and stop act on whatever the service is currently playing, even if that is
                // another screen's list.
                if (audioService != null) {
                    // Pause whatever the service is playing
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio266277.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop whatever the service is playing
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio266277.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track; otherwise only
                // the selection in this list moves.
                if ( isCurrentPlaylistActive() ) {
                    // Ask the service to play the previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio266277.this, audioService.getClass());
                    startService(intent);

                } else {
                    // Only move the selection in this activity's playlist
                    if (playlist != null) {
                        // Moves the selection back without starting playback; the redraw shows the
                        // new selected row.
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No current playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Mirrors the previous-track branch for the next track.
                if ( isCurrentPlaylistActive() ) {
                    // Ask the service to play the next track
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio266277.this, audioService.getClass());
                    startService(intent);

                } else {
                    // Only move the selection in this activity's playlist
                    if (playlist != null) {
                        // MANUAL marks the move as a user action rather than the end of a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No current playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new mode.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(sm, getString(R.string.audio_shuffle_is_on));

                } else {
                    Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(sm, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode rm = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (rm) {
                    case OFF:
                        rm = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(rm, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        rm = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(rm, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        rm = Playlist.RepeatMode.OFF;
                        setRepeatMode(rm, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread after bindService; it also works out which playlist the service
        // and this screen should share.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the reference held by the binder, and the null check below
            // covers the case where it is gone.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Without a playlist there is nothing to hand over or auto-play yet; refreshTrackList
            // repeats the auto-play check once a playlist arrives.
            if ( playlist != null &&
                    audioService != null ) {
                // Get the current active Playlist, if there is one
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist of size 0 is treated like no playlist, so this screen's list
                // replaces it.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes this screen's current index follow the
                    // track that is actually playing.
                    if ( playlist.isSameAs(servicePlaylist) ) {
                        // Use the service's playlist, so the index points to the now playing track
                        playlist = servicePlaylist;

                        audioService.playerType = 1;
                        // Turns off the service's auto-play for the shared list, so the service
                        // only plays what is requested from this screen.
                        audioService.setAutoPlay(false);

                        // Update the adapter to reflect the same change
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        // The adapter must show the adopted instance too, or its rows would read
                        // the stale current index.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // The service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    // Hands this list to an idle service so that later button presses work on it.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }


                // See if this activity is trying to immediately start a specific track
                if ( autoPlayTrack >= 0 ) {
                    // A track requested by the launch intent is played once, then cleared so
                    // reconnecting does not play it again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if ( autoPlayFirst ) {
                    // Plays the first track when requested; the flag is then cleared.
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Called once the cache service is bound; nothing in this class binds it, so this code
            // runs only if something else binds with this connection.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Make sure the cache service is ready
            cacheService.selectFile("audio_cache.dat");
            // Selects the shared cache file and folds the records of this screen's own cache file
            // into it.
            cacheService.mergeAndDelete("Audio266277_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Also drops the playlist helper, which belongs to the cache connection.
            serviceHelper = null;
        }
    };

    /**
     * Sends an EXPAND request to the playlist manager service and shows the spinner; the result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // Asynchronously expand the current playlist in a background service
		Intent expandPlaylistIntent = new Intent("com.evretec.ringtones.Audio266277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266277_PlaylistManager.class);

		// The expander builds an empty placeholder that carries the name, source, modes and owner
		// of the list.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio266277/playlist_77";
		expander.source = Playlist.PlaylistSource.MANUAL;

		// Keep the user settings on the new playlist
		expander.shuffleMode = getShuffleMode();
		// The current repeat and shuffle choices are copied onto the placeholder, so the expanded
		// list keeps them.
		expander.repeatMode = getRepeatMode();
		
		// Identify the activity that requested the playlist
		expander.ownerClassName = getClass().getName();

		// The placeholder is registered with the manager before the service starts, so the
		// expansion can read it.
		Audio266277_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// The manager gets the resource IDs of the same parallel arrays that onCreate uses to
		// build a list directly.
		expandPlaylistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266277_track_files);
		expandPlaylistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266277_track_titles);
		expandPlaylistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266277_track_descriptions);
		expandPlaylistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266277_track_types);
		expandPlaylistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266277_playlist.json");
		// Saves the result to the same JSON file that loadPlaylistFromCache reads, so the next
		// start can load it instead of expanding.
		expandPlaylistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The manager runs separately, so this returns at once and the list keeps showing the old
		// items until the broadcast arrives.
		startService(expandPlaylistIntent);

		// Show the activity indicator
		startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON copy; the answer is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylistFromCache(long cacheMaxAge) {
		// Asynchronously load the playlist, if it's not older than the given age
		Intent loadPlaylistIntent = new Intent("com.evretec.ringtones.Audio266277.PlaylistManager.action.LOAD", null, this, Audio266277_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266277_playlist.json");
		// The maximum age in milliseconds goes to the manager, which decides whether the saved
		// copy is recent enough to use.
		loadPlaylistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
		startService(loadPlaylistIntent);
    }

    /**
     * Binds the current playlist to the list view, restores the scroll position, and handles any
     * pending auto-play request.
     */
    private void refreshTrackList() {
        // Verify that the list exists
        if ( trackList == null ) {
            // Before onCreate has found the list view there is nothing to bind.
            return;
        }

        // Prepare the adapter, if necessary
        if ( trackList.getAdapter() == null) {
            // Created only once; later calls swap the playlist inside the same adapter, so the
            // list view is not reset.
            trackList.setAdapter(new PlaylistAdapter
                    (this, this, this, playlist, R.layout.audio_list_row_audio266277));

        } else {
            // Update the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its data, so the saved row index refers to the new items.
        restoreScrollPosition();

        // If necessary, start playing the requested or first track
        if ( playlist != null &&
                audioService != null ) {
            // A requested track is played only if the service is stopped, or paused on a different
            // list, so this never cuts off a track that is playing.
            if ( autoPlayTrack >= 0 ) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is cleared whether or not it was played, so it cannot fire later at
                // an unexpected moment.
                autoPlayTrack = -1;

                // A specific track request also cancels a pending request to play the first track.
                autoPlayFirst = false;

            } else if ( autoPlayFirst ) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: with the service paused on this same list, playback is not restarted
                // from track 0; paused on another list, track 0 starts.
                if ( audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !sameList)) {
                    playTrackAt(0);
                }

                // Cleared either way, like autoPlayTrack above.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Collapses the refresh action view and drops any pending start, so an old request does not
     * restart the spinner.
     */
    private void stopRefreshSpinner() {
    	// Hide the progress indicator
        if (refreshMenuItem != null) {
            // Collapsing the action view is what hides the spinner on the refresh item.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Shows the spinner right away when the menu item exists, and otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
    	// Show the progress indicator, or remember to show it once the menu item exists
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared because the spinner is already showing, so creating the menu again does not
            // start it twice.
            progressVisible = false;
        } else {
        	// Set when the menu has not been created yet or refresh was removed from it.
        	progressVisible = true;
        }
    }

    /**
     * Hands the current list to the playlist manager and asks it to write the JSON file read by
     * loadPlaylistFromCache.
     */
    private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.evretec.ringtones.Audio266277.PlaylistManager.action.SAVE", null, Audio266277.this, Audio266277_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266277_playlist.json");
		// The manager saves the list registered here, so it must be set before the service starts.
		Audio266277_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);    	
    }

    /**
     * Selects the index in the playlist, then asks the service to play it; nothing is played when
     * the adapter has no item at that index or the service is not bound.
     */
    private void playTrackAt(int index) {
        if ( playlist != null ) {
            // The index is set even if the service turns out to be missing, so the selection still
            // moves.
            playlist.setCurrentIndex(index);
        }

        AudioItem current = null;
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if ( adapter != null ) {
            // The adapter lookup doubles as a bounds check: without an item at index, no play
            // request is sent.
            current = (AudioItem) adapter.getItem(index);
        }
        if ( current != null &&
                audioService != null ) {
            // Give the service this playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Use the service to play the specified track
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio266277.this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            // Unlike the play button, this request carries only the index and not the player type
            // extra.
            startService(intent);

            // Cleared so showStatusText looks the title view up again.
            titleView = null;
            if ( !serviceBound ) {
                serviceStarted = true;
                // Binds with the play intent when not bound yet; serviceStarted keeps onStart from
                // binding a second time.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a missing adapter position, are ignored.
        if ( position < 0 ) {
            return;
        }

        // Plays the tapped row.
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Set the specified track item as a ringtone, asking for storage permission first if needed.
     */
    private void setRingtoneWithPermission(int requestCode, int audioItemIndex) {
        // The request is stored first, because the permission dialog and the system's permission
        // callback finish asynchronously and read it from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = audioItemIndex;

        // Check if write permissions have already been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the storage permission, a dialog explains it
            // first and only an OK leads to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Pop up a dialog that explains why this permission is needed
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener handles both buttons, so the button ID passed
                                // in which decides what happens.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission now
                                        ActivityCompat.requestPermissions
                                                (Audio266277.this,
                                                        new String[]
                                                                {
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                },
                                                        pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel the pending operation
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel the pending operation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // Request permission automatically
                ActivityCompat.requestPermissions
                        (this,
                                new String[]
                                        {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                requestCode);
            }

        } else {
            // The permission has already been granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound; any
                // other code does nothing.
                case 1:
                    setAsRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending permission fields
            pendingRequestCode = -1;
            // Clears the request here only when the permission was already granted; on the other
            // paths the fields stay set until the result arrives.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks storage, playlist, item, stream type and telephony in that order, stopping with a
     * toast at the first failure; otherwise it hands the item to the ringtone service.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Check if external storage has been mounted
        if ( !isExternalStorageMounted() ) {
            // The toast names the sound type, so getRingtoneTypeLabel must receive one of the
            // three supported types.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if ( playlist != null ) {
            // An index outside the playlist leaves audioItem null, which reports that the item
            // could not be found.
            if ( playlist.isValidIndex(index) ) {
                audioItem = playlist.getItem(index);
            }

            if ( audioItem != null ) {
                // Live streams can't be set
                if (audioItem.type.isLiveStream()) {
                    // A live stream has no fixed file to use as a sound, so it is refused.
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Check if this is a Wi-Fi-only device
                if ( !hasTelephony() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE  ) {
                    // Only the ringtone type is refused on a device without phone support;
                    // notification and alarm sounds still work there.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Let the service set the ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The item, the playlist's folder and the sound type go to the service, which
                // reports back through the broadcasts handled by SetRingtoneReceiver.
                intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                // Returns right after the service is started; the outcome arrives later as a
                // broadcast.
                return;

            } else {
                // No such item
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // No playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Maps the three RingtoneManager sound types to their label strings.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return (getString(R.string.ringtone));

            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));

            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));

            // Any other type throws IllegalArgumentException; every caller in this class passes
            // one of the three types above.
            default:
                // Invalid type
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getAnalyticsEventName() {
        // Always returns "soundboard_event".
        return ("Soundboard".toLowerCase() + "_event");
    }

    /**
     * Updates the service, the playlist and the saved preference, then shows the message, if any,
     * in the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if ( audioService != null ) {
            // The service's mode is set even when it is playing another screen's list.
            audioService.setRepeatMode(mode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        // This preference file is shared with setShuffleMode and the two load methods; commit
        // writes synchronously on the main thread.
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                // The constant's name is stored so that loadRepeatModePreference can read it back
                // with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the message, if there is one
        if (statusMessage != null &&
                statusMessage.length() > 0) {
            if (statusMessage != null &&
                    statusMessage.length() > 0) {
                // Created once with empty text and then reused, so quick taps replace the message
                // instead of stacking toasts.
                if ( toast == null ) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if ( toast != null ) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same steps as setRepeatMode, applied to the shuffle mode and its preference key.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if ( audioService != null ) {
            audioService.setShuffleMode(mode);
        }

        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }
        // Uses the same preference file as the repeat mode.
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("SHUFFLE_MODE", mode.name());
                editor.commit();
            }
        }

        // Null or empty messages, as sent by the menu entries, show no toast.
        if (statusMessage != null &&
                statusMessage.length() > 0) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    /**
     * The saved preference is used first; the playlist, then the service, then OFF are only used
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Because a missing key defaults to OFF, a preferences file without the key still returns
        // OFF rather than falling through to the playlist's mode.
        Playlist.RepeatMode mode = loadRepeatModePreference();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = loadShuffleModePreference();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the saved name and converts it back; valueOf throws IllegalArgumentException if the
     * stored string is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatModePreference() {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same conversion for the shuffle mode, defaulting to SEQUENTIAL when the key is missing.
     */
    private Playlist.ShuffleMode loadShuffleModePreference() {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Build the "listening to" text for the given item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Without an item the text stays empty, and the result is still wrapped in the
        // listening_to string.
        String text = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details in parentheses are added only when at least one of artist, album or year
                // is present.
                if ( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";
                    if ( hasArtist ) {
                        // Example: title "T", artist "A", album "B" gives "T (A, B)"; title "T"
                        // with only an album "B" gives "T (B)".
                        details = details + artist;
                        if ( hasAlbum ) {
                            details = details + ", " + album;
                        }
                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if ( !hasAlbum ) {
                        if ( hasYear ) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    }
                    // Closes the parentheses opened above.
                    title = details + ")";
                }
                // For a web link the URI follows the title after a space; the length check keeps a
                // leading space off when the title is empty.
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the item's URI is used instead, if it has one.
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Each entry uses the track position as its item ID and a fixed number as its group, and
     * onContextItemSelected decodes the pair.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Positions outside the playlist get no entries, so no menu is shown for them.
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track's title becomes the menu header; a null item gets the generic header.
                contextMenu.setHeaderTitle(item.title);
            } else {
            	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Wi-Fi-only devices don't get the ringtone option
            if (showRingtoneMenu &&
                    hasTelephony()) {
                // Group 1 is the ringtone entry; it is added only on devices with phone support,
                // matching the check in setAsRingtone.
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                // Group 2 is the notification sound entry.
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                // Group 3 is the alarm sound entry.
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                // Group 4 is the share entry, shown only when showShareMenu is set.
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item ID is the index of the AudioItem
        int index = menuItem.getItemId();
        // -1 is not a track position, so such items go to the superclass.
        if ( index == -1 ) {
            return super.onContextItemSelected(menuItem);
        }

        // Get the selected context menu category
        int category = menuItem.getGroupId();

        // The group picks the action and the item ID names the track.
        switch (category) {
            case 1:    // Set ringtone
                // The menu flag is checked again, so an entry whose option is turned off does
                // nothing even if it appears.
                if (showRingtoneMenu) {
                    // Setting the ringtone requires the special settings permission
                    if (canWriteSystemSettings()) {
                        // With settings access in place, the storage permission check comes next;
                        // otherwise the settings screen is requested first and onActivityResult
                        // continues from there.
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:    // Set notification sound
                if (showNotificationMenu) {
                    if (canWriteSystemSettings()) {
                        // Same two permission steps with request code 2 for a notification sound.
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:    // Set alarm sound
                if (showAlarmMenu) {
                    if (canWriteSystemSettings()) {
                        // Same two permission steps with request code 3 for an alarm sound.
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:    // Share the Audio item
                // Builds a share text for the chosen track and shows a toast when there is no
                // playlist or no item.
                if (showShareMenu) {
                    Intent intent = null;
                    if ( playlist != null ) {
                        AudioItem item2 = playlist.getItem(index);
                        if ( item2 != null ) {
                            String message = buildNowPlayingText(item2);
                            // buildNowPlayingText wraps even empty text in listening_to, so this
                            // fallback applies only if that string resource itself comes out
                            // empty.
                            if ( message.length() == 0 ) {
                                message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if ( intent != null ) {
                        // The share chooser opens only when an intent was built.
                        startActivity(intent);
                    }
                }
                break;

            case 6:    // Show track info
                // The item is stored in pendingTrackItem and the progress dialog is shown;
                // onPrepareDialog for that dialog starts the fetch.
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem(index);
                    if ( item2 != null ) {
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                break;

            case 11:    // Download and play
                // Downloads the track and plays it once the cache service has it, by handing the
                // service a PendingIntent that starts playback.
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null &&
                            item.isCacheable() &&
                            !item.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps the system from
                        // treating it as the same PendingIntent as an older one with an equal
                        // intent.
                        int requestCodeFirst = RequestCodes.next();
                        // The current playlist is captured so its ID can go into the play intent.
                        Playlist hookPlaylist = playlist;
                        String playbackTitle = item.title;

                        // Intent that plays the track once it is downloaded
                        Intent launchIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, Audio266277.this, AudioService.class);
                        launchIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                        launchIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (hookPlaylist != null) {
                            launchIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", hookPlaylist.id);
                        }
                        // The playlist manager prefix and the load intent below let the receiver
                        // of the play intent get the playlist back when it is not in memory.
                        launchIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266277_PlaylistManager.getActionPrefix());
                        if (playbackTitle != null &&
                                !playbackTitle.isEmpty()) {
                            launchIntent.putExtra("com.evretec.ringtones.extra.TITLE", playbackTitle);
                        }

                        // Wraps a LOAD request for the saved JSON file in its own PendingIntent
                        // with a separate request code.
                        Intent loadPlaylistIntent = Audio266277_PlaylistManager.createLoadIntent(this, "Audio266277_playlist.json");
                        launchIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        // PendingIntent.getService may return null, which is reported as a failure
                        // to start the audio service.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCodeFirst, launchIntent, 0);
                        if (pendingIntent != null) {
                            // Start downloading and caching the track
                            if (cacheService != null) {
                                // With a bound cache service the download is started directly and
                                // gets the PendingIntent that plays the track.
                                cacheService.download(item.uri, false, true, pendingIntent);

                            } else {
                                // Without a bound cache service, the same request goes as a
                                // DOWNLOAD intent with autoplay on.
                                Intent playIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.uri);
                                playIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                playIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(playIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            // Unable to start the audio service
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:    // Download
                // Plain download: the same cacheable, non-live checks, but without autoplay.
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(index);
                    if ( item != null &&
                            item.isCacheable() &&
                            !item.type.isLiveStream() ) {
                        // Without a bound cache service the download is requested by intent
                        // instead of a direct call.
                        if ( cacheService == null ) {
                            Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            // With the service bound, downloadFile is called directly.
                            cacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;

            case 13:    // Cancel download
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ( playlist != null &&
                        cacheService != null ) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // The download is cancelled by the item's URI.
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:    // Play
            case 15:
                // Both play groups play the track at that index.
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // Pause selected track
                // Pausing only applies when the service is on this list and the chosen row is its
                // current track; otherwise nothing happens.
                if ( audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index) ) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    // Pauses through the service's pause action, the same way the pause button
                    // does.
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio266277.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:    // Stop selected track
                // Stopping uses the same checks as pausing.
                if ( audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index) ) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio266277.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:    // Reset the cached copy of the selected track
                // Resets the player if the chosen row is the service's current track of this list,
                // and clears the cached size of that track; the row is redrawn when either
                // happens.
                if ( audioService != null &&
                        playlist != null ) {
                    boolean settingsChanged = false;

                    if ( playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index) ) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // Resets the player before the size is cleared, only when the row is the
                        // current track.
                        audioService.reset();

                        if (cacheService != null) {
                            // The cache record is found by the playlist's URI for that index and
                            // its size is set to 0.
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        settingsChanged = true;
                    } else if ( cacheService != null ) {
                        // For any other row, only the cached size is cleared, and only when the
                        // cache service is bound.
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        settingsChanged = true;
                    }

                    if ( settingsChanged ) {
                        // Redrawn only when something changed.
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // Delete track download
                // Deletes the downloaded file for the item, directly when the cache service is
                // bound and by intent otherwise.
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if ( cacheService == null ) {
                            Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass, which decides whether they were handled.
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above counts as handled, even when its checks stopped it from doing
        // anything.
        return (true);
    }

    /**
     * Managed dialogs are created once per ID by onCreateDialog and filled each time they are
     * shown by onPrepareDialog; ID 2 is the info dialog and ID 3 the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Check which dialog is being requested
        switch (id) {
            default:
            return super.onCreateDialog(id);

            case 2:    // Show track info
                // Inflated fresh each time the dialog is created, so the field always points at
                // the view in the current dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return (
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView).setPositiveButton
                        (android.R.string.ok,
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int which) {
                                    // OK and cancel both clear the flag, so a restart does not
                                    // show the dialog again.
                                    showingTrackInfo = false;
                                }
                            }
                    )
                        .setOnCancelListener(
                            new android.content.DialogInterface.OnCancelListener() {
                                public void onCancel(android.content.DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                    ).create()
                );

            case 3:    // Getting track info
                // Indeterminate, because there is no progress measure for the info request.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancel the background task
                                if (trackInfoTask != null) {
                                    // Cancels the running task, forgets the item and destroys the
                                    // dialog, so the next request creates a fresh one.
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return (dialog);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of a managed dialog, so the info views are filled here rather
        // than at creation.
        super.onPrepareDialog(id, dialog);

        // Check which dialog is being prepared
        switch (id) {
            default:
            break;

            case 2:    // Track info
                // Leaves the dialog empty when the flag is off or the view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows a placeholder string instead of a blank
                    // line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                // Show the Artist line only if there is an artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // The heading, line and text for the artist are shown together or hidden together;
                // album, year, SHOUTcast and description below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the text widgets
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Show the Album line only if there is an album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                // Album row, shown only when an album is known.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the text widgets
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Show the Year line only if there is a year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                // Year row, shown only when a year is known.
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the text widgets
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Update the SHOUTcast text (if it exists)
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                // SHOUTcast row, filled from the stream status text built by setStreamTrackInfo.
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
                    // Hide the text widgets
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

                // Update the description text (if it exists)
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                // The description row is last, so the scroll restore below runs after every row
                // has its final visibility.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position after the text has been set
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the new text;
                            // scrolling now could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide the text widgets
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:    // Getting track info
                // Preparing the progress dialog is what starts the info request; each path ends by
                // showing the info dialog or a toast.
                final AudioItem trackItem = pendingTrackItem;
                if ( trackItem != null ) {
                    // Live streams are queried for stream status instead of reading tags from a
                    // file.
                    if ( trackItem.type.isLiveStream() ) {
                        // Query the stream's info, unless the last query returned the same error page
                        if ( isNewError(trackItem.uri) ) {
                            // Kept in the field so onSaveInstanceState can save the request while
                            // it runs.
                            pendingTrackItem = trackItem;
                            // The metadata callback shows the result; the error callback records
                            // the error page for codes -3 and -1 only.
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 info) {
                                    onStreamInfoResult(trackItem, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    if (code == -3 || code == -1) {
                                        // Stored for isNewError, which compares it with the stream
                                        // URI before the next query.
                                        lastErrorHtml = html;
                                    }
                                }
                            });
                            trackInfoTask = streamTask;
                            // The task is kept in trackInfoTask so canceling the progress dialog
                            // or destroying the activity can stop it.
                            streamTask.execute(trackItem.uri);
                            return;
                        }
                        // When isNewError says no, the stream is not queried and the dialog shows
                        // only the item's title and description.
                        onStreamInfoResult(trackItem, TrackInfo2.empty());
                        return;
                    }

                    pendingTrackItem = trackItem;
                    // Shared by the asset and remote tasks; it closes the progress dialog and
                    // shows the info dialog with what the task found.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // The task has finished
                            removeDialog(3);
                            pendingTrackItem = null;

                            // Copy any of the result fields that were returned by the task
                            trackInfoTitle = trackItem.title;
                            // A null result still opens the dialog, with empty artist, album and
                            // year.
                            if ( result != null ) {
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            // File tags have no stream status, so that row is hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            // Shows the info dialog, which onPrepareDialog fills from the fields
                            // set above.
                            showDialog(2);
                        }
                    };

                    // Assets are read locally through a file descriptor; everything else goes to
                    // the remote task below.
                    if ( trackItem.isAsset() ) {
                        // Read the info from the asset file
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilePath = trackItem.uri;
                            // Example: folder "sounds" and uri "a.mp3" give the asset path
                            // "sounds/a.mp3"; a null or empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if ( folder != null &&
                                    !"".equals(folder) ) {
                                assetFilePath = folder + "/" + assetFilePath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which leads to the fallback below.
                            assetTask.execute(getAssets().openFd(assetFilePath));
                            return;

                        } catch (IOException e) {
                            e.printStackTrace();

                            // The task fields are cleared at once, since the task never started.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Show the info that is known without the file
                            if ( handler != null ) {
                                // The fallback runs later on the handler, so the progress dialog
                                // is removed after showDialog has finished showing it.
                                handler.post(
                                    new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            pendingTrackItem = null;
                                            trackInfoTask = null;

                                            // Shows the title and description the playlist already
                                            // has, with every tag field empty.
                                            trackInfoTitle = trackItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    }
                                    );
                            }
                            return;
                        }
                    }

                    // Any other item is read remotely by its URI.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(trackItem.uri);
                    return;

                } else {
                    // Without an item nothing can be fetched; the progress dialog is removed and a
                    // toast explains why.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio266277.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Show the track info dialog for a stream, once its info has been retrieved.
     */
    private void onStreamInfoResult(final AudioItem item, final TrackInfo2 info) {
        // Clears the request at once; the dialog swap is posted to the handler so it runs on the
        // main thread even when the task calls back from another thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // Fills the fields first, so onPrepareDialog sees them when the info dialog is
                    // shown.
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(item.uri);
                }
            });
        }
    }

    /**
     * Turns stream status into the dialog fields: the title gets the current song and the
     * SHOUTcast row gets the listener and bitrate lines.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String status;
        // The empty info is recognized by identity, so only the instance returned by
        // TrackInfo2.empty() counts as no data.
        if ( info != null && info != TrackInfo2.empty() ) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song "S" give "Radio", two line separators, then
            // "S"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Builds five lines: online or offline, current and unique listeners, peak listeners,
            // maximum listeners, then the bitrate.
            status = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            // Without status data the dialog shows only the item title and hides the SHOUTcast
            // row.
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Streams have no file tags, so these rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description is shown in both cases.
        trackInfoDescription = item.description;
    }

    /**
     * Give the service the new playlist, keeping its current track selected.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list simply receives the new one below.
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                // A service list that matches neither the playlist field nor the new list belongs
                // to another screen and is left alone.
                if ( !servicePlaylist.matches((Object) playlist) ) {
                    if ( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // Tries to keep the service on its track: first its current index, then the
                    // item itself, then its URI, in the new list.
                    int startIndex = servicePlaylist.getCurrentIndex();
                    // The saved index is accepted only when the new list holds the same item at
                    // that position.
                    if ( startIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(startIndex), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            // Example: the playing item moved from index 2 to index 4 after a
                            // reload, so indexOf finds it at 4.
                            startIndex = newPlaylist.indexOf(currentItem);
                            if ( startIndex == -1 ) {
                                // Falls back to matching by URI when the item object is not found.
                                startIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if ( newPlaylist.isValidIndex(startIndex) ) {
                        newPlaylist.setCurrentIndex(startIndex);
                    }
                }
                // Copies the service's playback state onto the new list, so the rows show the
                // right play indicator.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new list replaces the service's list, whether or not a current track was found
            // for it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Compares its argument with the stored error page; true means different, and a null argument
     * always gives false.
     */
    private boolean isNewError(String error) {
        // Check if the string exists but differs
        return (error != null &&
                !error.equals(lastErrorHtml));
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, as given by the
     * cache service, exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        // Formatting is left to the shared time formatter.
        return TimeFormatter.format(position);
    }

    private void setCurrentTimeText(String text) {
        if ( currentTimeView == null ) {
            // Looked up on first use and reused after that.
            currentTimeView = findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private void showStatusText(String text) {
        // Stored even when the view cannot be found, so onSaveInstanceState still saves it.
        statusText = text;
        if ( titleView == null ) {
            // Looked up again after playTrackAt or onStop cleared the reference.
            titleView = findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(text);
        }
    }

    /**
     * Reads the row index saved by saveScrollPosition from this activity's own preferences,
     * defaulting to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if ( preferences != null ) {
            // Defaults to 0, the top of the list.
            int position = preferences.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, so restoreScrollPosition can bring the list back after a
     * reload or restart.
     */
    private void saveScrollPosition() {
        if ( layoutManager != null ) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so the top row is saved
            // instead.
            if ( position == -1 ) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {
                    // Written under the same key that restoreScrollPosition reads.
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service holds that
     * same list.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares with the Environment.MEDIA_MOUNTED value; read-only or missing storage counts as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Check if the current external storage state is "mounted"
        return ("mounted".equals(Environment.getExternalStorageState()));
    }

    /**
     * Only a phone type of NONE counts as no telephony; when the manager is unavailable the device
     * is assumed to have it.
     */
    private boolean hasTelephony() {
        // A Wi-Fi-only device has no phone type
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
            return (false);
        }
        return (true);
    }

    /**
     * Check if the app may modify system settings.
     */
    private boolean canWriteSystemSettings() {
        // Earlier Android versions need no special access
        boolean useSpecialAccess = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
        // From Android 6.0 changing system sound settings needs the special write settings access;
        // older versions grant it with the app.
        if ( useSpecialAccess ) {
            return (Settings.System.canWrite(this));
        } else {
            return (true);
        }
    }

    /**
     * Ask for permission to modify system settings, remembering the request to handle the result.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Save the request and the track index
        pendingRequestCode = requestCode;
        // Stored before the settings screen opens, so onActivityResult can continue with the same
        // track.
        pendingTrackIndex = trackIndex;

        // Display a dialog to ask permissions
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only OK opens the system screen; cancel or any other button drops the
                    // request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The result is handled in onActivityResult()
                            Intent prefsIntent = new Intent
                                (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Points the settings screen at this app's own package.
                            prefsIntent.setData(Uri.parse("package:com.evretec.ringtones"));
                            // Request code 50 is matched in onActivityResult.
                            startActivityForResult(prefsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel the pending operation
                            pendingRequestCode = -1;
                            // Clearing both fields means a later settings result does nothing.
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel the pending operation
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Shows a message with OK and Cancel; both buttons go to the same listener, which tells them
     * apart by the button ID.
     */
    private void showChoiceDialog(String promptMessage,
                                  DialogInterface.OnClickListener positiveClickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The dialog is built and shown in one chain, so callers get no handle to it.
        builder.setMessage(promptMessage)
            .setPositiveButton(android.R.string.ok, positiveClickListener)
            .setNegativeButton(android.R.string.cancel, positiveClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Handle the result of a request for storage permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the storage permission requests made by setRingtoneWithPermission for
        // the three sound types.
        switch (requestCode) {
            case 1:    // Ringtone
                // The result array can be empty when the request was interrupted, so its length is
                // checked before reading it.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the stored index, because the system callback does not carry the track.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:    // Notification sound
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:    // Alarm sound
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:    // Handle some other request
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


        // Reset the pending permission request and requested index
        pendingRequestCode = -1;
        // Cleared after every result, including codes that belong to the superclass.
        pendingTrackIndex = -1;
    }

    /**
     * Handle the return from the system settings permission screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 50 is the request code used for the write settings screen.
        if ( requestCode == 50 ) {
            boolean hasWriteSettingsPermission =
                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                    Settings.System.canWrite(this)	:
                    true);
            // The system screen's result code is not used; access is checked directly instead.
            if ( hasWriteSettingsPermission ) {
                // Handle the pending operation, if there is one
                if (pendingRequestCode != -1
                    && pendingTrackIndex != -1) {
                    // Runs the same step as a context menu choice, which now goes on to the
                    // storage permission check.
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                // Drop the pending operation
                pendingRequestCode = -1;
                // Without access, the request is dropped.
                pendingTrackIndex = -1;
            }
        }

        // Every result is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that a configuration change is pending
        configChanging = true;

        // The flag is the only change; the returned object comes from the superclass.
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Stops playback unless the screen is only being recreated, and cancels any info request that
     * is running.
     */
    @Override
    public void onDestroy() {
        // Stop playback, unless this is a configuration change
        if ( audioService != null &&
                !configChanging ) {
            // Only a playing service is sent a stop request.
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio266277.this, audioService.getClass());
                startService(intent);
            }
        }

        // Cancel any existing track task
        if (trackInfoTask != null) {
            // Stops the info task so its callback does not show a dialog on a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Drops the service reference; any binding has already been released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Binds the service and registers the three receivers, all undone in onStop.
        super.onStart();

        // Update the field for the stream type
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if ( !serviceBound &&
                !serviceStarted ) {
            // serviceStarted is set before binding, so a second onStart before the connection
            // arrives does not bind again.
            serviceStarted = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the soundboard service if it is not running; the connection
            // callback then sets audioService.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            // Exactly the five actions handled by AudioServiceReceiver are registered here.
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with the local manager, so only broadcasts sent through
                // LocalBroadcastManager in this process reach it.
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Registers for the two results of the ringtone service.
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Registers for the five playlist manager replies that PlaylistManagerReceiver
            // handles.
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266277.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves the playlist, cancels the cache pass, unbinds the service and unregisters the
        // receivers.
        super.onStop();

        // Save the playlist, if necessary
        if ( playlistExpandable &&
            !Audio266277_PlaylistManager.isSavingOrExpanding(this) ) {
            // Saving is skipped while the manager is already saving or expanding; an expansion
            // saves by itself.
            savePlaylist();
        }

        if ( cacheTask != null ) {
            // Stops the cache pass, whose isCancelled checks end the loop.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the service
        if (serviceBound) {
            // Unbinding resets both flags so that the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and cleared, so onStart can register a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Discard UI references
        titleView = null;
        // The views may belong to a layout that is replaced before the screen returns, so the
        // references are dropped and looked up again later.
        seekBar = null;

        // Stop any running activity indicator
        stopRefreshSpinner();
    }

    @Override
    public void onPause() {
        // Stops playback when the screen is paused while the device rotation is unchanged since
        // creation.
        super.onPause();

        // Stop playback when leaving, unless the device is only being rotated
        if ( audioService != null && audioService.isPlaying() ) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if ( display != null ) {
                int rotation = display.getRotation();
                // Example: created at rotation 0 and still at 0 means the user is leaving, so
                // playback stops; a change to 1 means a rotation, so it keeps playing.
                if ( initialRotation == rotation ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // Saved on every pause, so a restart or reload returns to the same rows.
        saveScrollPosition();
        // Reset on each pause; the flag is set again if the system retains state for a
        // configuration change.
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        // When the screen returns, an expanded list is expanded again, and a saved one is reloaded
        // if it is at most a day old.
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.reset();
            PlaylistStatus status = Audio266277_PlaylistManager.readStatus(this);
            // EXPANDED status leads to a new expansion, and the method returns so no load is sent
            // as well.
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                // Same one-day limit as a fresh start in onCreate.
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        // No resume work beyond the superclass.
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is left to the superclass.
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 is ignored, so an earlier swatch color is kept.
        if ( swatchColor != -1 ) {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout when the superclass asks for it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the same title as the toolbar.
        return getString(R.string.Audio266277_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The fixed type name reported to analytics.
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false turns off the superclass's custom window color handling.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // This screen uses the toolbar.
        return true;
    }
}
