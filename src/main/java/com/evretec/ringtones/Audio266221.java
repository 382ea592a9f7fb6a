/*
 * Shows a list of audio tracks that the user can play through a bound audio service, and can set
 * as ringtone, notification or alarm sound. The playlist is either built at once from resource
 * arrays or, when those arrays call for expansion, loaded or expanded by a playlist manager
 * service that answers with local broadcasts; PlaylistManagerReceiver installs each result and
 * syncs it with the audio service. Playback commands go to the service as intents through
 * startService, while the binding made in onStart gives direct access for state queries. Setting a
 * sound runs through a write-settings check, then a storage-permission check, then
 * SetRingtoneService, with pendingRequestCode and pendingTrackIndex carrying the request across
 * each asynchronous step. Track info uses dialog 3 as the progress step and dialog 2 as the
 * result, and its fields are kept in the instance state bundle.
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
 * List screen that wires the playlist adapter's click and context-menu callbacks, the playback
 * buttons, the options menu and three local broadcast receivers to one shared set of fields. Most
 * of its state lives between lifecycle calls, so onStart, onStop, onPause and onDestroy must stay
 * paired as they are.
 */
public class Audio266221 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;

    /**
     * One shared checker for all instances; isParentReachable asks it with the fixed key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. It is replaced whenever the manager reports a loaded or expanded
     * playlist, and onServiceConnected swaps in the service's own instance when the two match, so
     * both then share the current index and modes.
     */
    private Playlist playlist;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; it stays null until the first
     * binding completes, so every use checks it first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Several context actions call it directly when it is present and
     * otherwise send an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the track arrays require expansion by the playlist manager; it decides whether
     * onStop saves, onRestart reloads and onCreate loads rather than building the playlist
     * directly.
     */
    private boolean playlistExpandable;

    /**
     * Inflated with dialog 2 and read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open; cleared by its OK button and cancel listener, and saved
     * so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
                    trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is under way; it is saved under
     * "GettingTrackInfo" so onCreate can force a fresh playlist load after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;

    // Address of the stream whose info last failed to load; its info is not fetched again.
    volatile String lastBadHtml;

    private PlaylistLoader playlistLoader;

    /**
     * Remembers that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps or removes the refresh item when the options menu is built; it is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track plays as soon as both the list and the service are ready;
     * onServiceConnected and refreshList clear it once acted on.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so onDestroy and
     * onUserLeaveHint can tell a configuration change apart from leaving and leave playback
     * running.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;

    private Toast toast = null;

    private String statusText;

    /**
     * Ringtone request carried across permission steps: the code is the context-menu group 1, 2 or
     * 3 and the index is the track. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so the initial value lasts only until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int defaultSeekX = -536870913, defaultSeekY = -536870913;

    private TextView titleView, currentTimeView;
    private SeekBar seekBar;

    /**
     * serviceBound tracks a live binding; serviceStarting marks that bindService was already
     * called, so onStart and playTrack do not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature flags that gate the context-menu entries; with shareEnabled false the share group 4
     * is never added, and with shareInActionBar false the share item is removed from the options
     * menu.
     */
    private boolean ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareEnabled = false,
            shareInActionBar = false;

    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeHelper.
     */
    int themeColor = -1;

    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Display rotation at creation; onPause compares it with the current rotation to guess whether
     * the pause comes from a rotation.
     */
    private int initialRotation = -1;

    /**
     * Track to start on launch, read from the "AutoPlayTrack" extra on a fresh start; -1 means
     * none. onServiceConnected or refreshList consumes it, whichever finds both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    // Toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The visibility applied is the value before the flip, so successive ticks
                // alternate: a true value shows the text and the next tick hides it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar still gets -1 and the text
                    // resets to "0:00" instead of formatting a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The update loop reschedules itself only while playing, so it stops by itself
                    // after a pause or stop and must be posted again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio266221.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as a row with no adapter position, is ignored so no play intent
        // is sent for it.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can persist it. The view is looked up
     * again on demand because onStop and playTrack drop the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily for the same reason, so it works after the layout has been rebuilt.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first so the list can mark the row even if nothing plays.
     * Playback needs a connected service: the playlist is handed over, autoplay is switched off,
     * and a PLAY intent with TRACK_INDEX is sent through startService so the service keeps running
     * past the binding. If the service is not yet connected, only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            Audio266221.this.startService(playIntent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            titleView = null;
            // Binds only when no binding exists; serviceStarting records the attempt so onStart
            // does not bind again.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * ringtoneType here is a RingtoneManager TYPE_ constant, not the 1 to 3 group code. Checks run
     * in this order: storage mounted, playlist present, index valid, not a live stream, and a
     * telephony radio for TYPE_RINGTONE. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams have no file to copy, so they are rejected with the type name
                    // filled into the message.
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio cannot take a ringtone, while notification and
                    // alarm sounds are still allowed.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Takes over the bound service and hands it the playlist shown here.
         *
         * @param className the name of the connected service
         * @param binder    the service binder
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is read from the binder's serviceRef, so the cast holds only for
            // services that return ServiceBinder; a null result leaves audioService null and the
            // block below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty service gets this playlist; a matching service playlist
                // replaces ours so both share one instance and the adapter shows it; a service on
                // some other playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch request takes priority over refreshPending, and each is consumed once
                // so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference, so the null checks
            // elsewhere do not detect a lost connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder handling as the player connection. The shared cache file is selected
            // before the screen's own cache file is merged into it, so the merge has a target.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio266221_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped together with the cache binding.
            playlistLoader = null;
        }
    };

    /**
     * ringtoneType is the group code 1, 2 or 3, and it doubles as the permission request code so
     * onRequestPermissionsResult knows which sound to set. Pending values are stored before
     * asking. When permission is missing, the code either explains it in a dialog first or
     * requests it at once; when it is granted, the code maps 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM and clears the pending request.
     */
    private void checkStoragePermissionAndSet(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is read at click time, so it still
                                    // carries the group code stored at the top of this method.
                                    ActivityCompat.requestPermissions(Audio266221.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request so a later permission
                                    // result cannot act on it.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            int ringtone;
            // Any code other than 1 to 3 sets nothing; the pending values are still cleared below.
            switch (ringtoneType) {
                case 1:
                    ringtone = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, ringtone);
                    break;
                case 2:
                    ringtone = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, ringtone);
                    break;
                case 3:
                    ringtone = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, ringtone);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If no track was pending, the index is -1 and setAsRingtone fails its index
                    // check with an error toast instead of setting a sound.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item id carries the track index and the group id selects the action;
     * onCreateItemContextMenu adds groups 1 to 4 with the row position as the id. Groups 1, 2 and
     * 3 also serve as the ringtone type code that travels through the permission requests.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index taken from the row position; -1 means no row, and the
        // item then goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Two stages: without the write-settings grant the user is sent to the
                        // system screen first, and onActivityResult resumes with the storage check
                        // when it returns with request code 50.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Only records the item; showing dialog 3 makes onPrepareDialog start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(trackIndex);
                        if (trackInfoItem != null) {
                            this.trackInfoItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Clears the cached size of a track. When the service is on this playlist and the
                // track is playable, playback is reset first; otherwise only the cache entry
                // changes. Both paths need a connected service, and the list is redrawn only if
                // something was cleared.
                case 18:
                    boolean removal = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                            }
                            removal = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                            removal = true;
                        }
                        if (removal) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the tapped track the same way a row click does.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the service is on this playlist and the track
                    // is playable, and they are sent as intents like the button actions.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Downloads only non-stream, downloadable items, calling the bound cache service
                // directly or else sending a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.url);
                            } else {
                                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.url);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Download, then play. A PLAY intent naming the track, playlist id, manager prefix
                // and title is wrapped in a PendingIntent that the cache service fires after the
                // download. A second PendingIntent lets the service reload the saved playlist
                // file. Each PendingIntent gets its own request code from RequestCodes.next(), so
                // one does not replace another with the same intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isStream()) {
                            int actionRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;

                            Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
                                    Audio266221.this, AudioService.class);
                            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266221_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio266221_PlaylistManager.createLoadIntent(this, "Audio266221_playlist.json");
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    Audio266221.this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent actionIntent = PendingIntent.getService(this,
                                    actionRequestCode, playIntent, 0);
                            // A null PendingIntent means no play action can be attached, so the
                            // download is not started and an error toast is shown.
                            if (actionIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.url, false, true, actionIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.url);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", actionIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service if present or else through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.url);
                            } else {
                                Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback as there is
                // for download and delete.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                        }
                    }
                    break;
                // Shares a text line built by describeTrack; if it comes out empty, the app name
                // is used in the listening_to text.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String playingText = describeTrack(item1);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to,
                                            ThemeHelper.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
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
                // Unknown groups go to super and return its result; every handled group returns
                // true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    if (isPlayingOurPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingOurPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.play:
                    // Unlike playTrack, this neither changes the autoplay flag nor binds, so it
                    // does nothing until the service has connected. It plays the current index, or
                    // 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        Audio266221.this.startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between the two modes and announces the new one in a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast at each step.
                    switch (getRepeatMode()) {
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
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266221_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once; a later onCreate keeps the resolved color.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Set when track info was being fetched before the activity was recreated
        boolean needMetadata = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means an info fetch was cut off by recreation; needMetadata then forces
            // a playlist load with no age limit.
            if (trackInfoItem != null) {
                needMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
        }

        Intent serviceIntent = getIntent();
        // Extras are read only when there is no saved state, so a rotation does not replay the
        // launch request.
        if (serviceIntent != null && savedInstanceState == null) {
            autoPlayTrack = serviceIntent.getIntExtra("AutoPlayTrack", -1);
            serviceIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is already loading or expanding, no new request is made and its
        // broadcast will install the result. An expandable playlist loads the saved file with a
        // maximum age of 0 ms when track info is involved, otherwise 24 × 3600 × 1000 = 86,400,000
        // ms, which is one day. A plain playlist is built at once from the four resource arrays.
        if (!Audio266221_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266221_track_types,
                    R.array.Audio266221_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || needMetadata ? 0L : 24L * 3600 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266221/playlist_21";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio266221_track_files,
                        R.array.Audio266221_track_titles,
                        R.array.Audio266221_track_descriptions,
                        R.array.Audio266221_track_types);
                // The built playlist gets the saved modes and the class name as its id, the same
                // values expandPlaylist gives the template it hands to the manager.
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On recreation these flags came from the bundle; only a fresh start recomputes them.
            // Refresh progress is shown only while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266221_track_types,
                        R.array.Audio266221_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio266221_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Recorded for the rotation check in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Lowercases the literal and appends a suffix, giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop playback when leaving the screen, but not when it is only rotated
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // A rotation changes the display rotation, so playback continues through it;
                    // any other pause with an unchanged rotation stops the service.
                    if (initialRotation == rotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }
        // The scroll position is saved before the screen can be destroyed, and retainingInstance
        // is reset so a later real exit can stop playback.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before onDestroy runs for a configuration change, so onDestroy leaves playback
        // running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Stops playback only on a real exit, cancels any info fetch, and drops the service
        // reference before super.
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266221_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status starts a fresh expansion, SAVED
        // reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio266221_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 3600 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView textView;
            View heading, line;
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title is replaced by a placeholder so the title row is never
                // blank.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows its heading, divider and text together when the value is
            // non-empty, and hides all three with GONE otherwise. The same pattern repeats for
            // album, year, stream statistics and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout has measured the new text; it
                        // restores the offset saved across recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3 && trackInfoItem != null) {
            final AudioItem item = trackInfoItem;
            // Streams fetch live metadata unless their URL equals lastBadHtml, in which case an
            // empty result is shown at once.
            if (item.source.isStream()) {
                if (isNewBadHtml(item.url)) {
                    trackInfoItem = item;
                    StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                        @Override
                        public void onMetadata(TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }

                        @Override
                        public void onError(String error, int statusCode) {
                            // Only status codes -3 and -1 are recorded, and the stored value is
                            // the error string that isNewBadHtml later compares with URLs.
                            if (statusCode == -3 || statusCode == -1) {
                                lastBadHtml = error;
                            }
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.url});
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else {
                this.trackInfoItem = item;
                // The callback fills the fields, using empty artist, album and year when the task
                // found nothing, then swaps the progress dialog for the info dialog.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        removeDialog(3);
                        trackInfoItem = null;
                        trackInfoTitle = item.title;
                        if (trackInfo != null) {
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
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
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.url;
                        // A non-empty playlist folder is prefixed to the asset name: folder
                        // "sounds" and url "a.mp3" open "sounds/a.mp3"; a null or empty folder
                        // opens the url as it is.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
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
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    // Items that are neither streams nor assets are read by a RemoteInfoTask from
                    // their URL.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.url});
                }
            }
        } else if (id == 3) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio266221.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task runs; once the task has finished and cleared the
                        // field, a cancel changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false, so such a
     * stream shows empty info without a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Task callbacks can arrive off the main thread, so the fields and dialogs are changed inside
     * a handler post; the task and item references are cleared at once.
     */
    private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem item = audioItem;
        final TrackInfo2 info = trackInfo;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Only a real result adds stream details. The song title comes first, with
                    // two line separators between title and song title, as in "Radio", a blank
                    // line, then the song title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle();
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Statistics become five lines joined by the line separator: online or
                        // offline status (a non-zero status counts as online), current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                            + newline + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareInActionBar) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu = null;
        if (item != null) {
            repeatMenu = item.getSubMenu();
        }

        if (repeatMenu != null) {
            int checkedId = R.id.repeat_mode_off;

            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }

            MenuItem checkable = repeatMenu.findItem(checkedId);
            if (checkable != null) {
                checkable.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position before expansion replaces the list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Menu choices change modes silently, with a null message, and only when a playlist
            // exists.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // Share text comes from the service's current track when it has one: the title, unless
            // it equals the no_track string, followed by the item URL. Otherwise it comes from the
            // playlist's current item, and if still empty, from the app name.
            case R.id.share:
                String playingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText = playingText + item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = describeTrack(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to,
                            ThemeHelper.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(sendIntent);
                result = true;
                break;
            default:
                break;
        }
        // A handled item short-circuits super.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The guard prevents a second bind while one is already under way or live.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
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
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.ERROR");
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
            if (!Audio266221_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Resetting serviceStarting as well lets the next onStart bind again; audioService keeps
        // its reference until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        hideRefreshAction();
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Titled items get artist, album and year in parentheses, joined by commas, plus the URL:
     * title "Bell", artist "Band", album "Set" and url "x.mp3" give "Bell (Band, Set) x.mp3".
     * Untitled items use the URL alone, or an empty text if they have no URL. A null item also
     * gives an empty text. The result is always wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else {
                        if (hasYear) title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title = title + item.url;
                }
            }
            text = title;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a saved file older than
     * maxAge counts as not loaded.
     */
    private void loadPlaylist(long maxAge) {
        // The file name must match the one used by savePlaylist and expandPlaylist, so all three
        // work on the same saved playlist.
        Intent loadIntent = new Intent("com.evretec.ringtones.Audio266221.PlaylistManager.action.LOAD", null,
                this, Audio266221_PlaylistManager.class);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266221_playlist.json");
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Hands the manager a template playlist with name, source, modes and id through the static
     * setCurrentPlaylist before starting it, together with the four resource array ids.
     * SAVE_AFTER_EXPANDING makes the manager store the result. Refresh progress stays visible
     * until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.evretec.ringtones.Audio266221.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266221_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266221/playlist_21";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio266221_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266221_track_files);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266221_track_titles);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266221_track_descriptions);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266221_track_types);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266221_playlist.json");
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter and later calls swap its playlist; the scroll position is
     * restored either way. With a connected service, a pending launch track or refreshPending is
     * then acted on once.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio266221));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                // A requested track starts only while the service is stopped, or paused on
                // another playlist, so it does not interrupt playback that is already running.
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear, so the method returns early.
                return;
            }
            // Cleared even when playback was skipped, so a refresh request never waits for a later
            // list update.
            refreshPending = false;
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // If the service still plays the playlist shown here, no index mapping is needed.
                // If it plays something that matches neither playlist, the service is left
                // untouched. Otherwise the service's current track is located in the loaded
                // playlist.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.matches(loaded)) {
                        return;
                    }
                    int lastPlayingIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is kept when the loaded item at that index is the same
                    // as the one playing; otherwise the item is searched for, then its URL. For
                    // example, a track at index 3 in the old list but at 5 in the loaded list maps
                    // to 5.
                    if (lastPlayingIndex == -1
                            || !AudioItem.areSame(loaded.getItem(lastPlayingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            lastPlayingIndex = loaded.indexOf(currentItem);
                            if (lastPlayingIndex == -1) {
                                lastPlayingIndex = loaded.indexOf(currentItem.url);
                            }
                        } else {
                            lastPlayingIndex = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which leaves the loaded playlist's own
                    // index unchanged.
                    if (loaded.isValidIndex(lastPlayingIndex)) {
                        loaded.setCurrentIndex(lastPlayingIndex);
                    }
                }
                // The playback state is copied from the service in every case where the service had a
                // playlist, even when the two playlists differ.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 1;
        }
    }

    /**
     * The stored preference wins. Because loadRepeatModePref defaults a missing key to OFF, the
     * playlist and service fallbacks apply only when it returns null, which happens only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, then stores it with commit, which writes
     * at once. One toast is reused, so rapid taps replace its text instead of queueing several
     * toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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
     * Same steps as setRepeatMode, for the shuffle mode under the SHUFFLE_MODE key.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", mode.name());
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
     * Resolved like getRepeatMode: the stored value first, with a missing key giving SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        // A missing key yields OFF. A stored string that is not a RepeatMode name makes valueOf
        // throw IllegalArgumentException.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses this activity's own preferences; a missing listIndex scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, the call returns -1 and position 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist matches
     * this one.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, asks for confirmation and, on OK, opens the system
     * write-settings screen for this package with request code 50; onActivityResult continues from
     * there.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettingsIntent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no phone
     * radio.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only RingtoneManager TYPE_ constants and throws IllegalArgumentException for any
     * other value, such as the group codes 1 to 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeName);
    }

    private void showRefreshAction() {
        // If the menu is not created yet, the action is shown once it is
        if (refreshMenuItem != null) {
            // Expanding the refresh action view shows it as a progress indicator, and the deferred
            // flag is cleared because the request has been met.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is always cleared, so a menu built later does not start progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evretec.ringtones.Audio266221.PlaylistManager.action.SAVE", null,
                this, Audio266221_PlaylistManager.class);
        saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266221_playlist.json");
        // The playlist goes to the manager through the static setCurrentPlaylist before the intent
        // starts it, so the manager reads it when handling SAVE.
        Audio266221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int titleColor) {
        // -1 means no color, and the previous toolbar color is kept.
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty, and a file exists at
     * the path the service gives for it.
     */
    private static boolean isCachedFile(Audio266221 activity, String filename) {
        return activity.audioCacheService != null && filename != null && filename.length() > 0
                && new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Reconciles cache entries with the playlist off the main thread. The activity field must be
     * set before execute. The Boolean result says whether any entry changed, and onPostExecute
     * redraws the list in that case unless the task was cancelled. onStop cancels the running
     * task, and the loops stop early once it is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio266221 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didSomething = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheMode = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current one so that entries are compared against it instead.
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isSame = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // Pinned entries are unpinned when caching is off or their file is
                                // gone. Unpinned DOWNLOADED entries become pinned when caching is
                                // on and the file exists, and are reset to NONE otherwise.
                                if (ci.pinned) {
                                    if (!cacheMode || !isCachedFile(activity, ci.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        didSomething = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheMode && isCachedFile(activity, ci.fileName)) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        didSomething = true;
                                    }
                                }
                                CacheItem.CacheState cacheItemState = ci.state;
                                // With auto download on, a QUEUED downloadable non-stream item
                                // starts downloading. In all other cases, a PLAYING or STREAMING
                                // entry that is not the service's current track on this playlist
                                // is marked STOPPED.
                                if (!autoDownload || cacheItemState != CacheItem.CacheState.QUEUED) {
                                    if (cacheItemState == CacheItem.CacheState.PLAYING
                                            || cacheItemState == CacheItem.CacheState.STREAMING) {
                                        if (!isOurPlaylist || !isSame) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            didSomething = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.source.isStream()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (isOurPlaylist && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    didSomething = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED reconciliation runs; entries
                    // that need no change continue past the didSomething update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if (ci.pinned) {
                                    if (!cacheMode || !isCachedFile(activity, ci.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheMode && isCachedFile(activity, ci.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return didSomething;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean here, so the cast matches.
            boolean didSomething = (Boolean) result;
            if (!isCancelled()) {
                if (didSomething) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Kept so onStop can cancel a sync that is still running.
     */
    private CacheSyncTask cacheTask;

    /**
     * All broadcasts are ignored unless the service is playing this playlist. A state change
     * redraws the list, a position change moves the seek bar and time text, and an error message
     * replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            } else if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService, and
     * unregistered in onStop.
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
     * LOADED installs the manager's playlist with the stored modes, syncs the service, redraws and
     * saves again. NOT_LOADED, as for a file older than the requested age, starts an expansion.
     * EXPANDED installs the result like LOADED without saving, since the manager saves after
     * expanding, and hides progress. ERROR with ERROR_EXPANDING hides progress too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced, so a service with no
                // playlist, or one on the previous version, receives the new one.
                boolean isOurPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist servicePlaylist = Audio266221_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isOurPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist servicePlaylist = Audio266221_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
