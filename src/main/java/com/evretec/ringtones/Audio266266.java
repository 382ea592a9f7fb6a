/*
 * Shows a list of audio tracks built from resource arrays and plays them through a bound audio
 * service. A long-press menu on a row can set the track as ringtone, notification or alarm sound,
 * share it, show its info or manage its download. The playlist is either built directly in
 * onCreate or loaded and expanded by Audio266266_PlaylistManager, whose local broadcasts replace
 * the playlist field, pass it to the service and refresh the adapter. onStart binds the service
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters them.
 * pendingRequestCode and pendingTrackIndex carry a sound request across the permission dialogs and
 * their callbacks, and managed dialogs 3 and 2 fetch and show track info from fields that survive
 * recreation.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which refreshList passes as this, this. Context-menu
 * choices are decoded in onContextItemSelected, where the group id selects the action and the item
 * id carries the track position.
 */
public class Audio266266 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Preferences file for the repeat and shuffle modes, written by setRepeatMode and
     * setShuffleMode and read by loadRepeatMode and loadShuffleMode. The list scroll position is
     * stored apart from it, in getPreferences(MODE_PRIVATE), under "listIndex".
     */
    private static final String PREFS = "com.evretec.ringtones.SoundBoardActivity";
    /**
     * The stored values are enum name() strings, and the loaders parse them back with valueOf. A
     * stored string that is not a constant of the enum therefore throws IllegalArgumentException
     * while the mode is being resolved.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "SHUFFLE_MODE";

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Custom theme ID, -1 until resolved
    int themeId = -1;

    /**
     * serviceBound turns true only in onServiceConnected. serviceStarting is set when a bind is
     * requested. onStart binds only while both are false, and onStop clears both after unbinding,
     * so a screen that is started twice does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. A disconnect
     * leaves it set, so almost every use checks it for null first and some also check
     * isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set true and false only by cacheConnection; cacheService itself stays set after a
     * disconnect.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop; a cancelled CacheSyncTask skips its list refresh in
     * onPostExecute.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * Track-info dialog state. It is filled by showTrackInfo, by the TrackInfoCallback or by the
     * asset error path, read by onPrepareDialog for dialog 2, and written to and read back from
     * the instance state, so the dialog can be rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose info dialog 3 is fetching. It is set by context-menu group 6, read in
     * onPrepareDialog, cleared when a result arrives or the progress dialog is cancelled, and
     * saved as "GettingTrackInfo"; onCreate treats a restored non-null value as info still in
     * progress.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Last error body cached by the stream info callback for response codes -3 and -1.
     * isNewErrorHtml compares against it to decide whether a live stream's metadata request is
     * sent again. It is volatile, so a write from whichever thread runs the callback is seen by
     * the next read.
     */
    volatile String lastErrorHtml;

    /**
     * Text last put in the title view; saved as "StatusText" so onCreate can show it again after
     * recreation.
     */
    private String statusText;

    /**
     * Each flag gates both the entry that onCreateItemContextMenu adds and the matching case in
     * onContextItemSelected. The ringtone entry also needs hasTelephony().
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    /**
     * shareEnabled gates context group 4. shareMenuEnabled decides whether onCreateOptionsMenu
     * keeps the share action pinned to the toolbar or removes it.
     */
    private boolean shareEnabled = false, shareMenuEnabled = false;
    /**
     * playlistExpandable marks a playlist that is loaded and expanded through the playlist
     * manager, and drives the save in onStop and the reload in onRestart. autoPlayPending asks for
     * track 0 once both the service and the playlist are ready. retainingInstance stops onDestroy
     * and onUserLeaveHint from stopping playback.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;

    /**
     * Request code 1 is ringtone, 2 is notification and 3 is alarm, and -1 means no request is
     * pending. The code and pendingTrackIndex are always set together and reset to -1 together,
     * either when a request ends or when it is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while dialog 2 is on screen or should be shown again. The dialog's OK button and its
     * cancel listener set it back to false.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshInProgress remembers that refresh progress was asked for before the menu item
     * existed, so onCreateOptionsMenu can show it later. needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean refreshInProgress, needRefreshAction;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction and
     * hideRefreshAction only expand or collapse its action view when it is set.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    // Track play back position with seek bar
    private SeekBar seekBar;
    /**
     * Both views are looked up with findViewById on first use and then cached. playTrack and
     * onStop set trackTitleView back to null so that the next use looks it up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * One toast shared by setRepeatMode and setShuffleMode; reusing it replaces the text of a
     * toast already showing, so quick taps don't queue a row of toasts.
     */
    private Toast toast = null;

    // Toggles visibility of the current time view
    private boolean titleBlinkVisible = false;

    // Use handler (main thread) to update ui
    private final Handler handler = new Handler();

    /**
     * Overwritten in onStart from PodcastPreferences; the service calls in this class pass player
     * type 1 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. It
     * is used once, by onServiceConnected or by refreshList, whichever finds both the service and
     * the playlist first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation captured in onCreate. onPause compares it with the current rotation and stops
     * playback only when the rotation has not changed, so pausing for a rotation leaves the audio
     * playing.
     */
    private int displayRotation = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Reconciles the screen's playlist with the service's playlist as soon as the binding is
        // live, then runs any auto-play that was held back until now.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the binder is a ServiceBinder whose serviceRef holds an AudioService; any
            // other service class fails here with ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds this same playlist, the activity adopts the service's
                // instance so that the current index and state are shared. If the service holds a
                // different non-empty playlist, neither branch runs and the service keeps its own
                // list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Each handoff to the service sets playerType to 1 and turns auto-play
                        // off, the same pair that playTrack and the context-menu actions use.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A null or empty service playlist is replaced by this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A requested track index wins over the generic auto-play flag. The return stops
                // track 0 from also starting, and both requests are cleared so a later reconnect
                // does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService still points at the old instance, which
            // lets playTrack notice the lost binding and bind again.
            serviceBound = false;
        }
    };

    /**
     * Names the shared cache file and this screen's own cache file as soon as the service
     * connects. A disconnect also drops playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266266_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick shows or hides the current-time view and then flips titleBlinkVisible, so the view
     * alternates between visible and hidden from one tick to the next.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Setup runnable to update ui
    private Runnable progressUpdater = new Runnable() {
        // Reads the position from the service into the seek bar and the time label. It posts
        // itself again one second later only while the service is playing, so the loop ends by
        // itself when playback stops and needs a fresh post to resume.
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position to give; the seek bar
                // receives -1 and the label shows "0:00" instead of formatting a negative time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }
                } else {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // seekBar is set to null in onStop, so a pending run after onStop does nothing and
                // does not post again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int uiFlags = -536870913;
    private int uiFlagMask = -536870913;
    private int toolbarColor;

    /**
     * Builds the sharing text for one track. A non-empty title gets the artist, album and year,
     * held here in overrides, density and category, as a parenthesised, comma-separated suffix of
     * only the non-empty parts. Example: title "Bell", artist empty, album "Classics", year "1999"
     * gives "Bell (Classics, 1999)". A remote track then has its uri appended after a space. A
     * track with an empty title uses its uri alone. The result is wrapped in
     * R.string.listening_to.
     */
    private String formatTrackLabel(AudioItem track) {
        String label = "";
        if (track != null) {
            label = track.title;
            if (label != null && label.length() > 0) {
                String overrides = track.artist;
                String density = track.album;
                String category = track.year;
                boolean hasOverrides = overrides != null && overrides.length() > 0;
                boolean hasDensity = density != null && density.length() > 0;
                boolean hasCategory = category != null && category.length() > 0;
                // The three branches pick the first non-empty field as the one without a leading
                // comma, so no label starts with ", ".
                if (hasOverrides || hasDensity || hasCategory) {
                    label += " (";
                    if (hasOverrides) {
                        label += overrides;
                        if (hasDensity) {
                            label += ", " + density;
                        }
                        if (hasCategory) {
                            label += ", " + category;
                        }
                    } else if (hasDensity) {
                        label += density;
                        if (hasCategory) {
                            label += ", " + category;
                        }
                    } else if (hasCategory) {
                        label += category;
                    }
                    label += ")";
                }
                if (track.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += track.uri;
                }
            } else {
                // With neither a title nor a uri the label stays empty, and only the listening_to
                // format with an empty argument is returned.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    label = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Last step before a sound is set. The pending request is stored first, so the permission
     * dialogs and onRequestPermissionsResult can find it. Without WRITE_EXTERNAL_STORAGE, either a
     * rationale dialog is shown before the system request or the request is sent at once. In both
     * cases the same request code comes back to onRequestPermissionsResult, which calls
     * setAsSound. With the permission already granted, setAsSound runs here and the pending values
     * are cleared.
     */
    private void ensureStorageThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks with pendingRequestCode, which equals requestCode at this
            // point, so both paths reach onRequestPermissionsResult with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio266266.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // showConfirmDialog uses one listener for both buttons, so Cancel and
                            // any other button fall through to clearing the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a tap outside the dialog also drops the pending request, so a later
                    // permission result cannot act on a stale index.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types. Any
            // other code sets nothing, but the pending values are still cleared below.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleanup
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio266266_PlaylistManager to load the saved playlist file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second
     * one triggers expandPlaylist. onCreate passes 0 while track info is involved and one day
     * otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent msg = new Intent("com.evretec.ringtones.Audio266266.PlaylistManager.action.LOAD", null, Audio266266.this, Audio266266_PlaylistManager.class);
        msg.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266266_playlist.json");
        // Maximum age of a cached playlist that may be returned
        msg.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        // startService rather than a binding, so the manager works independently of this screen
        // and reports back only through broadcasts.
        startService(msg);
    }

    /**
     * Result handler for a live stream's metadata request, and also the fallback when
     * onPrepareDialog skips the request. The dialog work is posted to the main-thread handler: the
     * progress dialog is removed, the info fields are filled, and dialog 2 is shown, which runs
     * onPrepareDialog on those fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clear previous info tasks
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Both task references are cleared before the post, so a cancel of the progress dialog
            // in between finds no task to cancel.
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Stream info adds the current song after a blank line: item "Radio One"
                        // with song "Song A" becomes "Radio One", two line separators, then "Song
                        // A". An empty song title leaves the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + newline + newline + info.getSongTitle()) : item.title;
                        // A status of 0 selects the offline string and any other value selects
                        // online. The listener, peak, maximum and bitrate lines follow, one per
                        // line.
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams never fill artist, album or year here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode in three places, in this order: the service (if bound), the screen's
     * playlist, and the preferences file, written with commit so that the next resolveRepeatMode
     * reads the new value. A null or empty message skips the toast, which the options menu uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The mode is stored even without a playlist or service, so the next build or load picks
        // it up through resolveRepeatMode.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0 && statusMessage != null && statusMessage.length() > 0) {
            // The toast is created once with empty text and reused, so a second change replaces
            // the first message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    /**
     * Same three-place update as setRepeatMode, for the shuffle mode. The shuffle indicator passes
     * a status message, and the options-menu items pass null, so no toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickHandler, so every handler passed here switches on `which`. The
     * cancel handler covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        alertDialog.show();
    }

    // True when the value differs from the last cached error response
    private boolean isNewErrorHtml(String html) {
        // A null argument counts as not new, which sends onPrepareDialog straight to showTrackInfo
        // with empty info.
        return html != null && !html.equals(lastErrorHtml);
    }

    // Backward compatible runtime permissions check
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API level 23; earlier versions take the
        // default of true and go straight to the storage check.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Used when the app cannot write system settings. The pending request is stored first, then
     * the system's write-settings screen for this package is opened with request code 50.
     * onActivityResult re-checks the permission on return and continues with ensureStorageThenSet.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: URI takes the user straight to this app's entry on the
                        // write-settings screen.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Updates the title view and remembers the text in statusText, which onSaveInstanceState saves
     * and onCreate restores. If the view is missing, the text is kept but not shown.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Plays the track at the given index through the audio service
    private void playTrack(int index) {
        // The playlist index is set first so the adapter can mark the row even when no service is
        // bound. The track itself comes from the adapter, not from the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already be set, which onCreate does; a null adapter leaves track null
        // and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        // Call audio service
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The play command goes through startService with the track index, so the service
            // keeps running after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio266266.this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // audioService is still set after onServiceDisconnected, so this rebinds when the
            // binding was lost; serviceStarting keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, track not
     * a live stream, and a telephony radio when the type is ringtone. Each failure shows a long
     * toast and stops. The actual work is handed to SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem track = null;
                // Use safe method to get item
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    // Don't allow setting or update of notification, ringtone from a live stream
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // If wifi device, show warning to set ringtone
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Set sound using service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder travels with the item, so the service can locate a track that is
                    // stored under a playlist subfolder.
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager's alarm, notification and ringtone types and throws
     * IllegalArgumentException for anything else. Its callers in setAsSound pass only the type
     * they were given, and every such type comes from the 1, 2 and 3 mappings.
     */
    private String getSoundTypeLabel(int type) {
        int typeLabel = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeLabel);
    }

    // Analytics event name
    private static String getEventName() {
        // Returns "soundboard_event" on every call.
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
     * the result. An empty playlist with the current name, id, source and modes is set as the
     * manager's current playlist first. The EXPANDED broadcast later hands back the result, and
     * showRefreshAction shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist() {
        Intent msg = new Intent("com.evretec.ringtones.Audio266266.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266266_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266266/playlist_66";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        // The same name and class-name id as the playlist that onCreate builds directly, so the
        // two ways of building give the same identity fields.
        expander.id = getClass().getName();
        Audio266266_PlaylistManager.setCurrentPlaylist(expander.build());
        msg.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266266_track_files);
        msg.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266266_track_titles);
        msg.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266266_track_descriptions);
        msg.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266266_track_types);
        msg.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266266_playlist.json");
        // With this flag the manager saves after expanding, so the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist itself.
        msg.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once with this screen as both listeners; later calls only swap in
        // the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266266);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index that saveScrollPosition last stored, or 0, each time the list is
        // refreshed.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is connected. It starts playback if the service
            // is stopped, or if it is paused on a different playlist. If the service is playing,
            // or paused on this same playlist, the request is dropped. The flags are cleared in
            // every case, so auto-play happens at most once.
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A missing key already yields SEQUENTIAL in loadShuffleMode, so the playlist, service and
     * default fallbacks run only when getSharedPreferences returned null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF, and a stored name that is not a RepeatMode constant throws from
     * valueOf. resolveRepeatMode falls back to other sources only on a null result.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Reads "listIndex" from the activity's own preferences, defaulting to the top row (0).
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int finalFirstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(finalFirstVisibleItemIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row. -1, returned when no row is fully visible (for
     * example on an empty list), is stored as 0 so the restore always scrolls to a real position.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     * It routes prev and next to the service and filters the service broadcasts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, which tablets without a radio report. A
     * null manager counts as a phone, so the ringtone entry stays available.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Smart phone (not tablet, etc.)
        return tm == null || tm.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view is expanded at once. Without it,
     * refreshInProgress remembers the request and onCreateOptionsMenu calls this again once the
     * item exists. The flag is true only while waiting, which is the value saved as
     * "StartProgressWhenActionReady".
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Always clears refreshInProgress, so a refresh that finished before the menu existed does not
     * show progress later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist object is handed over through the manager's static setter rather than in the
     * intent, so it must be set before startService. The PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.evretec.ringtones.Audio266266.PlaylistManager.action.SAVE", null, Audio266266.this, Audio266266_PlaylistManager.class);
        msg.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266266_playlist.json");
        Audio266266_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track selected
    private void attachPlaylistToService(Playlist newList) {
        // Hands a newly loaded or expanded playlist to the service while keeping the service's
        // current track selected. If the service has no playlist, the new list is set directly.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // When the service's list is not this screen's playlist, the new list must be the
                // same playlist as the service's, or the method returns and leaves the service
                // untouched.
                if (!oldList.matches((Object) playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The old current index is kept if the new list has the same item at that
                    // position. Otherwise the current item is searched by equality and then by
                    // uri. Example: the service plays "b.mp3" at old index 4, and the new list
                    // holds it at 2, so index becomes 2.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                // Try to get index of item by URL
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) is not applied, and the new list
                    // keeps whatever current index it had.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case where the service had a list, so the
                // new list does not look stopped while audio is playing.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 1;
        }
    }

    /**
     * Taps on rows start the tapped track through playTrack. A negative position from the adapter
     * is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return; // Not found
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the row position, which onContextItemSelected decodes. An invalid position or a
     * null playlist gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266266_activity_title);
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it continues with the storage check;
     * otherwise the pending request is dropped. Every result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the write settings screen
            case 50:
                if (canWriteSettings()) {
                    // Run pending settings request
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStorageThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands this playlist to the service and starts the current index;
     * pause and stop send the service actions. Prev and next go to the service only while it holds
     * this playlist, and otherwise just move the selection and redraw the list. Shuffle toggles
     * between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with
     * its own toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio266266.this, audioService.getClass());
                    // Without a playlist the index falls back to 0.
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio266266.this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio266266.this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (id == R.id.prev) {
                            if (isPlayingPlaylist()) {
                                Intent intent = new Intent(audioService.getRewindAction(), null, Audio266266.this, audioService.getClass());
                                startService(intent);
                            } else {
                                // Move to previous track without starting playback
                                if (playlist != null) {
                                    // Moving the selection without a service playlist changes only
                                    // the index; the adapter redraw shows the new highlighted row.
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(Audio266266.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingPlaylist()) {
                                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio266266.this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    // Move to next track without starting playback
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(Audio266266.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode = resolveShuffleMode();
                                    String message;
                                    // Any mode other than SEQUENTIAL counts as on, so the toggle
                                    // always turns it off next.
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        mode = Playlist.ShuffleMode.SHUFFLE;
                                        message = getString(R.string.audio_shuffle_is_on);
                                    } else {
                                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                                        message = getString(R.string.audio_shuffle_is_off);
                                    }
                                    setShuffleMode(mode, message);
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        switch (resolveRepeatMode()) {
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
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index from onCreateItemContextMenu, and the group id selects the
     * action. Handled groups return true; an item id of -1 or an unknown group goes to super.
     * Actions that need a playlist or service do nothing when those are missing, apart from the
     * toasts shown.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int type = item.getGroupId();
            switch (type) {
                // Sound types go through two permission gates in order: write settings first, then
                // storage. The request code travels through both, and the alarm, notification and
                // ringtone cases share this pattern.
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String shareBody = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                shareBody = formatTrackLabel(selectedItem);
                                // Checks the formatted label for an empty result and then uses the
                                // app name as the subject of the listening_to text.
                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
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
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
                // info request for pendingItem.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Both groups simply play the chosen row, like a tap.
                case 14:
                case 15:
                    // Play selected track
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the track that is current in the service's copy
                    // of this playlist; for any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause playing track
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio266266.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Stop playing track
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio266266.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Marks the row's cached size as 0. For the current track of the playing list the
                // service is reset first. Without a cache service a non-current row is left alone
                // and the list is not redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            updateUi = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Only downloadable, non-live items are fetched. A bound cache service is called
                // directly; otherwise a DOWNLOAD intent starts the service with auto-play off.
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                // Ask the service to download the item
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletion is sent to the bound cache service if there is one, else to the service
                // through a DELETE intent; the row is not redrawn here.
                case 19:
                    // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Ask the service to delete the downloaded item
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Downloads the track and plays it when the download finishes. A PLAY intent for
                // AudioService carries the index, player type, playlist id, manager prefix, an
                // optional title and a PendingIntent that loads the playlist file. The cache
                // service fires the PLAY intent when the download is done.
                case 11:
                    // Download and play when finished
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh code from RequestCodes.next().
                            // PendingIntent.getService with flags 0 returns an existing matching
                            // PendingIntent and keeps its old extras, so reusing a code could play
                            // the wrong index.
                            int reqId = RequestCodes.next();
                            Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, Audio266266.this, AudioService.class);
                            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (playlist != null) {
                                intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266266_PlaylistManager.getActionPrefix());
                            String title = audioItem.title;
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio266266_PlaylistManager.createLoadIntent(this, "Audio266266_playlist.json");
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, reqId, intent, 0);
                            if (pending != null) {
                                // Play track when download finishes
                                if (cacheService != null) {
                                    // A bound cache service gets the PendingIntent directly;
                                    // otherwise it travels as the AUTOPLAY_INTENT extra, with
                                    // AUTOPLAY set to true.
                                    cacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    // Ask the service to download the item
                                    Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pending);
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
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because the base class calls setContentView, and recyclerView
        // is looked up in that layout just after.
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; the three receivers registered in onStart use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266266_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get custom theme ID (if set, i.e., not -1)
        if (themeId == -1) {
            // Looked up once per instance; the share actions pass it to ThemeHelper.getAppName.
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfo = false;
        // Restores the info dialog fields and the refresh flags written by onSaveInstanceState. A
        // restored pendingItem also counts as info in progress, which later limits the playlist
        // cache age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the screen after a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent; the broadcast
        // for the running request will still reach the receiver registered in onStart.
        if (!Audio266266_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded from the manager's cached file; any other playlist
            // is built right here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266266_track_types, R.array.Audio266266_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't reuse a cached playlist while track info is being shown or requested
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfo) {
                    // Keep playlist for one day
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same name, source, modes and class-name id as the empty playlist that
                // expandPlaylist hands to the manager.
                expander.name = "Audio266266/playlist_66";
                Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Audio266266_track_files,
                                                        R.array.Audio266266_track_titles, R.array.Audio266266_track_descriptions, R.array.Audio266266_track_types);
                expander2.source = Playlist.PlaylistSource.MANUAL;
                expander2.shuffleMode = resolveShuffleMode();
                expander2.repeatMode = resolveRepeatMode();
                expander2.id = getClass().getName();
                playlist = expander2.build();
                refreshList();
            }
        } else {
            // On recreation the expandable flags come from the saved state; only a fresh start
            // works them out again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266266_track_types, R.array.Audio266266_track_files);
            }
            // Progress is shown only for expansion, not for a plain load.
            boolean isExpanding = Audio266266_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshAction();
            }
        }

        // Volume keys adjust media volume (affects stream volume)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display rotation so that a rotation doesn't stop playback in onPause
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is taken after the layout is set, for the comparison in onPause.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running info
            // task with interruption, clears the task and the item, and removes the dialog so it
            // is built fresh next time.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel network task
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            // Clear pending item and task
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. A new view replaces the old
                // one each time the dialog is rebuilt.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // onPrepareDialog() fills in the contents
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar only when shareMenuEnabled is set, and removed
     * otherwise. The refresh item is kept and remembered only when needRefreshAction is set, and a
     * refresh that started before the menu existed is shown now. The menu is then passed to the
     * base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            if (refreshInProgress) {
                showRefreshAction();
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

    /**
     * Stops playback when the screen is really finishing. On a configuration change
     * retainingInstance is true by now, since onRetainCustomNonConfigurationInstance runs after
     * onStop and before onDestroy, so the audio keeps playing. Any info task is cancelled and the
     * service reference dropped.
     */
    @Override
    public void onDestroy() {
        // Stop playback unless the instance is being retained
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio266266.this, audioService.getClass());
                startService(intent);
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Refresh saves the scroll position before expanding so the list returns to the
     * same row. The repeat and shuffle items apply only with a playlist and otherwise fall to
     * super. Share builds its text from the playing service track or else the playlist's current
     * item. Stop always reports handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Share text: with an active service it is listening_to plus the title, unless the
                // title is the no_track placeholder, plus the uri for a remote track. Otherwise it
                // is the current playlist item's label, and an empty result becomes the app name.
                String shareBody = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = formatTrackLabel(playlist.getCurrentItem());
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio266266.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the screen pauses without a rotation since onCreate. Example: created at
     * rotation 0 and left at rotation 0 sends stop, while a turn to 90 before the pause keeps it
     * playing. The scroll position is saved, and retainingInstance is reset so only a retain that
     * follows this pause counts.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int newRotation = display.getRotation();
                    if (displayRotation == newRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio266266.this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the track-info fields. Artist, album, year, status and description
        // each show their heading, divider and text only when the text is non-empty, and otherwise
        // all three are GONE. A missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll position is restored only together with the description. It
                        // is posted so it runs after the new text has been laid out and the
                        // ScrollView knows its height.
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Dialog 3 starts the info request for pendingItem. Live streams use StreamInfoTask
            // unless the last error rule skips it. Assets use AssetInfoTask, and other items use
            // RemoteInfoTask. A null pendingItem removes the dialog and shows a toast instead.
            if (id == 3) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip the request while the same error response keeps coming back
                        if (isNewErrorHtml(item.uri)) {
                            // Reassigned so that pendingItem still names this item if the
                            // callbacks or onSaveInstanceState run before the result.
                            pendingItem = item;
                            StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                                @Override public void onMetadata(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override public void onError(String errorBody, int responseCode) {
                                    // Only response codes -3 and -1 store the error body, which
                                    // later makes isNewErrorHtml skip the request for this stream.
                                    if (responseCode == -3 || responseCode == -1) {
                                        // Cache the bad status message
                                        lastErrorHtml = errorBody;
                                    }
                                }
                            };
                            // The task is kept in infoTask so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            String[] params = new String[] { item.uri };
                            streamInfoTask.execute(params);
                        } else {
                            // A skipped request still shows dialog 2, with the item's own title
                            // and description and no stream status.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live items share one callback: it removes dialog 3, fills title,
                        // artist, album and year (empty strings when info is null), keeps the
                        // description, resets scroll and shows dialog 2.
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                pendingItem = null;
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
                                infoTask = null; // Reset task
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                // The asset path is the playlist folder plus the uri when a folder
                                // is set. Example: folder "sounds" and uri "bell.mp3" open
                                // "sounds/bell.mp3", and an empty folder opens "bell.mp3".
                                String filename = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    filename = assetPath + "/" + filename;
                                }
                                // openFd can throw IOException, for example for an asset that is
                                // missing or stored compressed; the catch below handles it.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clear task
                                infoTask = null;
                                // Clear pending item
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(3);
                                            pendingItem = null;
                                            infoTask = null;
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
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            infoTask = remoteInfoTask;
                            String[] params = new String[] { item.uri };
                            remoteInfoTask.execute(params);
                        }
                    }
                } else {
                    // Removing dialog 3 is posted rather than done inline, because this runs while
                    // dialog 3 is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio266266.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks the repeat submenu item that matches resolveRepeatMode; OFF and any other mode select
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStorageThenSet and map to ringtone, notification
     * and alarm. A denial or an empty result array sets nothing. The pending request is cleared
     * after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleanup
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When an expandable playlist's screen comes back, the manager's saved status decides what
     * happens: EXPANDED expands again from resources, SAVED reloads the cached file if it is less
     * than a day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266266_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated, so playback is not stopped
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back, under the same keys. The info dialog's scroll
     * position is read from the live view only while the dialog is showing; otherwise the key is
     * left unset and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save any pending item
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Save the last error message so it won't be displayed again
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with its START action, unless a binding exists or is on its way.
     * Each receiver is created and registered only when its field is null. onStop unregisters them
     * and sets them to null, so every start registers exactly one of each.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // onServiceConnected casts the binder's service to AudioService, so SoundboardService
            // must provide an AudioService through ServiceBinder.
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, Audio266266.this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache task. It unbinds only when a binding exists, unregisters and drops all
     * three receivers, and drops the cached views. hideRefreshAction collapses any refresh
     * progress, because the broadcast that would end it can no longer arrive.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio266266_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Disconnect from service
            unbindService(playbackConnection);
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
        // Clear instance variables
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // Save the toolbar color
        // No action if vibrantColor was not set
        if (vibrantColor != -1) {
            // -1 leaves the previous toolbar color in place.
            toolbarColor = vibrantColor;
        }
    }

    /**
     * Runs when the user leaves through Home or the task switcher. It stops playback then, unless
     * the instance is being retained.
     */
    @Override protected void onUserLeaveHint() {
        if (audioService != null) {
            // Stop audio unless the instance is being retained
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio266266.this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receiver class for messages from PlaylistManager-derived service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist with the manager's current
         * one. The mode preferences override the modes stored in the file. The new list is then
         * given to the service and the adapter, and a loaded list is saved back with those modes.
         * PLAYLIST_NOT_LOADED falls back to expanding from resources. An ERROR with status
         * ERROR_EXPANDING hides the refresh progress.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    // Computed against the old playlist before it is replaced. isPlaying is true
                    // when the service has no playlist or holds the same playlist, in which case
                    // the service is given the new list again after the refresh.
                    isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newList = Audio266266_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        // Restore playlist playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else {
                if ("com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isPlaying = false;
                        if (audioService != null) {
                            isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                        }
                        Playlist.RepeatMode repeatMode = resolveRepeatMode();
                        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                        Playlist newList = Audio266266_PlaylistManager.getCurrentPlaylist();
                        if (newList != null) {
                            playlist = newList;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            attachPlaylistToService(playlist);
                            refreshList();
                            if (isPlaying) {
                                // Restore playlist playing
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 1;
                            }
                        }
                        hideRefreshAction();
                    } else {
                        if (!"com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.evretec.ringtones.Audio266266.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                            if (statusString != null) {
                                // valueOf throws IllegalArgumentException for a status string that
                                // is not a PlaylistStatus constant.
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
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Ringtone results are not shown
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED redraws the
     * list, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message as the
     * title. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED reach no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                onAudioStateChanged();
            } else { // Update playback position
                if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                        onAudioPositionChanged(pos);
                    }
                } else {
                    if (!"com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                            && !"com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)
                            && "com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }

        /**
         * Requires seekBar to be non-null; onReceive checks it before the call.
         */
        public void onAudioPositionChanged(int pos) {
            seekBar.setProgress(pos);
            if (currentTimeView == null) {
                currentTimeView = findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(TimeFormatter.format(pos));
            }
        }

        public void onAudioStateChanged() {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Receiver class for events from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Brings the cache service's record for each playlist item into line with the files on disk
     * and with the service's playback state, off the main thread. It returns whether any record
     * changed, and onPostExecute then redraws the list. activity must be assigned before execute,
     * because doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266266 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, fileExists stays false below, so every pinned item is
                // unpinned and every DOWNLOADED item is reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled(), autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentTrack is AudioItem.empty(),
                    // and the playback-state updates below are skipped anyway because they also
                    // require isPlayingList.
                    AudioItem currentTrack = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked per item, so cancelling the task in onStop stops the
                    // loop before the next item.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameItem(currentTrack);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem curItem = activity.cacheService.getCacheItem(url);
                                // A pinned item whose file is gone, or whose file name is empty,
                                // is unpinned.
                                if (curItem.pinned) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && curItem.fileName != null && curItem.fileName.length() > 0) {
                                        fileExists = new File(activity.cacheService.getFilePath(curItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        // File is gone, so the item is no longer offline
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED item is pinned when its file exists.
                                    // When the file is missing, its state is reset to NONE
                                    // instead. Both outcomes count as a change.
                                    if (curItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled && activity.cacheService != null && curItem.fileName != null &&
                                            curItem
                                                .fileName.length() > 0) {
                                            fileExists = new File(activity.cacheService.getFilePath(curItem.fileName)).exists();
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setItemPinned(url, true);
                                        } else {
                                            // Clear state so modify button will show download icon
                                            activity.cacheService.setItemStatus(url,
                                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // A QUEUED item is downloaded only with auto-download on, and only
                                // if it is downloadable and not a live stream. Otherwise a PLAYING
                                // or STREAMING record left on any track other than the current
                                // track of this playlist is marked STOPPED.
                                CacheItem.CacheState state = curItem.state;
                                // If auto-cache is true, download tracks queued to download
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else {
                                    // Don't leave a track that is no longer current in a playing state
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingList || !isCurrentTrack) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // This runs even for items that have no cache record. The current
                            // track of this playlist gets STREAMING, PLAYING or PAUSED from the
                            // service state, and a stopped service leaves the record as it was.
                            if (isPlayingList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService
                                            .setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file and pin checks run; playback states are not
                    // touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem curItem = activity.cacheService.getCacheItem(url);
                                if (curItem.pinned) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && curItem.fileName != null && curItem.fileName.length() > 0) {
                                        fileExists = new File(activity.cacheService.getFilePath(curItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (curItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled && activity.cacheService != null && curItem.fileName != null &&
                                            curItem
                                                .fileName.length() > 0) {
                                            fileExists = new File(activity.cacheService.getFilePath(curItem.fileName)).exists();
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setItemPinned(url, true);
                                        } else {
                                            // Clear state so modify button will show download icon
                                            activity.cacheService.setItemStatus(url,
                                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path. The list is redrawn only when
            // the task was not cancelled and at least one record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                // Refresh the list when cache states changed
                if (changed) {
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
}
