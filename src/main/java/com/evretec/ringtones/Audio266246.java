/*
 * Shows a list of audio tracks from one playlist and drives a separately bound player service that
 * plays them. A long press on a row offers ringtone, notification sound, alarm sound and share
 * actions. Setting a sound first goes through the write-settings and storage permission checks and
 * then starts a separate service. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved by a playlist manager service that reports back through local
 * broadcasts. Player state, ringtone results and playlist events all arrive as local broadcasts,
 * and receivers for them are registered in onStart and removed in onStop. Repeat and shuffle modes
 * are kept in shared preferences, and a track-info dialog fetches metadata in the background.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action on the list comes back
 * to methods of this class.
 */
public class Audio266246 extends AndromoActivity
        implements
                View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Text shown in the track-info dialog (id 2). showTrackInfo or the TrackInfoCallback fills
     * these fields, onPrepareDialog reads them, and onSaveInstanceState stores them so a recreated
     * activity can show the dialog again with the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Vertical scroll offset of the track-info scroll view. It is captured in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog. A new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Background metadata fetch that is currently running, if any. It is cancelled when the
     * progress dialog (id 3) is cancelled or the activity is destroyed, and cleared once results
     * arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose info was requested for dialog 3. onPrepareDialog(3) reads it to choose the fetch,
     * and it is parceled into the saved state. If it is still non-null when the activity is
     * recreated, onCreate treats the info request as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Set by the stream-info error callback for error codes -3 and -1. isNewErrorHtml compares a
     * stream URI with it, and when they are equal dialog 3 shows empty info without starting a new
     * StreamInfoTask. It is volatile so that a write from any thread is seen by the UI thread.
     */
    volatile String lastErrorHtml;

    /**
     * -1 means not resolved yet. onCreate fills it from ThemeHelper, and the share actions pass it
     * along when they need the app name as fallback text.
     */
    int themeColor = -1;
    /**
     * Only replaced by onToolbarSwatchReady when a real swatch (not -1) arrives.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last status or error text shown in the track title view. It is saved in the instance state
     * and shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex, this carries a "set as sound" request (codes 1, 2 or 3)
     * across the confirmation dialogs, the system settings screen (result code 50) and the runtime
     * permission callback. -1 means nothing is pending, and every path that ends the request
     * resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private int flagsA = -536870913;
    private int flagsB = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set just before
     * bindService, so onStart does not bind a second time while a connection is still being made.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which means the
     * activity is being recreated for a configuration change. onDestroy and onUserLeaveHint skip
     * stopping playback while it is set.
     */
    private boolean retainingInstance;
    /**
     * When true, the next service connection or list refresh plays track 0 unless auto-play of a
     * specific track takes priority. onCreate sets it to false.
     */
    private boolean playFirstOnConnect;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item, pinned to the action bar, or
     * removes it.
     */
    private boolean shareInActionBar = false;
    /**
     * refreshPending keeps the refresh item in the options menu. progressPending records that a
     * spinner was asked for before that menu item existed, so onCreateOptionsMenu starts the
     * spinner once the menu is built.
     */
    private boolean refreshPending;
    private boolean progressPending;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true, the playlist
     * goes through the manager service (load, expand, save). When false, onCreate builds it
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * Flipped on each tick of the blink timer to make the current-time label blink.
     */
    private boolean timeVisible = false;
    /**
     * Created when the activity is constructed, which happens on the main thread, so the runnables
     * posted to it update views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Null whenever the inflated menu has no refresh item. showRefreshAction and hideRefreshAction
     * then only update progressPending.
     */
    private MenuItem refreshMenuItem;
    private CacheSyncTask syncTask;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, by the service connection or by refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate. onPause compares the current rotation with it to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * True while the track-info dialog (id 2) is meant to be visible. The dialog's OK and cancel
     * listeners clear it, and the instance state keeps it across recreation.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266246_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Lower-cases the type name and appends a suffix, so it always yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The key "material" is passed to the shared checker together with this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int index) {
        // A palette value of -1 means no swatch was found, and the previous toolbar colour is
        // kept.
        if (palette != -1) toolbarColor = palette;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes (for example -1 when the adapter has no position) are ignored, so
        // playTrack only sees real rows.
        if (index < 0) return;
        playTrack(index);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Stores the request first so the asynchronous paths can finish it later. Without storage
     * permission, it either shows a rationale dialog and then asks, or asks directly, and the
     * answer arrives in onRequestPermissionsResult under the same request code. With permission
     * already granted, it maps request code 1 to sound type 1, 2 to 2 and 3 to 4, calls setAsSound
     * at once and clears the pending state.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so any
        // other value means it still has to be requested.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs after the dialog is answered, so it
                                        // reads the stored request code instead of the method
                                        // parameter. Both hold the same value unless another
                                        // request has replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Audio266246.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                        break;

                                    default:
                                        // Cancel, or any button other than OK, drops the pending
                                        // request so that a later permission result does not act
                                        // on stale data.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        }
        else {
            // Request codes and sound types differ only for the alarm. For example, request 3
            // becomes setAsSound(trackIndex, 4), and soundTypeName(4) gives the alarm wording.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;

                case 2:
                    setAsSound(trackIndex, 2);
                    break;

                case 3:
                    setAsSound(trackIndex, 4);
                    break;

                default:
                    break;
            }
            // No callback follows on this path, so the pending request is cleared here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Moves the playlist cursor, then looks the row up through the adapter. Nothing is started
     * unless both the item and the bound player service exist. The playlist is handed to the
     * service and a play intent with the track index is sent via startService, so playback keeps
     * running when the activity unbinds. If the service is not bound yet, the same intent is used
     * to bind it.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Drops the cached title view so showStatusText looks it up again on its next call.
            trackTitleView = null;
            if (!this.serviceBound) {
                // Marks a bind as in flight so onStart does not start a second one before
                // onServiceConnected runs.
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, index valid with an
     * item, item not a live stream, and telephony available for ringtones. The first check that
     * fails shows a toast and returns. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the sound type, and reports back with a RINGTONE_SET or ERROR local
     * broadcast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            Playlist playlist = this.playlist;
            AudioItem item;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    // Only type 1 (ringtone) needs a phone, so notification and alarm sounds can
                    // still be set on devices without telephony.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound types 1, 2 and 4 to their display strings. Any other value throws, so a call with
     * 3 fails with "Invalid type: 3". Callers must translate request code 3 into type 4 before
     * calling.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid row of a loaded playlist. Each entry's item id is the
        // row index, which is how onContextItemSelected knows which track to act on, and its group
        // id selects the action.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three are non-empty, joined by ",
     * ", and puts the result into the listening_to string. For example, title "Bell", artist
     * "Choir", album "Chimes" and no year give "Bell (Choir, Chimes)". An item without a title
     * falls back to its URI. A null item, or one without title or URI, formats an empty text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String first = item.artist;
                String second = item.album;
                String third = item.year;
                boolean hasFirst = first != null && first.length() > 0;
                boolean hasSecond = second != null && second.length() > 0;
                boolean hasThird = third != null && third.length() > 0;
                if (hasFirst || hasSecond || hasThird) {
                    String details = title + " (";
                    if (hasFirst) {
                        details = details + first;
                        if (hasSecond) {
                            details = details + ", " + second;
                        }
                        if (hasThird) {
                            details = details + ", " + third;
                        }
                    } else if (hasSecond) {
                        details = details + second;
                        if (hasThird) {
                            details = details + ", " + third;
                        }
                    } else if (hasThird) {
                        details = details + third;
                    }
                    title = details + ")";
                }
                // For web links the URI follows the title after a space, for example "Bell (Choir,
                // Chimes) " followed by the link.
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // From Android M on, changing system sounds needs the write-settings
                        // grant, which the user gives on a settings screen. Without it the request
                        // takes the settings detour first, and onActivityResult resumes it
                        // afterwards.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                // Sharing sends plain text with ACTION_SEND. It is sent only when an item was
                // found, and toasts explain a missing playlist or item.
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(id);
                            if (shareItem != null) {
                                String text = describeItem(shareItem);
                                // If describeItem produced an empty text, the app name put into
                                // the listening_to string is shared instead.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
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

                // Stores the item and opens the progress dialog. onPrepareDialog(3) then starts
                // the matching metadata fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(id);
                        if (infoItem != null) {
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        // Live streams and items that cannot be cached are skipped, because only
                        // finished files can be downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes, so
                            // it does not replace an earlier PendingIntent built from an equal
                            // intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            // This play intent is not sent now. It is wrapped in a PendingIntent
                            // and handed to the cache service as its auto-play intent, together
                            // with the track index, player type, playlist id, manager action
                            // prefix and an optional title.
                            Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio266246_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }
                            // A PendingIntent that starts a LOAD of this screen's saved playlist
                            // file is attached as an extra of the play intent.
                            Intent loadIntent = Audio266246_PlaylistManager.createLoadIntent(this, "Audio266246_playlist.json");
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // the same request goes out as a DOWNLOAD intent with the URI, the
                                // auto-play flag and the pending play intent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download without auto-play: a direct call when the cache service is
                            // bound, otherwise a DOWNLOAD intent with AUTOPLAY set to false.
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download only works with the cache service bound. Otherwise
                    // this group does nothing.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause is sent only when the row is the service's current track on the same
                    // playlist. Rows the service is not playing are ignored.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;

                case 17:
                    // Same guard as pause: stop only affects the track the service is playing from
                    // this playlist.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;

                case 18:
                    // For the service's current track, the player is reset and the cached size set
                    // to 0 when the cache service is bound. For any other row only the size is
                    // cleared, and only with the cache service bound. The list is redrawn only
                    // when one of these changes happened.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.reset();
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(id), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deleting the cached file uses the bound cache service or, failing that, a
                    // DELETE intent carrying the item URI.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // If the service has no playlist yet, reconciliation is skipped and the new playlist
            // is simply handed over below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Reconciliation runs only when the service's playlist does not match the
                // activity's. The new playlist is then accepted only if it is the same playlist as
                // the service's, and its cursor is moved to the service's current track.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist returns early, so the service keeps the playlist it
                        // is playing.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the new playlist has the same item there.
                    // Otherwise the item is searched by identity and then by URI. For example, if
                    // the service plays X at index 3 and the reloaded list has X at index 5, the
                    // cursor becomes 5. If nothing is found the index is -1 and the cursor is left
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show what
                // is playing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded playlists are handled the same way: adopt the manager's
            // playlist, keep the modes, reconcile with the service, and redraw. Only a loaded
            // playlist is saved again, and only an expansion hides the refresh spinner.
            if ("com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it checks whether the service
                // had no playlist or was on the old one. Only then is the service switched to the
                // new one.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the new playlist inherits the stored
                // preferences or, failing those, the old playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266246_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266246_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is to
                    // stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // permission is checked again, because the screen's result code does not say whether it
        // was granted. If it was, the stored request continues into the storage-permission step.
        // If not, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The request resumes only when both the request code and the track index are set.
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved state, reads the launch extras, then obtains the
        // playlist in one of three ways. If the manager is already loading, its broadcast will
        // deliver the playlist. An expandable playlist is loaded from its saved file. Otherwise
        // the playlist is built in place from resource arrays.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266246_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingInfo = false;
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getThemeColor(this);
        }
        // Restores everything onSaveInstanceState wrote, using the same keys. A parceled pending
        // item also counts as an info request in progress.
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingInfo;
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after rotation
        // does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;
        // A load is already running, so another one is not started. On a fresh start the
        // expandability and refresh flags are computed here, and the spinner is shown if the
        // manager is expanding.
        if (Audio266246_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266246_track_types, R.array.Audio266246_track_files);
                this.refreshPending = this.playlistExpandable;
            }
            if (Audio266246_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266246_track_types, R.array.Audio266246_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                if (!this.showingTrackInfo && !gettingInfo) {
                    // Passes one day (DAY_IN_MILLIS, 86,400,000 ms) as the maximum age of the
                    // saved playlist file.
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                } else {
                    // While a track-info dialog is showing or being fetched, the maximum age
                    // passed is 0 instead of one day.
                    loadPlaylistIfStale(0L);
                }
            } else {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // a fixed name, the current repeat and shuffle modes, and this class as owner, and
                // then shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio266246/playlist_46";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio266246_track_files, R.array.Audio266246_track_titles,
                                            R.array.Audio266246_track_descriptions, R.array.Audio266246_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshList();
            }
        }
        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The starting rotation is recorded so onPause can tell a rotation apart from leaving the
        // screen.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog.
        // Id 3 is the indeterminate progress dialog shown while metadata is fetched. Other ids go
        // to the superclass.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog with OK or by cancelling clears
                                // showingTrackInfo, so the dialog is not rebuilt after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one. If no fetch is running, cancelling
                        // only dismisses the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Playback stops when the activity is finally destroyed, but not during a configuration
        // change (retainingInstance) and not when nothing is playing.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        // The running fetch is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Each start reloads the player type, binds the player service unless it is bound or being
        // bound, and registers the three local receivers. The null checks keep a repeated onStart
        // from registering a receiver twice, and onStop unregisters each receiver and resets its
        // field.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            // Binds with an explicit START action and player type 1. The connection callback
            // treats the returned binder as an AudioService.
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving it.
        if (this.playlistExpandable && !Audio266246_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached view references are dropped and looked up again when needed. The refresh spinner
        // is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists, the manager's last status decides what happens: EXPANDED
        // starts a new expansion, SAVED loads the file if it is older than a day, and any other
        // status does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266246_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause with the same rotation as at creation counts as leaving the screen and stops
        // playback. A pause with a different rotation is treated as a rotation and playback
        // continues. For example, recorded rotation 0 and current rotation 1 keep the sound
        // playing.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (this.displayRotation == rotation) {
                    startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
            }
        }
        // The list position is saved on every pause, and refreshList restores it.
        saveListPosition();
        // Cleared here, so a later onDestroy without a new retain call stops playback.
        this.retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys mirror the reads in onCreate. The pending item is written only while a fetch is in
        // progress.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing. Otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the activity is recreated for a configuration change, so onDestroy and
        // onUserLeaveHint let playback continue.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by user action, such as the Home key, stops playback unless a configuration
        // change is in progress.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    private void showStatusText(String text) {
        // The text is remembered for the instance state even when the view cannot be found yet.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        // Used for live streams. Pending state is cleared at once, and the dialog work is posted
        // to the handler, so it runs on the main thread whichever thread delivered the metadata.
        // The progress dialog is removed, the fields are filled, and dialog 2 is shown.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String nl = System.getProperty("line.separator");
                    String extra = "";
                    Audio266246.this.removeDialog(3);
                    // Null or empty metadata leaves only the item title, with no stream details.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Audio266246.this.trackTitle = trackItem.title;
                    }
                    else {
                        // The song title, when present, goes two line breaks below the station
                        // title. For example, "Radio" and "Song" give "Radio", a blank line, then
                        // "Song".
                        Audio266246.this.trackTitle = trackInfo.getSongTitle().length() > 0 ?
                                trackItem.title + nl + nl + trackInfo.getSongTitle() :
                                trackItem.title;
                        // Builds the stream details one line each: online or offline (any non-zero
                        // status is online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate. The last line has no trailing separator.
                        extra = (((
                                (
                                        getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + nl)
                                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                                + nl)
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                                + nl;
                        extra = ((extra + getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                                + nl)
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Audio266246.this.trackShoutcast = extra;
                    // Streams have no artist, album or year, so those sections are hidden in the
                    // dialog.
                    Audio266246.this.trackArtist = "";
                    Audio266246.this.trackAlbum = "";
                    Audio266246.this.trackYear = "";
                    Audio266246.this.trackDescription = trackItem.description;
                    Audio266246.this.trackInfoScrollY = 0;
                    Audio266246.this.showingTrackInfo = true;
                    Audio266246.this.showDialog(2);
                    Audio266246.this.isNewErrorHtml(trackItem.uri);
                }
            });
        }
    }

    private boolean isNewErrorHtml(String html) {
        // Returns true only for a non-null value that differs from the last recorded error. A null
        // value returns false, and any non-null value returns true while nothing has been
        // recorded.
        if (html != null && !html.equals(this.lastErrorHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the track fields. Title, artist, album, year, stream details
        // and description are each applied, and a section's heading, divider and text are hidden
        // when its value is null or empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows a placeholder string instead of a blank line.
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        textView.setText(R.string.track_has_no_title);
                    } else {
                        textView.setText(this.trackTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                // The description is handled last, and showing it returns early. The saved scroll
                // offset is applied only on this path.
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set text has been
                            // laid out. Otherwise the offset could exceed the current content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio266246.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                } else if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses the fetch for the requested item. A live stream uses StreamInfoTask, unless
            // its URI equals the last recorded error, in which case empty info is shown. A file
            // inside the app's assets uses AssetInfoTask, and anything else uses RemoteInfoTask
            // with the URI. With no item, a toast replaces the dialog.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(String html, int errorCode) {
                                // Only error codes -3 and -1 record the html. Other errors leave
                                // the last value unchanged, so a later request for the same stream
                                // fetches again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastErrorHtml = html;
                                }
                            }
                        });
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                // Shared by the asset and remote fetches: removes the progress dialog, fills title
                // and description from the item and artist, album and year from the metadata
                // (blank when none), and shows dialog 2.
                TrackInfoCallback infoCallback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        removeDialog(3);
                        pendingItem = null;
                        trackTitle = item.title;
                        if (trackInfo != null) {
                            trackArtist = trackInfo.artist;
                            trackAlbum = trackInfo.album;
                            trackYear = trackInfo.year;
                        } else {
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                        }
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTask = null;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                    this.pendingTask = assetInfoTask;
                    try {
                        String path = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when there is one.
                        // For example, folder "sounds" and URI "bell.mp3" give "sounds/bell.mp3",
                        // while a null or empty folder uses the URI as is.
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    pendingItem = null;
                                    pendingTask = null;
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
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { item.uri });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio266246.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void refreshList() {
        // Creates the adapter the first time and otherwise swaps its playlist, then restores the
        // saved scroll position. With both playlist and service present, a pending auto-play
        // track, or else track 0 when playFirstOnConnect is set, is played if the service is
        // stopped, or paused on another playlist. The pending request is cleared either way.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio266246));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // For example, with autoPlayTrack 2 and the service paused on this same playlist,
                // nothing is played, but the request is still cleared so it never fires later.
                if (this.autoPlayTrack >= 0) {
                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrack(this.autoPlayTrack);
                    } else if (this.audioService.isPaused() && !matches) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.playFirstOnConnect) {
                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrack(0);
                    } else if (this.audioService.isPaused() && !matches) {
                        playTrack(0);
                    }
                }
                this.playFirstOnConnect = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference comes first. Only when it yields null does the value fall back to
        // the playlist, then the service, then OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        // A missing key reads as OFF. A stored name that is not a RepeatMode constant makes
        // valueOf throw IllegalArgumentException.
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        // A missing key reads as SEQUENTIAL, and an unknown stored name throws like the
        // repeat-mode read.
        return sharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is kept and pinned to the action bar with an icon only when
        // shareInActionBar is set. Otherwise it is removed.
        if (this.shareInActionBar) {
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
        // The refresh item is kept only when refreshPending is set. A spinner that was requested
        // before the menu existed is started now, and without the item the reference is cleared so
        // the spinner calls only update the flag.
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the current mode. OFF, and any value not
        // listed, check the "off" entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        // Repeat and shuffle entries need a loaded playlist; without one they count as unhandled
        // and go to the superclass. Refresh saves the list position and starts an expansion.
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode_Off = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode_Off, null);
                    break;
                }
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode_On = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode_On, null);
                    break;
                }
                handled = false;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                break;

            case R.id.share:
                String text = "";
                // The share text prefers what the service reports as now playing, skipping the
                // placeholder "no track" string, and adds the URI for web links. Without a current
                // service track, it describes the playlist's current item instead.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                // If no text could be built, the app name put into the listening_to string is
                // shared instead.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        // Anything this method did not handle is offered to the superclass.
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            // The play button gives the service this playlist and starts at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local playlist cursor moves and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass()));
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass()));
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode_On = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode_On, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    Playlist.ShuffleMode shuffleMode_Off = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode_Off, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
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

                    default:
                        break;
                }
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode fRepeatMode, final String message) {
        // The mode goes to the service and to the playlist, and is stored in shared preferences so
        // getRepeatMode returns it later. commit writes synchronously before the method continues.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(fRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = fRepeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        fRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast is created and reused, so rapid taps replace its text instead of queueing
            // several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode fShuffleMode, final String message) {
        // Mirrors setRepeatMode for the shuffle mode, using the SHUFFLE_MODE key and the same
        // reused toast.
        if (this.audioService != null) {
            this.audioService.setShuffleMode(fShuffleMode);
        }
        if (this.playlist != null) {
            this.playlist.shuffleMode = fShuffleMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE",
                        fShuffleMode.name());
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

    private void loadPlaylistIfStale(long staleAfterMillis) {
        // Asks the manager to load this screen's playlist file. The maximum age goes along as an
        // extra, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.evretec.ringtones.Audio266246.PlaylistManager.action.LOAD", null, this, Audio266246_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266246_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", staleAfterMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266246.PlaylistManager.action.SAVE", null, this, Audio266246_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266246_playlist.json");
        // The playlist is not put into the intent. It is stored with setLoadedPlaylist before the
        // SAVE request starts.
        Audio266246_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Stores an empty playlist shell with this screen's name, source, modes and owner via
        // setLoadedPlaylist, then sends the four resource-array ids and the file name with
        // SAVE_AFTER_EXPANDING set. The result arrives as PLAYLIST_EXPANDED, and the refresh
        // spinner runs until then.
        Intent intent = new Intent("com.evretec.ringtones.Audio266246.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio266246_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio266246/playlist_46";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio266246_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266246_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266246_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266246_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266246_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266246_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this same playlist, whether or not it is actually
        // playing.
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Uses the first fully visible row. -1, meaning none is fully visible, is stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            // getPreferences is private to this activity, so the saved position does not mix with
            // other screens.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top of the list when no position has been saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant, so the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the MEDIA_MOUNTED state, meaning external storage is present and writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request, then explains the need in a dialog. OK opens the system
        // write-settings screen for this package with request code 50, which is answered in
        // onActivityResult. Cancel, or any other answer, drops the request.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result callback has no track index, so the stored pendingTrackIndex is used. Codes
        // 1, 2 and 3 set sound types 1, 2 and 4, and only if the first result is
        // PERMISSION_GRANTED. An empty result array, which a cancelled request can produce, sets
        // nothing. The pending state is cleared after every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Only a phone type of
        // PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button value. A
        // back press goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showRefreshAction() {
        // If the refresh item exists, its action view is expanded as the spinner. Otherwise
        // progressPending is set, so onCreateOptionsMenu starts the spinner once the item is
        // created.
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressPending = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            // Collapses the spinner if the item exists and always clears progressPending, so a
            // rebuilt menu does not start it again.
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Copies the service position into the seek bar and the current-time label, and posts itself
     * again after 1000 ms while the service is playing. It stops once playback stops, or when the
     * seek bar or the service is gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                String timeText;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }
                if (timeCurrentView == null) {
                    timeCurrentView = findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(timeText);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Each tick applies the current timeVisible value to the time label and then flips it, so the
     * label alternates between visible and invisible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                TextView view = timeCurrentView;
                int visibility;
                if (timeVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });
    private ServiceConnection playerConnection =
            new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // A service with no playlist, or an empty one, receives this screen's playlist. A
            // service already on the same playlist keeps its own instance, and the activity and
            // adapter adopt it so the rows show its live state. A service on another playlist is
            // left alone. After that, a pending auto-play track, or else track 0, is played.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection, selectFile("audio_cache.dat") is called first and
            // mergeAndDelete("Audio266246_cache.dat") second.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266246_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the playlist loader reference.
            playlistLoader = null;
        }
    };

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this screen's playlist. State
            // changes redraw the rows, position changes move the seek bar and time label when the
            // seek bar exists, and errors show their message through showStatusText.
            if (isCurrentPlaylistPlaying()) {
                if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String currentState = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                    intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                }
                else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache service's per-item states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads all playlist, service and cache data through this reference, so it
         * must be assigned before the task is executed.
         */
        Audio266246 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheUpdated = false;
            int size;
            // Runs only with a playlist and the cache service. With the player service, each row's
            // cache entry is checked and pinned or unpinned by whether its file still exists,
            // queued items are downloaded when auto-download is on, stale playing states are
            // stopped, and the current track gets the player's state. Without the player service,
            // only the pin checks run.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean enableAutodownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.none() instead of the service's current item.
                    AudioItem playingItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.none();
                    size = activity.playlist.size();
                    for (int k = 0;
                         k < size && !isCancelled();
                         k++) {
                        AudioItem item = activity.playlist.getItem(k);
                        CacheItem.CacheState state;
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrentItem = item.matches(playingItem);
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                                if (cacheItem.pinned) {
                                    // A pinned entry is unpinned when caching is off or its file
                                    // name is empty or the file is missing.
                                    if (!cacheEnabled || activity.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemPinned(filePath, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry with its file present becomes pinned. One
                                    // without a file goes back to NONE. Either way the list is
                                    // marked for a redraw.
                                    if (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemPinned(filePath, true);
                                    }
                                    else
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    cacheUpdated = true;
                                }
                                state = cacheItem.state;
                                if (enableAutodownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current track of this playlist is set to STOPPED.
                                    if (!playlistMatches || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                            if (playlistMatches &&
                                    isCurrentItem) {
                                // The current track gets STREAMING or PLAYING while the player
                                // runs, or PAUSED while it is paused. In any other player state
                                // its status is left unchanged.
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    state = activity.audioService.isPaused() ?
                                            CacheItem.CacheState.PAUSED :
                                            null;
                                }
                                if (state != null) {
                                    activity.cacheService.setItemStatus(filePath, state);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    size = activity.playlist.size();
                    for (int m = 0;
                         m < size && !isCancelled();
                         m++) {
                        AudioItem item = activity.playlist.getItem(m);
                        if (item != null) {
                            String filePath = item.uri;
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled || activity.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemPinned(filePath, false);
                                    }
                                    else continue;
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    if (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemPinned(filePath, true);
                                    }
                                    else activity.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Returns true if any cache status was changed, so onPostExecute knows whether to
            // redraw.
            return cacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // The adapter is refreshed only when the task was not cancelled, something changed,
            // and the list still exists.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
