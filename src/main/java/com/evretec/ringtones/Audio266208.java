/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound player
 * service, with the playlist, the service and the cache service held in shared fields. When the
 * track resource arrays can be expanded, the playlist comes from a separate playlist manager
 * service, which reports LOADED, NOT_LOADED, EXPANDED and ERROR back as local broadcasts;
 * otherwise it is built at once from the arrays. onStart binds the player and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so service and broadcast
 * work only happens between those two calls. Row context menus can set a track as ringtone,
 * notification or alarm sound after a write-settings check and then a storage-permission check,
 * both of which can leave and later resume through stored pending state. A track-info flow fetches
 * metadata in a task and shows the result in a managed dialog that survives recreation.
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so every list row sends taps back into onItemClick, which plays the
 * row, and long presses into onCreateItemContextMenu, whose choices come back in
 * onContextItemSelected.
 */
public class Audio266208 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it has to be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The receiver fields are non-null only between onStart and onStop; onStart checks them for
     * null so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTitle; it is saved in the instance state and put back on the title
     * view in onCreate after recreation.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop; onPostExecute checks isCancelled so a cancelled sync does
     * not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private View trackInfoView;
    /**
     * Set from onToolbarSwatchReady only when the reported color is not -1.
     */
    private int toolbarColor;
    /**
     * True when refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu then expands the refresh action view and showRefreshProgress clears the
     * flag once it can expand the item directly.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set together with
     * playlistExpandable in onCreate and survives recreation in the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * -1 means not resolved yet; onCreate fills it from ThemeHelper, and the share texts use it to
     * look up the app name.
     */
    int themeId = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause; while true,
     * onDestroy and onUserLeaveHint do not send the stop action, so a configuration change keeps
     * playback running.
     */
    private boolean retainingInstance;
    /**
     * URL of the last stream whose metadata fetch failed with code -1 or -3; hasNewBadPage
     * compares against it so that stream is not queried again, and it is carried across recreation
     * under the key LastBad7Html.
     */
    volatile String lastBadPage;

    private Playlist playlist;

    /**
     * Refreshed from the podcast preferences in onStart, while the intents and service fields in
     * this class set the player type to the literal 1.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The allow flags gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected; sharing from a row and the toolbar share action start off, the three
     * sound types start on.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;
    private boolean blinkVisible = false;

    @Override
    public void onItemClick(int index) {
        // A negative index, such as -1 for a row with no adapter position, is ignored before
        // anything is played.
        if (index < 0)
            return;
        
        playTrackAt(index);
        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each menu entry uses the row index as its item id and the action as its group id (1
        // ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes; an
        // invalid index yields an empty menu.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        final AudioItem item = playlist.getItem(index);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry appears only on devices reporting a phone type, while notification
        // and alarm sounds are offered everywhere.
        if (allowRingtone && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (allowNotificationSound)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (allowAlarmSound)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (allowShare)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * These three values serve as context-menu group ids, as the typeId stored by
     * requestWriteSettings and as runtime-permission request codes, so onRequestPermissionsResult
     * can map a result straight back to the sound type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Remembers which sound type and row to set while the user is away on the write-settings
     * screen or in a permission dialog; -1 in either means nothing is pending, and every denial,
     * cancel or completed request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * The trackInfo fields are the content of the track-info dialog; onSaveInstanceState stores
     * them and onCreate reads them back, so the dialog can be refilled after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while metadata is being fetched for a row; it is saved as a Parcelable so a
     * recreated activity knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * True while the track-info dialog is on screen; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * When true, the next service connection or list refresh with no autoplay track starts track
     * 0; onCreate resets it to false.
     */
    private boolean refreshPending;

    private static boolean sEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266208_activity_title);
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
        // Reachability of the parent screen is decided by the shared static ParentChecker for the
        // "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate; several handlers call getAdapter on it without a null check, so they
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // handle pending ringtone setting
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleSetRingtone(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Without the permission the pending action is dropped, so a later grant from
                // elsewhere does not set a sound unexpectedly.
                pendingRequestCode = -1;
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

        // The view ids are compared one by one; any id not listed falls through with no effect.
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands the whole playlist to the service and starts at the playlist's current
            // index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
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
            // When the service is already on this playlist, the rewind goes to the service;
            // otherwise only the local cursor moves back and the list redraws to mark the new
            // current row.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors the previous branch: skip goes to the service, or the local cursor advances
            // with reason MANUAL.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; setShuffleMode pushes the mode to
            // the service and the playlist, persists it and shows the toast message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                final String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(newMode, message);
            } else {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                final String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newMode, message);
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        // The item id is the row index set in the context menu; -1 marks an item that did not come
        // from a row menu and goes to the superclass.
        final int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Group 6 only stores the item and shows the progress dialog; the actual fetch starts in
        // onPrepareDialog when that dialog is prepared.
        if (item.getGroupId() == 6) { // show track info
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (item.getGroupId()) {
            // Setting a sound first needs write-settings permission; canWriteSettings is always
            // true below API 23, otherwise requestWriteSettings stores the pending action and it
            // resumes in onActivityResult.
            case REQUEST_RINGTONE_PERMISSION:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        handleSetRingtone(REQUEST_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }
               break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        handleSetRingtone(REQUEST_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        handleSetRingtone(REQUEST_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_PERMISSION, index);
                    }
                }
                break;
            // Sharing a row sends a plain-text ACTION_SEND built by describeItem; a missing
            // playlist or item shows a toast and no intent is started.
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
            // Download-and-play builds a play intent, wraps it in a PendingIntent and gives it to
            // the cache service to fire when the download ends; a second PendingIntent to reload
            // the saved playlist file travels with it. Streams and non-cacheable items are
            // skipped.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        Intent intent = null;
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the load and play PendingIntents stay distinct instead of one replacing
                        // the other.
                        final int requestCode = RequestCodes.next();
                        final Playlist queue = playlist;
                        final String name = audioItem.title;
                        intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (queue != null)
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", queue.id);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266208_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty())
                            intent.putExtra("com.evretec.ringtones.extra.TITLE", name);
                        Intent loadIntent = Audio266208_PlaylistManager.createLoadIntent(this, "Audio266208_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                            // PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            final String eventName = getEventName();
                            final String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download file for later listening
            {
                // Download for later uses the same cacheable, non-stream rule but sends AUTOPLAY
                // false and no play intent.
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(index);
                    if (item2 != null && item2.isCacheable() && !item2.type.isStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item2.url);
                        } else {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: // cancel download
                // Cancelling needs a bound cache service; unlike the download cases there is no
                // intent fallback, so nothing happens while it is unbound.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item2 = this.playlist.getItem(index);
                    if (item2 != null) {
                        this.cacheService.cancelDownload(item2.url);
                    }
                }
                break;
            case 14:
            case 15: // play track
            {
                playTrackAt(index);
                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case 16: // pause track
            {
                // Pause and stop act only when the service is on this playlist and the row is the
                // current track, so menus on other rows cannot stop the playing one.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: // stop track
            {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: // remove track from cache
            {
                // Removing from cache resets the player first when this row is the one loaded,
                // then marks the cached size as 0; the list redraws only when one of these paths
                // ran.
                boolean doRefresh = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(index), 0);
                        }
                        doRefresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(index), 0);
                        doRefresh = true;
                    }
                }
                if (doRefresh) {
                    final RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }
            case 19: // delete cached file
            {
                // Deleting the cached file goes to the bound cache service when present, otherwise
                // through a DELETE intent carrying the item URL.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass presumably sets the layout, so the views looked up below exist only after
        // this call.
        super.onCreate(savedInstanceState);

        // Becomes true when the saved state shows the track-info dialog was open or a fetch was
        // running; the playlist load below then passes a maximum age of 0 instead of one day.
        boolean isConfigurationChange = false;

        // handle broadcasts from AudioService and AudioCacheService
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266208_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value other than -1 is kept.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        // Keys must match those written in onSaveInstanceState; missing booleans read as false and
        // the scroll offset as 0.
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isConfigurationChange = showingTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isConfigurationChange = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Autoplay and the notification flag are read only on a fresh launch, so recreation does
        // not start the requested track again.
        if (intent!=null && savedInstanceState==null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Three cases: the manager is idle and the playlist is expandable, so a saved copy is
        // loaded if fresh enough; the playlist is fixed, so it is built now from the arrays; or
        // the manager is busy, so nothing new is started and only the flags and spinner are
        // restored.
        if (!Audio266208_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266208_track_types, R.array.Audio266208_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a normal launch this passes 86,400,000 ms; a load result arrives later as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
                long expirationAge = !showingTrackInfo && !isConfigurationChange ? EXPIRATION_AGE : 0;
                loadPlaylistIfStale(expirationAge);
            } else {
                // The fixed playlist takes the stored repeat and shuffle modes, so the list shows
                // the user's last choice before the service connects.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio266208/playlist_8";
                final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio266208_track_files, R.array.Audio266208_track_titles, R.array.Audio266208_track_descriptions,
                                R.array.Audio266208_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // After recreation during a load the flags come from the saved state, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState==null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266208_track_types, R.array.Audio266208_track_files);
            }
            if (Audio266208_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation seen at creation lets onPause tell an orientation change from the user
        // leaving.
        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();
        if (display!=null)
            displayRotation = display.getRotation();
        
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed by id: DIALOG_TRACK_INFO inflates an empty layout that
        // onPrepareDialog fills, and both dismissal paths clear showingTrackInfo so it is not
        // reopened after recreation.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch, forgets the item and
                // removes the dialog, so the next showDialog builds a fresh one and
                // onPrepareDialog starts a new fetch; with no task running, cancel does nothing
                // extra.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            // Progress requested before the menu existed is applied now that the refresh item is
            // available.
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
		// The content ad slot is reloaded when the superclass reports a delayed ad load.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
    
    /**
     * serviceStarting is set as soon as a bind is requested so onStart does not issue a second
     * bind before the connection arrives; onStop resets both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef, so
            // the service must hand out that binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist musicPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist matching ours, the service's
                // instance is adopted so its current index and state show in the list; an empty or
                // missing service playlist is replaced with ours instead.
                if (musicPlaylist != null && musicPlaylist.size() != 0) {
                    if (playlist!=null && playlist.isSameAs(musicPlaylist)) {
                        playlist = musicPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(musicPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay track wins over a pending refresh; either one is consumed
                // here so it plays only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader pendingLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it and deleted.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266208_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means unknown; the text then reads 0:00 while the bar still
                    // receives -1.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater reposts itself every 1000 ms only while the service reports
                    // playing, so pausing or stopping ends the loop until it is posted again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio266208.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Broadcasts from the player are ignored unless the service is on this playlist, so another
     * screen's playback does not redraw this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            // A state change only redraws the rows; the state and player type extras are read but
            // the adapter works out the display itself.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                final int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and look the time view up lazily, since
                // onStop clears seekBar and the view may not be cached yet.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text and are kept in statusText, so they are
                // shown again after recreation.
                final String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
        
    }
    
    /**
     * Handles results of the playlist manager service; LOADED and EXPANDED both swap in the
     * manager's current playlist while keeping the activity's repeat and shuffle modes, and only
     * LOADED saves afterwards.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one matching the old list. Example: the service plays the old version of this
                // list, so the new list is handed to it below.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist myPlaylist = Audio266208_PlaylistManager.getCurrentPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy leads to a full expansion, which ends in PLAYLIST_EXPANDED
                // or ERROR.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED does not save here because expandPlaylist asks the manager to save
                // after expanding; the refresh spinner is hidden at the end even when no playlist
                // came back.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist myPlaylist = Audio266208_PlaylistManager.getCurrentPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshProgress();
            } else if ("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name is converted with valueOf, so a name that is not a
                    // PlaylistStatus constant throws; only ERROR_EXPANDING changes the UI, by
                    // ending the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    @Override
    public void onDestroy() {
    
        // Playback is stopped when the activity is finally destroyed, but not when it is being
        // recreated for a configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, Audio266208.this, audioService.getClass()));
        }
        // The metadata task is cancelled so its callback does not try to show a dialog on a
        // destroyed activity.
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // handledItem starts true; cases that cannot act set it false so the superclass gets the
        // item.
        final int id = item.getItemId();
        boolean handledItem = true;
        
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // Repeat and shuffle menu items need a playlist; without one they are passed to
                // the superclass, and these paths show no toast because the message is null.
                if (playlist!=null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handledItem = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handledItem = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handledItem = false;
                break;
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist!=null)
                    setShuffleMode(shuffleMode, null);
                else
                    handledItem = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist!=null)
                    setShuffleMode(shuffleMode, null);
                else
                    handledItem = false;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can return to the
                // same row when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio266208.this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String listeningTo = "";
                // With a loaded track the text is "listening to" plus the service's title, skipped
                // when it equals the no_track string, and a remote item's URL is appended after a
                // space; otherwise the playlist's current row is described.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getTrackTitle();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, currentTrack);
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the app instead.
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            default:
                handledItem = false;
        }

        return handledItem || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text. Example: title "Bell", album "Chimes", no artist or year gives "Bell
     * (Chimes)"; with artist "Ann" as well it gives "Bell (Ann, Chimes)". A remote item adds a
     * space and its URL; without a title only the URL is used, and a null item yields an empty
     * name inside the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String newTitle = "";
        if (item != null) {
            final String title = item.title;
            if (title!=null && title.length() > 0) {
                newTitle = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist!=null && artist.length() > 0;
                final boolean hasAlbum = album!=null && album.length() > 0;
                final boolean hasYear = year!=null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    newTitle += " (";
                    if (hasArtist) {
                        newTitle += artist;
                        if (hasAlbum)
                            newTitle += ", " + album;
                        if (hasYear)
                            newTitle += ", " + year;
                    } else if (hasAlbum) {
                        newTitle += album;
                        if (hasYear)
                            newTitle += ", " + year;
                    } else if (hasYear)
                        newTitle += year;
                    newTitle += ")";
                }
                if (item.isRemote()) {
                    if (newTitle.length() > 0)
                        newTitle += " ";
                    newTitle += item.url;
                }
            } else {
                final String url = item.url;
                if (url!=null && url.length() > 0) {
                    newTitle = item.url;
                }
            }
        }
        return getString(R.string.listening_to, newTitle);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving while playing stops playback unless the display rotation differs from the one
        // recorded in onCreate, which is taken as an orientation change.
        if (audioService != null && audioService.isPlaying()) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display!=null) {
                final int currentRotation = display.getRotation();
                if (displayRotation == currentRotation) // not an orientation change
                    startService(new Intent(audioService.getStopAction(), null, Audio266208.this, audioService.getClass()));
            }
        }
        // The list position is stored on every pause so refreshList can restore it, and
        // retainingInstance returns to false until the next configuration change.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView!=null) {
                    TextView textView;
                    View titleHeading;
                    View titleLine;

                    // display title
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView!=null)
                        textView.setText(trackInfoTitle!=null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // display artist
                    titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                    titleLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist!=null && trackInfoArtist.length() > 0) {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.GONE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.GONE);
                        if (textView!=null)
                            textView.setVisibility(View.GONE);
                    }

                    // display album name
                    titleHeading = trackInfoView.findViewById(R.id.album_heading);
                    titleLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum!=null && trackInfoAlbum.length() > 0) {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.GONE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.GONE);
                        if (textView!=null)
                            textView.setVisibility(View.GONE);
                    }

                    // display year created
                    titleHeading = trackInfoView.findViewById(R.id.year_heading);
                    titleLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear!=null && trackInfoYear.length() > 0) {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.GONE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.GONE);
                        if (textView!=null)
                            textView.setVisibility(View.GONE);
                    }

                    // display internet radio info
                    titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast!=null && trackInfoShoutcast.length() > 0) {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.GONE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.GONE);
                        if (textView!=null)
                            textView.setVisibility(View.GONE);
                    }

                    // display description
                    titleHeading = trackInfoView.findViewById(R.id.description_heading);
                    titleLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription!=null && trackInfoDescription.length() > 0) {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.VISIBLE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.VISIBLE);
                        if (textView!=null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted Runnable so it runs
                            // after the dialog has laid out its text.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView!=null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleHeading!=null)
                            titleHeading.setVisibility(View.GONE);
                        if (titleLine!=null)
                            titleLine.setVisibility(View.GONE);
                        if (textView!=null)
                            textView.setVisibility(View.GONE);
                    }

                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Streams are queried only when their URL is not the last one that failed; a
                // failed URL goes straight to an empty-info dialog. Non-streams read tags from an
                // asset file or a remote URL.
                if (trackInfoItem!=null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isStream()) {
                        if (hasNewBadPage(item.url)) {
                            trackInfoItem = item;
                            final StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {

                                @Override
                                public void onMetadata(TrackInfo2 shoutcastInfo) {
                                    showTrackInfoLater(item, shoutcastInfo);
                                }

                                @Override
                                public void onError(String url, int responseCode) {
                                    // Codes -1 and -3 both record the URL, with -3 falling through
                                    // to the -1 case, so repeat requests for that stream skip the
                                    // network call.
                                    switch (responseCode) {
                                        case -3:
                                        case -1:
                                            lastBadPage = url;
                                    }
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfoLater(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoCallback metadataTaskCallback = new TrackInfoCallback() {

                            // Non-stream results fill title, artist, album and year; a null info
                            // leaves those fields empty and the info dialog opens anyway.
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoItem = null;
                                trackInfoTitle = item.title;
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
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(metadataTaskCallback);
                            trackInfoTask = assetTask;
                            AssetFileDescriptor afd;
                            try {
                                String pathname = item.url;
                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder "sounds" and url "bell.mp3" open
                                // "sounds/bell.mp3".
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    pathname = folder + "/" + pathname;
                                afd = getAssets().openFd(pathname);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoItem = null;
                                            trackInfoTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask streamTask = new RemoteInfoTask(metadataTaskCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.url);
                        }
                    }
                } else {
                    // With no item to query, the progress dialog is removed in a posted Runnable
                    // and a toast reports the failure.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio266208.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                }
                break;
            }
        }
    }

    private void showTrackInfo(AudioItem item, TrackInfo2 shoutcastInfo) {
        // Removes the progress dialog and fills the info fields. TrackInfo2.empty() is compared by
        // reference, so only that shared instance counts as no stream info; otherwise a non-empty
        // song title is added below the item title after two line separators, and the details list
        // online status, current and unique listeners, peak, maximum and bitrate, one per line.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        String trackInfoDetails = "";
        if (shoutcastInfo!=null && shoutcastInfo!= TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            
            if (shoutcastInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            
            int onlineStatus = shoutcastInfo.status;
            trackInfoDetails = getString(onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = trackInfoDetails;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        hasNewBadPage(item.url);
    }

    private void savePlaylist() {
        // The manager's current playlist is set before the SAVE intent is sent, so the service
        // writes this instance to the JSON file.
        final Intent intent = new Intent("com.evretec.ringtones.Audio266208.PlaylistManager.action.SAVE", null, this, Audio266208_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266208_playlist.json");
        Audio266208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the new playlist to the service, carrying over the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist before calling, so isEqualTo compares the service's list with
        // the new one. When they differ but isSameAs matches, the service's track is found by its
        // current index, then by item, then by URL, and set as the new list's cursor if valid; a
        // service list that does not match makes the method return without handing anything over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied so the new list shows the same playing or
                // paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private boolean cachedFileExists(String filename) {
        // False with no bound cache service or an empty name, otherwise checks the file at the
        // path the cache service reports.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up lazily and cached.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status re-expands, while
        // SAVED reloads the file when it is older than one day.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio266208_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(EXPIRATION_AGE);
            }
        }
    }
    
    /**
     * Dialog ids for showDialog and removeDialog; they are distinct from each other and from the
     * superclass's dialogs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item in the repeat submenu that matches the current mode; OFF is the
        // default when the mode is none of the others.
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem subItem = subMenu.findItem(checkedId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes match those passed by handleSetRingtone, and the row index comes from
        // pendingItemIndex stored before the request; a denial or empty result sets nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
     */
    private static final long EXPIRATION_AGE = 60 * 60 * 24 * 1000; // one day
    /**
     * Track index requested by the launching intent, -1 for none; refreshList or the service
     * connection plays it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 until onCreate reads the display, in which case onPause never matches it and does not
     * stop playback.
     */
    private int displayRotation = -1;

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
        // Marks that the activity is being recreated for a configuration change so the stop logic
        // in onDestroy and onUserLeaveHint skips playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle managedState) {
        super.onSaveInstanceState(managedState);

        // The item is stored only while a fetch is running; onCreate treats its presence as a sign
        // that a configuration change interrupted the fetch.
        if (trackInfoItem != null)
            managedState.putParcelable("GettingTrackInfo", trackInfoItem);
        managedState.putString("LastBad7Html", lastBadPage);
        managedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView!=null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view!=null) {
                trackInfoScrollY = view.getScrollY();
                managedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        managedState.putString("TrackInfoTitle", trackInfoTitle);
        managedState.putString("TrackInfoAlbum", trackInfoAlbum);
        managedState.putString("TrackInfoArtist", trackInfoArtist);
        managedState.putString("TrackInfoYear", trackInfoYear);
        managedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        managedState.putString("TrackInfoDescription", trackInfoDescription);
        managedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        managedState.putBoolean("NeedRefreshAction", needRefreshAction);
        managedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        managedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding happens once per start cycle; the START intent asks for player type 1 and
        // BIND_AUTO_CREATE creates the service if needed.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls without onStop do not double-register.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266208.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding, so a
        // second save does not run alongside it.
        super.onStop();
        if (playlistExpandable && !Audio266208_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player is unbound only when a connection was made; view references are dropped so
        // setTitle and the receivers look the views up again after the next start.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing home or switching away stops playback unless a configuration change is in
        // progress.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }
    
    /**
     * Created when the activity is constructed, so it posts to the main thread where dialogs must
     * be handled.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the cache service's per-URL records with the playlist in the background and
     * returns a Boolean saying whether anything changed; the audio field must be set before
     * execute, and the result redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio266208 audio;
        
        @Override
        protected void onCancelled() {
            
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (audio.playlist != null && audio.cacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With no player service: a pinned item stays pinned only if caching is on and its
                // file exists; an unpinned, downloaded item becomes pinned if kept, otherwise its
                // state returns to NONE; items in other states are left alone.
                if (audio.audioService == null) {
                    final int count = audio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (audio.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (keepCached && audio.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    audio.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepCached && audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.cacheService.setItemPinned(uri, true);
                                    } else {
                                        audio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // check against playlist
                    final boolean samePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no row counts as current.
                    final AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = audio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (audio.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cached = keepCached && audio.cachedFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        audio.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = keepCached && audio.cachedFileExists(cacheItem.fileName);
                                    if (cached) {
                                        audio.cacheService.setItemPinned(uri, true);
                                        changed = true;
                                    } else {
                                        audio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream())
                                        audio.cacheService.downloadFile(item.url);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // restore state after process killed while playing or switching playlists
                                    if (!samePlaylist || !isCurrent) {
                                        audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's record mirrors the player: streaming or playing,
                            // or paused; when the player is neither, the loop continues without
                            // counting a change.
                            if (samePlaylist && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                final AudioCacheService service = audio.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (audio.recyclerView!=null) {
                    final RecyclerView.Adapter<?> adapter = audio.recyclerView.getAdapter();
                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private boolean isPlayingPlaylist() {
        // True when the service holds this playlist, whether or not it is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Second stage after write-settings: storage permission. The type and row are stored first; if
     * a rationale is needed a choice dialog asks before the request, otherwise the request goes
     * straight out and the answer comes back in onRequestPermissionsResult.
     */
    private void handleSetRingtone(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String description = getString(R.string.file_save_permission_request);
                showChoiceDialog(
                    description,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio266208.this,
                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                   pendingRequestCode);
                                    break;
                                }
                                default:
                                    Audio266208.this.pendingRequestCode = -1;
                                    Audio266208.this.pendingItemIndex = -1;
                                   break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio266208.this.pendingRequestCode = -1;
                            Audio266208.this.pendingItemIndex = -1;
                        }
                    }
                );


            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }
    
    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and telephony for the ringtone type only. Passing all starts the ringtone service with the
     * item, the playlist folder and the RingtoneManager type; each failure shows its own toast.
     */
    private void setRingtoneFor(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist!=null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item!=null) {
                    if (item.type.isStream()) {
                        Toast.makeText(
                                Audio266208.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                            Audio266208.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            Audio266208.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Audio266208.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Audio266208.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private MenuItem refreshMenuItem;

    /**
     * The manager loads the saved file only if it is younger than expirationAge milliseconds and
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long expirationAge) {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266208.PlaylistManager.action.LOAD", null, this, Audio266208_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266208_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationAge);
        startService(intent);
    }

    /**
     * The manager is seeded with an empty playlist carrying the name, modes and owner before the
     * EXPAND intent, which passes the resource ids of the track arrays and asks for a save
     * afterwards; the spinner runs until EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266208_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio266208/playlist_8";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio266208_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266208_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266208_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266208_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266208_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266208_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void playTrackAt(int index) {
        // The cursor moves even when no service is bound, but playback starts only when the
        // adapter has an item at that index and the service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio266208.this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped so the next setTitle looks it up again.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the list keeps its
     * adapter. Autoplay happens only when the service is stopped, or paused on a different playlist.
     * refreshPending is cleared only when one of the two branches ran.
     */
    private void refreshList() {
        if (recyclerView==null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266208));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved list position is applied on every refresh, including the first one after
        // onCreate.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (refreshPending) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the playlist and the shared preferences file; commit
        // writes synchronously, so the next getRepeatMode sees it.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        final SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace its text instead of queuing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(Audio266208.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Same steps as setRepeatMode, under the key SHUFFLE_MODE.
        if (audioService != null)
            audioService.setShuffleMode(mode);
        if (playlist != null)
            playlist.shuffleMode = mode;
        final SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio266208.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode supplies OFF for a missing key, so the playlist, service and OFF
        // fallbacks apply only when getSharedPreferences returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode, the stored value wins and the fallbacks apply only when no
        // preferences object is returned.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        // A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreScrollPosition() {
        // Uses the activity's own preferences, key listIndex, default 0, so the first launch
        // starts at the top.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager!=null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager!=null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Setting a sound needs external storage in the MEDIA_MOUNTED state; read-only media does
        // not count.
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showChoiceDialog(String description, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons go to the same listener, which tells them apart by the which argument; back
        // or outside taps go to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone entry is still
        // offered.
        return telephonyManager==null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name for toasts; any other type throws
        // IllegalArgumentException.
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
    
    private void showRefreshProgress() {
        // If the refresh item exists its action view is expanded now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        boolean showActionView = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showActionView = false;
        }
        startProgressWhenReady = showActionView;
    }

    private void hideRefreshProgress() {
        // Collapses the spinner if the item exists and always cancels a remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        final boolean canWriteSettings;
        // Below API 23 the write-settings permission is granted at install time; from API 23 the
        // user grants it on a system screen, checked through Settings.System.canWrite.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWriteSettings = true;
        } else {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Activity request code for the system write-settings screen, distinct from the permission
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the pending action, then asks the user; OK opens the system write-settings screen for
     * this package and the result arrives in onActivityResult, while negative or cancel clears the
     * pending state.
     */
    private void requestWriteSettings(int typeId, int index) {
        this.pendingRequestCode = typeId;
        this.pendingItemIndex = index;
        final String description = getString(R.string.write_settings_permission_request);
        showChoiceDialog(description,
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE: {
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                         startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                         break;
                                     }
                                     default:
                                         Audio266208.this.pendingRequestCode = -1;
                                         Audio266208.this.pendingItemIndex = -1;
                                         break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener() {

                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 Audio266208.this.pendingRequestCode = -1;
                                 Audio266208.this.pendingItemIndex = -1;
                             }
                         }
        );
    }

    private Toast toast = null;

    private void setTitle(String text) {
        // Keeps the text in statusText so it can be saved, then writes it to the lazily found
        // title view.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(text);
    }

    private void showTrackInfoLater(final AudioItem item, final TrackInfo2 shoutcastInfo) {

        // Clears the task and item at once so a cancel of the progress dialog no longer affects
        // this result, then posts showTrackInfo to the handler to run after the current work.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio266208.this.showTrackInfo(item, shoutcastInfo);
                }
            });
        }
    }
    
    private int flagsA = -536870913;
    private int flagsB = -536870913;
    
    /**
     * True for any non-null URL that differs from the last failed one. Example: after "a" failed,
     * "b" returns true and "a" returns false; null always returns false.
     */
    private boolean hasNewBadPage(String url) {
        return url!=null && !url.equals(lastBadPage);
    }

	private static String getEventName() {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
	}

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no color was found, which leaves the previous toolbar color in place.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }
    
}
