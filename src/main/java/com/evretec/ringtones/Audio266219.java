/*
 * Shows a list of audio tracks, plays them through a bound playback service, and lets the user set
 * a track as ringtone, notification or alarm sound, share it, fetch its details or manage its
 * cached download. The playlist is either built straight from resource arrays or requested from
 * Audio266219_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver, which
 * installs the list, reconciles it with the service's list and redraws the RecyclerView. onStart
 * binds the service and registers the receivers, and onStop undoes both and saves the playlist
 * when it came from the manager. A set-sound request is carried across permission prompts in
 * pendingRequestType and pendingTrackIndex. The trackInfo fields carry the details dialog across
 * recreation. Repeat and shuffle modes persist in a shared preferences file that getRepeatMode and
 * getShuffleMode consult first.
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


public class Audio266219 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * A single static checker shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper, and it is later used to look
     * up the app name for share text when no track text is available.
     */
    int themeId = -1;
    private static boolean verbose = true;

    /**
     * Mirrors the text last passed to setTitleText so that onSaveInstanceState can store it and
     * onCreate can put it back into the title view.
     */
    private String statusText;

    // Service members
    private AudioService service;
    /**
     * Non-null only while registered; onStart creates and registers it once, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; unbindService is called
     * only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set when the cache connection comes up. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent, and cachedFileExists reports false.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Both receivers follow the same register-in-onStart, unregister-in-onStop cycle as
     * audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Android BroadcastManager
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; the task checks isCancelled on every loop pass and before
     * redrawing.
     */
    private CacheSyncTask cacheTask;

    // Track Info Views
    private View trackInfoView;
    /**
     * The sound type of an outstanding set-sound request (1 ringtone, 2 notification, 3 alarm), or
     * -1 when there is none; it also serves as the permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position for the pending request; it is always set and cleared together with
     * pendingRequestType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Scroll offset of the details dialog, taken from its ScrollView in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the details dialog's contents: set by the fetch callbacks, read by
     * onPrepareDialog, and saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched; non-null means a fetch is in flight, which also
     * makes onCreate load the playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running details fetch, kept so that the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile; written by the stream info error callback and compared by hasNewError
     * before another stream fetch is started.
     */
    volatile String lastErrorHtml;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need the playlist manager;
     * this decides whether onCreate loads, and whether onRestart and onStop talk to the manager at
     * all.
     */
    private boolean playlistExpandable;

    // Audio AudioService controls
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When set, the next service connection or refreshList starts track 0, and it is cleared after
     * that attempt.
     */
    private boolean playPending;

    // List rows and menu handling
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null before the menu exists or when the menu drops it; start and stop
     * of the refresh animation go through it.
     */
    private MenuItem refreshItem;
    /**
     * Records a start request that came before the menu existed, so that onCreateOptionsMenu can
     * replay it; it is also saved across recreation.
     */
    private boolean refreshPendingStart;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    // Activity state
    boolean showingTrackInfo;

    // Playlist Manager
    private Playlist playlist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;

    // Audio Controls member fields
    private SeekBar seekBar;
    /**
     * Looked up lazily by the progress updater and the position broadcast, because either may run
     * before the view is cached.
     */
    private TextView currentTimeView;
    /**
     * Cached lookup for setTitleText; playTrack and onStop set it to null so that the next call
     * finds the view again.
     */
    private TextView titleView;

    /**
     * A single Toast, created on the first mode-change message and reused for later ones by
     * setRepeatMode and setShuffleMode.
     */
    private Toast toast = null;
    private int listBackgroundColor = -536870913;
    private int listTextColor = -536870913;
    /**
     * Keeps the last swatch colour that was not -1.
     */
    private int toolbarColor;
    /**
     * True while a bind is in flight, so that onStart and playTrack do not bind a second time
     * before the connection arrives; onStop resets it.
     */
    private boolean serviceStarting = false;

    /**
     * Flags that decide which context menu entries onCreateItemContextMenu adds;
     * onContextItemSelected checks them again before acting. The ringtone entry also needs phone
     * service.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean showShareAction = false;
    /**
     * The visibility the blink runnable applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the runnables posted to it from the fetch callbacks run on the
     * activity's thread, where dialogs are shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * leaving the screen apart from rotating it.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once by
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text "title (album, artist, year) url" and wraps it in the listening_to
     * string, leaving out empty parts. For example, a title "Bell" with artist "B", year "Y", no
     * album and no URL gives "Bell (B, Y)".
     */
    private String describeTrack(AudioItem track) {
        String title = "";
        if (track != null) {
            title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // present; the parts keep that order and are separated by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        // Year, but no artist or album
                        title += year;
                    }
                    title += ")";
                }
                // The URL is appended after a space whenever the track has one, even when there is
                // no metadata.
                if (track.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.url;
                }
            }
            else {
                // Without a title, the URL alone is used and the album, artist and year are
                // ignored.
                String url = track.url;
                if (url != null && url.length() > 0) {
                    title = track.url;
                }
            }
        }
        // The text always goes through the listening_to format, so a null track yields that format
        // wrapped around an empty string.
        return getString(R.string.listening_to, title);
    }

    /**
     * soundType 1, 2 or 3 maps to ringtone, notification or alarm. When storage write permission
     * is already held the sound is set at once; otherwise the request is parked in the pending
     * fields and resumed by onRequestPermissionsResult, whose cases use the same numbers as
     * request codes.
     */
    private void setSoundAs(int soundType, final int item) {
        // Check if we have write permission
        pendingRequestType = soundType;
        pendingTrackIndex = item;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the system wants a rationale, a confirm dialog is shown first, and only OK
            // actually requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission again if accepted.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Passes pendingRequestType as the request code so that
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio266219.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    // Cancel and any other button drop the parked request, so that
                                    // a later permission result cannot act on it.
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                // Dismissing the dialog without a button clears the request in the same way.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Permission already granted, so we can go right ahead and set the sound
            switch (soundType) {
                // Types 1 to 3 map to the RingtoneManager constants; any other value sets nothing
                // but still clears the pending fields.
                case 1:
                    setRingtoneOfType(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no asynchronous step follows on this path.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file and passes maxAge in
     * milliseconds as the MAX_AGE_MILLISECS extra; callers pass 0 or one day. The outcome arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.evretec.ringtones.Audio266219.PlaylistManager.action.LOAD", null, this, Audio266219_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266219_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stream-metadata path of the details dialog. It marks the fetch as finished, then posts to
     * the handler so that the progress dialog (3) is removed and the details dialog (2) is shown
     * on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by identity; when passed that sentinel or
                    // null, the dialog shows only the track title and no stream block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        // A non-empty song title from the stream is placed under the track title
                        // with a blank line between them.
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online label; the listener counts and
                        // bitrate follow on separate lines.
                        String label = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = label +
                                lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream tracks have no artist, album or year here, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewError(item.url);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissal by back or by touching outside.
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
     * True only for a non-null string that differs from lastErrorHtml; null never counts as new.
     */
    private boolean hasNewError(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved through the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Applies the mode to the service and the playlist, stores it under REPEAT_MODE and shows the
     * message only when it is non-empty; the menu paths pass null and so stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The same preferences file that loadRepeatModePreference reads, so getRepeatMode returns
        // the new mode from now on.
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before the method
                // returns.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The shuffle counterpart of setRepeatMode: it updates the service and the playlist, stores
     * SHUFFLE_MODE and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (service != null) {
            service.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Shares the preferences file and the synchronous commit with setRepeatMode;
        // getShuffleMode reads this key first.
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Used when Settings.System.canWrite is false. It parks the request, and OK opens the system
     * write-settings screen with request code 50; onActivityResult then retries setSoundAs if the
     * permission was granted.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingRequestType = type;
        pendingTrackIndex = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing drops the parked request, so that
                                // onActivityResult finds nothing to resume.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Reconciles a freshly loaded playlist with the one the service holds, then hands it to the
     * service. If the service's list matches neither the activity's playlist nor the new one, the
     * method returns and leaves the service alone.
     */
    private void setBoundPlaylist(Playlist initPlaylist) {
        if (service != null && initPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(initPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the new list holds the same track at
                    // that position. Otherwise the track is looked up as an item, then by URL. For
                    // example, if index 3 now holds a different track and the played track moved
                    // to 5, the lookup finds 5; if it finds nothing, the result is -1 and the new
                    // list's index stays as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(initPlaylist.getItem(currentIndex), service.getCurrentItem())) {
                        currentIndex = -1;
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = initPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = initPlaylist.indexOf(currentItem.url);
                            }
                        }
                    }
                    // Only a valid index is applied, so -1 from a failed lookup leaves the new
                    // playlist's current position untouched.
                    if (initPlaylist.isValidIndex(currentIndex)) {
                        initPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new list, so the rows can show
                // what is currently playing.
                initPlaylist.playbackState = service.getPlaybackState();
            }
            // Playlists are handed to the service together with playerType 1, here and everywhere
            // else in this class.
            service.setPlaylist(initPlaylist);
            service.playerType = 1;
        }
    }

    /**
     * Stores the text for instance state and writes it to the title view, looking the view up when
     * it is not cached.
     */
    private void setTitleText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    // Audio Controls Methods
    private void playTrack(int trackIndex) {
        // The list's current index moves even when nothing can be played, for example when the
        // service is not connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // The item comes from the RecyclerView's adapter, so recyclerView must already be set up;
        // with no adapter nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = 1;
            // The playlist is handed over first, so the index in TRACK_INDEX refers to this list.
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null,
                    this, service.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so that the next setTitleText looks the view up again.
            titleView = null;
            // If the connection is down while a service reference remains, the same play intent is
            // used to bind again, and serviceStarting blocks onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and phone service for ringtones. The first failed check shows a long toast; only
     * when all pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneOfType(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be set for any of the three types; the message names the
                    // type through getSoundTypeName.
                    if (item.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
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
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for
     * anything else; setRingtoneOfType passes only the three supported constants.
     */
    private String getSoundTypeName(int soundType) {
        // Only a starting value; every branch that does not throw assigns its own.
        int typeId = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeId);
    }

    // Blinks the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored visibility and then flips it. Starting from false, the
            // first tick hides the time and the second shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and writes it to the seek bar and the time
     * label.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int time = service.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00 instead of a
                    // formatted time.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(time));
                        }
                    }
                    else {
                        seekBar.setProgress(time);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Reschedules itself once a second through the seek bar only while the service
                    // reports playing, so the loop ends on pause or stop, or once seekBar or
                    // service is null.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Create a ServiceConnection object for the {@link AudioService} service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called when the connection to the Service has been established.
         */
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder is a ServiceBinder that holds a reference to the service; the null check
            // below covers the case where that reference yields null.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if ((playlist != null) && (service != null)) {
                // Restore playlist from the service, if available.
                Playlist servicePlaylist = service.getPlaylist();
                // When the service already holds a non-empty list matching ours, the service's
                // instance is adopted, keeping its current index and state, and the adapter is
                // pointed at it. A non-empty list that does not match is left alone. With no list,
                // ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    service.setPlaylist(playlist);
                    service.playerType = 1;
                    service.setAutoPlay(false);
                }
                // A launch-time auto-play index takes precedence over playPending; both are
                // cleared, so the start happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                }
                else {
                    if (playPending) {
                        playTrack(0);
                        playPending = false;
                    }
                }
            }
        }

        /**
         * Called when the connection to the Service has been unexpectedly disconnected -- that is, its process crashed.
         */
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service field keeps its last value, and playTrack uses
            // the cleared flag to bind again.
            serviceBound = false;
        }
    };

    /**
     * The cache service is given its file before mergeAndDelete runs on the activity's own cache
     * file; losing the connection also drops playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266219_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the new list,
     * NOT_LOADED triggers an expansion from resources, and ERROR with status ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // doPlay is decided before the playlist field is replaced, because it compares the
                // service's list with the activity's old list.
                boolean doPlay = false;
                if (service != null) {
                    // Update service's playlist?
                    if ((service.getPlaylist() == null) ||
                            service.getPlaylist().matches(playlist)) {
                        doPlay = true;
                    }
                }
                // The modes are read before the field changes; the preference value wins, and the
                // old playlist's modes are only a fallback.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio266219_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list is reconciled with the service before the adapter is refreshed,
                    // so the rows see the current index taken from the service.
                    setBoundPlaylist(newPlaylist);
                    refreshList();

                    // Save the playlist
                    savePlaylist();

                    // The list is handed over only when the service had no list or was playing the
                    // old version of this one; otherwise a different list keeps playing.
                    if (doPlay) {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                } // else message shown by playlist manager
            }
            else if ("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing is followed by a full expansion from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as LOADED, except that no save request is sent here, since the
                // expansion intent already asks for saving, and the refresh animation is stopped.
                boolean doPlay = false;
                if (service != null) {
                    // Update service's playlist?
                    if ((service.getPlaylist() == null) ||
                            service.getPlaylist().matches(playlist)) {
                        doPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio266219_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setBoundPlaylist(newPlaylist);
                    refreshList();
                    if (doPlay) {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                }
                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, so a name that is not in PlaylistStatus
                // throws IllegalArgumentException; only ERROR_EXPANDING has an effect.
                String statusText = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * Updates the screen from playback broadcasts, but only while the service is playing this
     * activity's playlist; broadcasts about any other list are dropped by the check below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // A state change redraws every row so that the playing indicator follows the
                    // service.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which moves the bar to the start.
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text and is kept in statusText for
                // recreation.
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Synchronizes the cache states of the playlist's tracks with the files and the player
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every track and brings its cache entry in line with the files on disk and with
            // the service's playback, returning whether any entry changed. Without a service
            // connection, only the downloaded and pinned flags are reconciled.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (service != null) {
                    boolean samePlaylist = playlist.matches(service.getPlaylist());
                    // When the service plays a different list, an empty item stands in as the
                    // current track, so the current-track checks below do not match rows of this
                    // list.
                    AudioItem currentItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop stops the walk
                    // partway through.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.matches(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // An entry marked complete whose file is gone, or while caching is
                                // off, is marked incomplete again so the list stops offering
                                // it as cached.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the entry as it was fetched at the top
                                // of this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while auto-download is on,
                                // and never for local tracks or live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.source.isLiveStream()) {
                                        cacheService.downloadFile(track.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused; if the service is neither
                            // playing nor paused, the entry is left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, a pinned entry stays as it is when caching is on and its
                    // file exists, and a not-downloaded entry is skipped; only the remaining
                    // entries count as changes.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemPinned(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread after doInBackground; the list is redrawn only when something
            // changed and the task was not cancelled meanwhile.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches the adapter on the first call, with this activity as click and context-menu
     * listener, or swaps the playlist on later calls; then it restores the saved scroll position
     * and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio266219));
        }
        else  {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the adapter change lets the saved index refer to the rows just bound.
        restoreListPosition();
        // Check for auto-play
        if (playlist != null && service != null) {
            // Auto-play starts only when the service is stopped, or paused on another list, so an
            // active or paused session of this list is not interrupted. The index is discarded
            // either way; for example, if the service is paused on this same list, index 2 is
            // dropped without playing.
            if (autoPlayTrack >= 0) {
                boolean sameService = playlist.matches(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !sameService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playPending) {
                boolean sameService = playlist.matches(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !sameService)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so playPending does not need clearing.
                return;
            }
            playPending = false;
        }
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are used only when
     * loadRepeatModePreference returns null, which happens only if no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePreference();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (service != null) {
                repeatMode = service.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePreference();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (service != null) {
                shuffleMode = service.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePreference() {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        // A missing key yields OFF; a stored name that is not a RepeatMode makes valueOf throw
        // IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePreference() {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        // As with repeat mode, a stored name that is not a ShuffleMode makes valueOf throw.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the index saved by saveListPosition from this activity's own preferences and scrolls
     * there; without a saved value it scrolls to row 0.
     */
    private void restoreListPosition() {
        int pos = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example on an empty list or when no row is fully visible, is stored
            // as 0.
            int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedPosition == RecyclerView.NO_POSITION) {
                savedPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedPosition);
                    // Written synchronously so that a refresh or restart right after this call
                    // reads the new index.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is connected, a playlist exists and the service's list
        // matches it; the playback broadcasts and the prev and next buttons depend on this.
        return service != null && playlist != null && playlist.matches(service.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for this permission, so it returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; otherwise a device reporting
        // PHONE_TYPE_NONE, such as one without a phone radio, yields false and so loses the
        // ringtone option.
        boolean hasService = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            hasService = telMgr.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPendingStart = false;
        }
        else {
            refreshPendingStart = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in all cases so that a later menu rebuild does not restart a finished animation.
        refreshPendingStart = false;
    }

    /**
     * Hands the activity's playlist to the manager through setCurrentPlaylist before sending the
     * SAVE intent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.evretec.ringtones.Audio266219.PlaylistManager.action.SAVE", null, this, Audio266219_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266219_playlist.json");
        Audio266219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id for the row position; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Without an item at the position the header falls back to a generic title.
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Tracker Helper Methods
    private static String getEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266219_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Publishes an empty playlist shell (key, source, modes and id) as the manager's current list,
     * then asks the manager to fill it from the four resource arrays and save it afterwards. The
     * result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266219_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio266219/playlist_19";

        builder.source = Playlist.PlaylistSource.MANUAL;
        // The modes come from getShuffleMode and getRepeatMode, so the stored preferences carry
        // over into the expanded list.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as playlist id; the download-and-play action also sends it as
        // PLAYLIST_ID.
        builder.playlistId = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio266219_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266219_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266219_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266219_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266219_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266219_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();

    }

    /*
        Activity Event Handlers
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio266219_activity_title);

        // Local broadcasts from the services arrive through this manager; onStart registers the
        // receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up RecyclerView
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        // A recreation during a details fetch, or while the details dialog is showing, loads the
        // playlist with a zero max age instead of one day.
        boolean doSkipRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key name is the one onSaveInstanceState writes.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // Unparcel the AudioItem
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            doSkipRefresh = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status message goes straight back into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshPendingStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra, so recreation after a rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Initialize member fields
        playPending = false;
        // If the manager is already loading or expanding, no second request is sent; the pending
        // broadcast will deliver the list.
        if (!Audio266219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266219_track_types, R.array.Audio266219_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists come from the manager, and the refresh action is enabled
                // for them.
                loadPlaylist(doSkipRefresh ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable playlist is built straight from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder;
                builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio266219/playlist_19";
                builder = builder.addTracks(this,
                        R.array.Audio266219_track_files,
                        R.array.Audio266219_track_titles,
                        R.array.Audio266219_track_descriptions,
                        R.array.Audio266219_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // After recreation the flags come from the bundle; only a fresh start recomputes them
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266219_track_types, R.array.Audio266219_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in flight shows the refresh animation, or queues it until the
            // menu exists.
            if (Audio266219_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// This rotation is the reference that onPause compares against.
			lastRotation = display.getRotation();
		}
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettings. If writing settings is now allowed,
        // the parked request is replayed through setSoundAs, which may go on to ask for storage
        // permission; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundAs(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action, as set by
        // onCreateItemContextMenu; an id of -1 is left to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track details: the item is stored and progress dialog 3 is shown, and onPrepareDialog
        // for that id starts the actual fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // Actions that only need a service intent build serviceIntent, which is sent once after
        // the switch; trackEvent marks the actions that start playback.
        boolean trackEvent = false;
        Intent serviceIntent = null;
        switch (groupId) {
            case 1:
                // Each set-sound action runs only if its menu flag is on. Without write-settings
                // permission it detours through the system settings screen and resumes from
                // onActivityResult.
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        setSoundAs(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setSoundAs(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setSoundAs(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // describeTrack always wraps its text in the listening_to format; the
                            // app-name fallback covers an empty result.
                            String title = describeTrack(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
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
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.source.isLiveStream()) {
                        // The play and load PendingIntents get separate request codes from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        String title = track.title;
                        // This play intent is wrapped in a PendingIntent and attached to the
                        // download request, together with the track index, player type 1, the
                        // playlist id, the manager prefix and a PendingIntent around the manager's
                        // load intent.
                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266219_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio266219_PlaylistManager.createLoadIntent(this, "Audio266219_playlist.json");
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service receives the download directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the same
                        // PendingIntent as AUTOPLAY_INTENT.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Only remote tracks that are not live streams are downloaded; other rows do
                    // nothing.
                    if (track != null && track.isRemote() && !track.source.isLiveStream()) {
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.url);
                            serviceIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                        }
                        else {
                            cacheService.downloadFile(track.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one this action does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                trackEvent = true;
                break;
            case 16:
                // Pause
                if (service != null && playlist != null
                        && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.playerType = 1;
                    service.setAutoPlay(false);
                    serviceIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                }
                break;
            case 17:
                // Stop
                if (service != null && playlist != null
                        && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.playerType = 1;
                    service.setAutoPlay(false);
                    serviceIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                }
                break;
            case 18:
                if (service != null && playlist != null) {
                    boolean updated = false;
                    // On the current row the service is reset as well; on any row the cached size
                    // is set to 0 when the cache service is bound, and the list is redrawn only if
                    // something was changed.
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        service.reset();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Without a bound cache service, deletion is sent as a DELETE intent
                        // naming the track URL.
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.url);
                        }
                        else {
                            cacheService.deleteCachedFile(track.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Sends the single intent collected by the pause, stop, download or delete cases.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Creates the dialogs managed by this activity.
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
        @Override
        protected Dialog onCreateDialog(int id) {
            // Builds the two dialogs used here: id 3 is an indeterminate progress dialog shown
            // while details load, and id 2 is the details dialog whose view is kept in
            // trackInfoView for onPrepareDialog and onSaveInstanceState.
            Dialog dialog;
            AlertDialog.Builder builder;
            DialogInterface.OnClickListener clickListener;
            DialogInterface.OnCancelListener cancelListener;
            switch (id) {
                case 3:
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface progress) {
                            // Cancelling the progress dialog cancels the fetch and removes the
                            // dialog, but only while a task exists.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                case 2:
                    builder = new AlertDialog.Builder(this);
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    builder.setTitle(R.string.track_info_dialog_title);
                    builder.setView(trackInfoView);
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the details dialog by OK or by cancel clears the flag, so
                            // the next saved state records that it is closed.
                            showingTrackInfo = false;
                        }
                    };
                    builder.setPositiveButton(android.R.string.ok, clickListener);
                    cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };
                    builder.setOnCancelListener(cancelListener);
                    dialog = builder.create();
                    break;
                default:
                    dialog = super.onCreateDialog(id);
            }
            return dialog;
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar with a fixed icon, or removed when
        // showShareAction is false.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set default icon in case toolbar tinting not wanted
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a start request that arrived
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPendingStart) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        if (service != null) {
            if (!configChanging && service.isPlaying()) {
                Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        }
        if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.refresh) {
            // The scroll position is saved before the expansion replaces the list, so that
            // refreshList can return to it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (item.getItemId() == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (item.getItemId() == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (item.getItemId() == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        }
        else if (item.getItemId() == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
            }
            else {
                handled = false;
            }
        }
        else if (item.getItemId() == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
            }
            else {
                handled = false;
            }
        }
        else if (item.getItemId() == R.id.share) {
            String title = "";
            if (service != null && service.hasTrack()) {
                String message = service.getCurrentTitle();
                // The no_track placeholder title is not shared as a track name; the track URL is
                // still appended when present.
                if (message != null &&
                        message.length() > 0 &&
                        !message.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, message);
                }
                AudioItem track = service.getCurrentItem();
                if (track != null && track.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrent();
                title = describeTrack(item1);
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            handled = true;
        } else {
            handled = false;
        }

        // The base class is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback stops when the screen is left, unless the display rotation differs from the one
        // recorded in onCreate. For example, ROTATION_0 recorded and ROTATION_90 reported now
        // means a rotation, so playback continues.
        if (service != null && service.isPlaying()) {
            // Stop playback unless the screen is rotating
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
            }
        }

        // Save list index
        saveListPosition();

        // Unset config-changing flag
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description each show their heading, divider and
                // text together, or hide all three with GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null){
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null){
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null){
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null){
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null){
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null){
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null){
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null){
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null){
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null){
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null){
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll is applied after the description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
    else if (id == 3) {
            // Copied into a final local so that the callbacks below keep the item even after
            // trackInfoItem is cleared.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    // Check whether the same as last error
                    if (hasNewError(trackItem.url)) {
                        trackInfoItem = trackItem;
                        StreamInfoTask.MetadataCallback callbackWrapper = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 info) {
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void onError(String html, int responseCode) {
                                // Only response codes -3 and -1 record the HTML in lastErrorHtml;
                                // other errors leave it unchanged.
                                if (responseCode == -3
                                    ||
                                    responseCode == -1
                                ) {
                                    lastErrorHtml = html;
                                }
                            }
                        };
                        StreamInfoTask audioInfoTask = new StreamInfoTask(callbackWrapper);
                        trackInfoTask = audioInfoTask;
                        audioInfoTask.execute(trackItem.url);
                    }
                    else {
                        // Already received the same error, so go ahead and suppress
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = trackItem;
                    TrackInfoCallback callbackWrapper = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file callback closes the progress dialog, takes artist, album
                            // and year from the info or empties them when info is null, and opens
                            // the details dialog.
                            removeDialog(3);
                            trackInfoItem = null;
                            trackInfoTitle = trackItem.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask audioInfoTask = new AssetInfoTask(callbackWrapper);
                        trackInfoTask = audioInfoTask;
                        try {
                            String filename = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prepended to the asset name; for
                            // example, folder "sounds" and url "bell.mp3" open "sounds/bell.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            audioInfoTask.execute(afd);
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
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask audioInfoTask = new RemoteInfoTask(callbackWrapper);
                        trackInfoTask = audioInfoTask;
                        audioInfoTask.execute(trackItem.url);
                    }
                }
            }
            else {
                // With no stored item the progress dialog is removed and a toast reports the
                // failure.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio266219.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu is shown, so the checked repeat item follows the current stored
        // mode.
        MenuItem repeatParentItem = menu.findItem(R.id.repeat_mode);
        if (repeatParentItem != null) {
            SubMenu repeatSubMenu = repeatParentItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK checks the single item and ALL_TRACKS the all item; any other mode checks repeat_mode_off.
                int repeatResId = repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off;
                MenuItem repeatItem = repeatSubMenu.findItem(repeatResId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } else {
                    // Permission denied or request cancelled
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // Permission denied or request cancelled
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } else {
                    // Permission denied or request cancelled
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 is ignored, so the last real swatch colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app stops playback, except during a configuration change.
        if (service != null) {
            if (!configChanging && service.isPlaying()) {
                Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout that supplies the recycler, title, time and ad views looked up elsewhere in
        // this class.
        setContentView(R.layout.audio_main);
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
        switch (v.getId()) {
            case R.id.play:
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = 1;
                    Intent intent = new Intent(service.getPlayAction(), null,
                            this, service.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(service.getRewindAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Just go back to the previous entry in the list
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(service.getSkipAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Just go to the next entry in the list
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
	        	String message = null;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each; any other value returns without a change.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
	        	setRepeatMode(repeatMode, message);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion and SAVED reloads with a one-day max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266219_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks the coming destroy as part of a configuration change, so that onDestroy keeps
        // playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while a fetch is running; its presence on restore makes
        // onCreate skip the usual max age.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView only while the dialog is
        // showing; otherwise the last stored value is kept.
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
        // Each key matches the one onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", refreshPendingStart);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService with the START action and player type 1, unless already bound
        // or a bind is in flight; the connection callback then stores the service.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            // Bind to the service
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so repeated starts
        // do not register twice; onStop unregisters all three.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }

        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266219.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves the playlist if needed and releases the service connection and receivers.
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable &&
            !Audio266219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Clear a pending synchronization task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clean up the service connection
        if (serviceBound) {
            // The bind flags are reset together so that the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, and the refresh animation is stopped along with any pending
        // start request.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


}
