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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio266291 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /*
     *  ======================================================== CONSTANTS ====
     */
    private static final int DIALOG_TRACKINFO = 2;
    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog
     * for each id once, and onPrepareDialog refreshes it on every show.
     */
    private static final int DIALOG_GETTRACKINFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a set-as-sound request that was waiting for that permission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These codes equal the type argument of handleSetAsSound (1 ringtone, 2 notification, 3
     * alarm), because handleSetAsSound passes its type straight through as the permission request
     * code; onRequestPermissionsResult maps them back to the sound flags 1, 2 and 4.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate so the track info
     * dialog, status text, refresh progress and playlist mode survive recreation.
     */
    private static final String STATE_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String STATE_LASTBAD7HTML = "LastBad7Html";
    private static final String STATE_GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String STATE_TRACKINFOTITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFOALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFOARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFOYEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFODESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFOSCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUSTEXT = "StatusText";
    private static final String STATE_STARTPROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEEDREFRESHACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLISTEXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra holding a track index to start once the playlist and service are ready;
     * onCreate reads it only on a fresh start, so recreation after rotation does not start the
     * track again.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Actions of the audio service's local broadcasts; onStart registers AudioServiceReceiver for
     * all five.
     */
    private static final String ACTION_STATE_CHANGED = "com.evretec.ringtones.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.evretec.ringtones.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.evretec.ringtones.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.evretec.ringtones.broadcast.ERROR";

    /**
     * A single Toast kept for setRepeatMode and setShuffleMode, so repeated taps replace its text
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * -1 marks the theme color as not yet resolved; onCreate fills it from ThemeHelper, and the
     * share paths pass it to ThemeHelper.getAppName.
     */
    int themeColor = -1;

    /**
     * Set-as-sound request parked while a dialog, the settings screen or the permission prompt is
     * open; -1 in either field means nothing is pending, and every exit path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private int toolbarSwatchUnset = -536870913;
    private int themeSwatchUnset = -536870913;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Tracks the cache service binding; set and cleared only by cacheConnection.
     */
    private boolean cacheBound;

    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called, so onStart and playTrack do not bind a second time before the
     * connection arrives; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate which context menu entries are added and whether onContextItemSelected acts
     * on them; shareActionEnabled instead decides whether the toolbar share action is kept or
     * removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Each receiver is registered once in onStart and unregistered and nulled in onStop, so a
     * non-null field means it is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcasts;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flipped on every blink tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean statusVisible = false;
    // Live station metadata support
    private final Handler handler = new Handler();

    // Current/last known state
    private String statusText;

    // Screen rotation
    private int rotation = -1;

    // Auto play
    private int autoPlayTrack = -1;

    /**
     * Assigned in onCreate; several methods call recyclerView.getAdapter() without a null check,
     * so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh action, and null again when the menu drops
     * that action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * shows the progress once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; on a configuration
     * change the framework calls that method after onPause and before onDestroy, so onDestroy and
     * onUserLeaveHint see true only while the activity is being recreated.
     */
    private boolean configChanging;

    /**
     * When true, refreshList starts track 0 unless the service is busy with this playlist, and
     * onServiceConnected starts track 0 outright; both then clear it, and onCreate sets it to
     * false.
     */
    private boolean resumePending;
    /**
     * True when the track resources must be expanded by the playlist manager; it picks the load,
     * expand and save paths in onCreate, onRestart and onStop and is saved across recreation.
     */
    private boolean playlistExpandable;

    // Playlist
    private Playlist playlist;

    // Async loader
    private PlaylistLoader loader;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Controls
    private SeekBar seekBar;
    /**
     * Found lazily by the position receiver and progressUpdater; blinkHelper only toggles it once
     * it has been found.
     */
    private TextView currentTimeView;
    /**
     * Cached lookup of the title view; playTrack and onStop null it so the next showTrackTitle
     * looks it up again.
     */
    private TextView titleView;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog; saved in onSaveInstanceState and
     * reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; its OK button and cancel listener clear it, and onCreate
     * uses it to pick a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; saved as a Parcelable so that after recreation onCreate
     * knows a fetch is in progress and the restored progress dialog's onPrepareDialog starts it
     * again.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the error text stored by the stream-info callback for statuses -3 and -1; volatile
     * makes a write from any thread visible to later reads.
     */
    volatile String lastErrorHtml;

    /**
     * On each blink tick, shows or hides the elapsed-time view and flips statusVisible; until the
     * view has been found, nothing changes, including the flag.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Builds the share text for a track: the title followed by whichever of artist, album and year
     * are non-empty in parentheses, joined by ", ", plus the URL for web links, all wrapped in the
     * listening_to string. For example, title "Bell", album "Chimes" and no artist or year gives
     * "Bell (Chimes)"; an empty title falls back to the URL, and a null item gives an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);

                // The parentheses are added only when at least one of the three parts exists, so a
                // bare title stays "Bell" with no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Web links also carry their URL, separated by a space from any title text already
                // built.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                label = title;
            } else {
                // Without a title, the label is the URL, or stays empty when the URL is null or
                // empty.
                String url = item.url;

                if ((url != null) && (url.length() > 0)) {
                    label = item.url;
                }
            }
        }
        // The label is always passed through the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, label);
    }

    /**
     * Final step before setting a sound: the type is 1, 2 or 3 from the context menu, and the
     * index is a playlist position. Both are parked in the pending fields first, because the
     * permission prompt and rationale dialog return asynchronously, and onRequestPermissionsResult
     * reads pendingTrackIndex back.
     */
    private void handleSetAsSound(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        // Without storage write permission, the request goes to the system prompt, either after an
        // explanatory dialog or straight away.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog runs when the platform says the user already declined once;
            // only its OK button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The default label shares the negative branch, so any button
                                    // other than OK abandons the request and clears the pending
                                    // fields.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    // Uses pendingRequestCode, which equals the type, as the
                                    // request code so onRequestPermissionsResult can tell which
                                    // sound was asked for.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Make the request call
                                        ActivityCompat.requestPermissions(Audio266291.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                        }
                );
            } else {
                // No rationale needed: request at once with the type as request code; the pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the menu type is translated to the sound flag setAsSound
            // and soundTypeName expect, where 1 stays 1, 2 stays 2 and 3 becomes 4, so an alarm
            // request for track 5 calls setAsSound(5, 4).
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;

                case 2:
                    setAsSound(index, 2);
                    break;

                case 3:
                    setAsSound(index, 4);
                    break;
            }

            // The request finished synchronously, so the parked values are cleared here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio266291.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266291_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a copy no older
     * than maxAge milliseconds; the outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.evretec.ringtones.Audio266291.PlaylistManager.action.LOAD", null,
                this,
                Audio266291_PlaylistManager.class);
        i.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266291_playlist.json");
        i.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Text shown in the info dialog; written by showTrackInfo and the info-task callbacks, read by
     * onPrepareDialog, and saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Fills the info dialog fields for a stream and shows it. The pending fields are cleared
     * first, and the rest is posted to the main handler, so the dialog work runs on the UI thread
     * after the current call returns, whatever thread the metadata callback came from.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        // Try to display the track metadata
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String newLine = System.getProperty("line.separator");

                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(DIALOG_GETTRACKINFO);

                    // TrackInfo2.empty() is compared by reference as the "no data" marker. Only
                    // real server data adds the stream title and listener lines.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        // Use data from the server
                        String title = info.getSongTitle();
                        // A non-empty server song title is appended below the item title after a
                        // blank line, e.g. "My Station", newline, newline, "Now Playing Song"; an
                        // empty one leaves just the item title.
                        trackInfoTitle = (title.length() > 0) ? track.title + newLine + newLine + info.getSongTitle() : track.title;
                        // Builds five lines from the server data: online when status is non-zero
                        // and offline when it is zero, then current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Info not available
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Use data from the AudioItem
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    differsFromLastError(track.url);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from the stored error text; a null URL therefore
     * counts as matching, and onPrepareDialog skips the network fetch for it.
     */
    private boolean differsFromLastError(String url) {
        return (url != null) && !url.equals(lastErrorHtml);
    }

    /**
     * Maps a sound flag to its display name. Only 1, 2 and 4 are accepted and anything else
     * throws, so the menu type 3 must already have become 4 by the time it reaches here.
     */
    private String soundTypeName(int type) {
        int id;

        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Treats the device as phone-capable when it reports any phone type other than none; a null
     * TelephonyManager also counts as phone-capable, so the ringtone entry stays available.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M, writing system settings needed no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * External storage counts as available only in the mounted read-write state; a read-only mount
     * makes this false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg, Dialog.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Parks the request, then offers to open the system write-settings screen for this package;
     * onActivityResult picks the request up again when that screen returns with
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than OK drops the parked request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            // Opens the per-app write-settings page; the data URI uses the
                            // "package:" scheme followed by this application's package name.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Make the request call
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.evretec.ringtones");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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
                }
        );
    }

    /**
     * Starts playback of the given position. The position is applied to the playlist first, and
     * the item is read back through the adapter, so recyclerView must already exist. Nothing is
     * sent when the adapter has no item there or the service is not yet connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem current = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((current != null) && (audioService != null)) {
            // Hands the service this activity's playlist with auto-play off before the play intent
            // is sent, so the service starts exactly the requested index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the cached view makes the next showTrackTitle look it up again.
            titleView = null;

            // The play intent also serves as the bind intent when no binding exists yet;
            // serviceBinding blocks a second bind from onStart until the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends one track to SetRingtoneService after checking in order: storage mounted, playlist
     * present, index valid, not a live stream, and, for ringtones, a phone-capable device; each
     * failed check shows its own long toast instead. Type is a sound flag, 1, 2 or 4.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream cannot be stored as a sound, and devices with no telephony get
                    // a separate message for the ringtone case only.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item itself, the playlist's asset folder and
                        // the sound flag; its result comes back on the broadcasts
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text in statusText as well, so onSaveInstanceState can restore it after
     * recreation.
     */
    private void showTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays for files,
     * titles, descriptions and types, and to save it to the JSON file afterwards. The playlist
     * skeleton with name, manual source, current modes and owning class is handed to the manager
     * before the intent is sent; completion arrives as PLAYLIST_EXPANDED, and failure as ERROR
     * with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.evretec.ringtones.Audio266291.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio266291_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266291/playlist_91";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio266291_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266291_track_files);
        i.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266291_track_titles);
        i.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266291_track_descriptions);
        i.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266291_track_types);
        i.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266291_playlist.json");
        i.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Shows the refresh progress now, or marks it for when the menu exists; the expanded and
        // expanding-error broadcasts hide it again.
        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use with this activity
     * as its item click and context menu listener, then restores the saved scroll position. With
     * both a playlist and a service, it also handles a one-time auto-play or pending resume.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio266291));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // The auto-play track is consumed once and reset to -1 whether or not playback starts.
            // It starts only when the service is stopped, or paused on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                // Starts only when the service is stopped, or paused on some other playlist, so a
                // pause on this playlist is never overridden.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No auto-play index and no resume request: return early so resumePending is left
                // as it is.
                if (!resumePending) {
                    return;
                }
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    /**
     * Passes a freshly loaded playlist to the service while keeping the service's position. If the
     * service holds a playlist that is not the activity's current one but matches the new one, the
     * service's current track is found in the new list, by its index when that still points at the
     * same track, otherwise by item and then by URL. If the service's playlist matches neither,
     * the method returns without touching the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already holds the activity's current playlist, no index has to
                // be carried over; only the playback state is copied below.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service is at index 3, but the new list has a different track
                    // at 3 and the same track at 5, so the item lookup gives 5; when neither
                    // lookup finds it, the index becomes -1 and the new playlist keeps its own
                    // position.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new playlist whenever the service
                // had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or its position was carried over; the
            // service always ends up with the new playlist and player type 1.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Prefers the mode saved in preferences; the playlist's mode, then the service's, then OFF are
     * used only when loadRepeatMode returns null, which happens only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = loadRepeatMode();

        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = loadShuffleMode();

        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Reads the saved name from the shared SoundBoardActivity preferences and defaults to OFF when
     * nothing is stored; Enum.valueOf throws IllegalArgumentException for a name that is not a
     * constant, while setRepeatMode stores the enum's own name(), so its values round-trip.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        return (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        return (preferences != null)
                ? Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Applies the mode to the service and the playlist when present, saves it to preferences so
     * loadRepeatMode returns it later, and shows msg only when it is non-empty; the menu paths
     * pass null and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following loadRepeatMode reads the new value.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Mirror of setRepeatMode for shuffle: service, playlist, preferences under SHUFFLE_MODE, then
     * the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the first-row index saved by saveListPosition in this activity's private
     * preferences, defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; when no row is fully visible, for example with an empty
     * list, findFirstCompletelyVisibleItemPosition gives -1 and position 0 is stored instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist matching this activity's, whether or not audio is
     * actually playing; it needs both objects.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Expands the refresh action into its progress view when the menu item exists; otherwise it
     * records the request in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean pending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Collapses the progress view if shown and cancels any deferred request, so a later menu
     * rebuild does not show progress again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager and asks it to write Audio266291_playlist.json,
     * the same file loadPlaylist reads back.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.evretec.ringtones.Audio266291.PlaylistManager.action.SAVE", null,
                this,
                Audio266291_PlaylistManager.class);
        i.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266291_playlist.json");
        Audio266291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; any other index goes straight to playTrack.
        if (index >= 0) {
            playTrack(index);
            String eventName = Audio266291.getAnalyticsEventName();
            String eventLabel = getActivityTitleForAnalytics();

        }
    }

    /**
     * Adds one entry per enabled action. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. Invalid indexes produce an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on phone-capable devices, matching the check setAsSound
            // makes later.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     *  ================================================= ACTIVITY EVENTS ====
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. If the permission is now granted and a
        // request is parked, it resumes through handleSetAsSound, which may still ask for storage
        // permission; otherwise the parked request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    handleSetAsSound(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play sends the playlist's current index, or 0 when there is no playlist, together
            // with player type 1, after giving the service this playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(serviceIntent);
                    String eventName = Audio266291.getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, the skip goes to the service; otherwise
                // only the local cursor moves and the list is redrawn to show the new current row.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getRewindAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getSkipAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getShuffleMode, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(sm, msg);
                } else {
                    Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(sm, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; any other value
                // returns without changing the mode.
                Playlist.RepeatMode rm = getRepeatMode();
                String msg = null;

                switch (rm) {
                    case OFF:
                        rm = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        rm = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        rm = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }
                setRepeatMode(rm, msg);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index set by onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        int index = item.getItemId();

        if (index != -1) {
            boolean handled = true;

            // The group id selects the action. Groups 1 to 3 need write-settings permission first,
            // and when it is missing they detour through requestWriteSettings before reaching
            // handleSetAsSound.
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleSetAsSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSetAsSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSetAsSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareEnabled) {
                        // The share text comes from buildTrackLabel, with the app name as a
                        // fallback when it is empty; missing playlist or item shows an error toast
                        // and sends nothing.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(index);

                            if (selection != null) {
                                String message = buildTrackLabel(selection);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ThemeHelper.getAppName(this, themeColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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

                // Parks the track and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case 6: // Get track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(DIALOG_GETTRACKINFO);
                        }
                    }
                    break;

                // Download, then play: only cacheable, non-live tracks. A PendingIntent that plays
                // this index in AudioService, carrying the playlist id, manager prefix, title and
                // a nested PendingIntent that reloads the playlist file, is handed to the cache
                // service to fire when the download finishes.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                            // Each PendingIntent gets a fresh request code; PendingIntents that
                            // differ only in extras count as the same one, and with flags 0
                            // getService would return an earlier intent with its old extras.
                            int requestCode = RequestCodes.next();

                            Playlist pl = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                            if (pl != null) {
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", pl.id);
                            }

                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio266291_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio266291_PlaylistManager.createLoadIntent(this,
                                    "Audio266291_playlist.json");
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // Calls the bound cache service directly when connected; otherwise
                                // the same request goes out as a DOWNLOAD intent carrying the URL,
                                // the autoplay flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(track.url, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                            track.url);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                String eventName = Audio266291.getAnalyticsEventName();
                                String eventLabel = getActivityTitleForAnalytics();

                            } else {
                                // getService returning null means no PendingIntent could be
                                // created, so the user is told the audio service could not start.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download, with the same cacheable and non-live check and the same
                // bound-or-intent split, but with autoplay false and no PendingIntent.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(track.url);
                            } else {
                                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                        track.url);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancel works only through a bound cache service; with no binding the selection
                // is ignored but still reported as handled.
                case 13: // Cancel
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;

                case 14: // Play
                case 15:
                    playTrack(index);
                    String eventName = Audio266291.getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();

                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so they cannot affect a different track.
                case 16: // Pause
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Sets the cached size of the chosen item to 0 and redraws. When the row is the
                // service's current track of this playlist, the service is reset first; when it is
                // not, the size is changed only if the cache service is bound.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        RecyclerView.Adapter adapter;

                        if (isPlaylistPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            isPlaylistPlaying = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            isPlaylistPlaying = true;
                        }

                        if (isPlaylistPlaying) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.url);
                            } else {
                                Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                        track.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }

            // Unknown groups reach the superclass; handled groups return true even when their
            // guard skipped the action.
            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266291_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A saved state means recreation, so the dialog, status and menu fields are restored
        // before any playlist decision is made.
        boolean resuming = (savedInstanceState != null);
        boolean startingTrackInfo = false;
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        if (resuming) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWINGTRACKINFO);
            // A restored open info dialog or a restored pending fetch both count as track info
            // starting, which later selects a zero max age for loadPlaylist.
            startingTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString(STATE_LASTBAD7HTML);
            pendingTrack = savedInstanceState.getParcelable(STATE_GETTINGTRACKINFO);
            if (pendingTrack != null) {
                startingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFOTITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFOALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFOARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFOYEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFOSHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFODESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFOSCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUSTEXT);

            // Puts the last status line back into the title view right away.
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_STARTPROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEEDREFRESHACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLISTEXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        // The auto-play index and notification flag are read only on a fresh start, so recreation
        // does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // When the manager is not already loading, an expandable playlist is loaded from file;
        // otherwise the playlist is built here directly from the four resource arrays and shown at
        // once.
        if (!Audio266291_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266291_track_types, R.array.Audio266291_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                if (!showingTrackInfo && !startingTrackInfo) {
                    // Accepts a saved playlist up to one day old: 24 × 60 × 60 × 1000 = 86,400,000
                    // ms. While track info is showing or starting, the max age passed is 0
                    // instead.
                    loadPlaylist(24L * 60L * 60L * 1000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Non-expandable path: the playlist is complete from resources, with saved shuffle
                // and repeat modes applied before build, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266291/playlist_91";
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Audio266291_track_files, R.array.Audio266291_track_titles, R.array.Audio266291_track_descriptions, R.array.Audio266291_track_types);
                resources.source = Playlist.PlaylistSource.MANUAL;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.className = getClass().getName();
                playlist = resources.build();

                refreshList();
            }
        } else {
            // A load is already running: only a fresh start recomputes the flags, since a restored
            // state already carried them; the result will arrive by broadcast.
            if (!resuming) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266291_track_types, R.array.Audio266291_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress, deferred until the menu exists
            // if needed.
            if (Audio266291_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdView);

        // The rotation at creation is kept so onPause can tell a pause caused by rotating from one
        // caused by leaving.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Built once per id until removeDialog; its content is filled in onPrepareDialog from
            // the trackInfo fields, and both OK and cancel mark it closed.
            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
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

            // An indeterminate spinner shown while the info task runs; cancelling it cancels the
            // task, forgets the pending track and removes the dialog so the next show rebuilds it.
            case DIALOG_GETTRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTRACKINFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is forced onto the toolbar with an icon when enabled, and removed from
        // the menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps a handle on the refresh action only when the playlist can be refreshed, and
        // honours a progress request made before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshItem();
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
        final LinearLayout contentAdView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdView);
    }

    @Override
    public void onDestroy() {
        // Stops playback on a real destroy, but not while configChanging is set, so rotating keeps
        // the audio going; pending info work is then cancelled and the service reference dropped.
        if ((audioService != null) && !configChanging && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // No current-track navigation exists here; the entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position before expanding, so refreshList can restore it when the
            // rebuilt list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = Audio266291.getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();

                break;

            case R.id.share:
                Intent sendIntent = null;
                String title = "";
                AudioItem item2;

                // Prefers the service's current track while it is active, ignoring the no_track
                // placeholder, and appends the URL of a web link; otherwise it uses the playlist's
                // current item through buildTrackLabel, falling back to the app name when nothing
                // is found.
                if ((audioService != null) && audioService.isActive()) {
                    title = audioService.getTrackTitle();

                    if ((title == null) || (title.length() <= 0) || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }

                    item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isWebLink()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    item2 = playlist.getCurrent();
                    title = buildTrackLabel(item2);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // The mode entries set the mode silently with no toast; without a playlist they report
            // unhandled so the superclass gets the item.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(sm, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(sm, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // When the rotation still equals the one captured in onCreate, the pause is not a
        // rotation, so playback is stopped; a rotated display lets the audio continue through
        // recreation.
        if ((audioService != null) && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int currentRotation = display.getRotation();

                if (rotation == currentRotation) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
        saveListPosition();
        // Cleared here so a later onRetainCustomNonConfigurationInstance, which comes after
        // onPause during a configuration change, is what marks the change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            // Each of the five sections has a heading, a divider line and a text view; a section
            // with a null or empty value hides all three, and one with text shows all three. Views
            // missing from the layout are skipped.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text;

                text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading;
                View artistLine;
                TextView artistText;

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                View albumHeading;
                View albumLine;
                TextView albumText;

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading;
                View yearLine;
                TextView yearText;

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastText;

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading;
                View descriptionLine;
                TextView descriptionText;

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out; scrolling
                        // before layout would have no content height to scroll within.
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);

                    }
                }
            }
        } else if (id == DIALOG_GETTRACKINFO) {
            // Runs each time the progress dialog is shown, which is where the fetch starts; with
            // no pending track, a posted runnable closes the dialog and shows an error toast.
            final AudioItem track = pendingTrack;

            if (track != null) {
                String file = track.url;

                // Live streams fetch server metadata through StreamInfoTask; files and assets read
                // tags through AssetInfoTask or RemoteInfoTask instead.
                if (track.source.isLive()) {
                    // A URL equal to the stored error value skips the network request and opens
                    // the dialog straight away with TrackInfo2.empty().
                    if (differsFromLastError(file)) {
                        pendingTrack = track;
                        StreamInfoTask.MetadataCallback callback =
                                new StreamInfoTask.MetadataCallback() {
                                    @Override
                                    public void onMetadata(TrackInfo2 trackInfo) {
                                        showTrackInfo(track, trackInfo);
                                    }

                                    @Override
                                    public void onError(String html, int status) {
                                        // Only statuses -3 and -1 record the error text; no info
                                        // dialog is opened from this callback.
                                        if ((status == -3) || (status == -1)) {
                                            lastErrorHtml = html;
                                        }
                                    }
                                };
                        StreamInfoTask task = new StreamInfoTask(callback);

                        pendingTask = task;
                        task.execute(new String[]{track.url});
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = track;
                    // Shared by the asset and remote tasks: closes the spinner, then shows the
                    // item title and description with any artist, album and year from the tags, or
                    // blanks when the result is null.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(DIALOG_GETTRACKINFO);
                            pendingTrack = null;
                            trackInfoTitle = track.title;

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
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingTask = null;
                            showDialog(DIALOG_TRACKINFO);
                        }
                    };

                    // Assets are opened through AssetManager.openFd, with the playlist folder
                    // prefixed when present, e.g. folder "sounds" and URL "bell.mp3" give
                    // "sounds/bell.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String uri = track.url;
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(getAssets().openFd(uri));

                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and a posted
                            // runnable shows the dialog with only the item's own title and
                            // description, so the spinner still closes.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTRACKINFO);
                                        pendingTrack = null;
                                        pendingTask = null;

                                        trackInfoTitle = track.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live track is read from its URL by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{track.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTRACKINFO);
                            Toast.makeText(Audio266291.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the effective repeat mode each time the menu is shown,
     * with OFF as the default choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem;
        SubMenu sub;

        repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            sub = repeatItem.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (rm) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem item = sub.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type from handleSetAsSound: 1 and 2 map to flags 1 and 2,
        // and 3 maps to the alarm flag 4. A denial or empty result does nothing beyond clearing
        // the pending fields.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists re-sync on restart: a playlist the manager last left expanded
        // is expanded again, and a saved one is reloaded with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266291_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onDestroy and
        // onUserLeaveHint then leave playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending track is saved only while a fetch is running, and onCreate treats its presence
        // as a fetch to restart.
        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTINGTRACKINFO, pendingTrack);
        }
        outState.putString(STATE_LASTBAD7HTML, lastErrorHtml);
        outState.putBoolean(STATE_SHOWINGTRACKINFO, showingTrackInfo);

        // The live scroll offset is captured only while the dialog is open; otherwise the bundle
        // has no scroll entry and onCreate restores 0.
        if (showingTrackInfo) {
            View view = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACKINFOSCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACKINFOTITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFOALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFOARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFOYEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFOSHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFODESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_STARTPROGRESS, progressWhenReady);
        outState.putBoolean(STATE_NEEDREFRESHACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLISTEXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUSTEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the soundboard service with player type 1 unless a binding exists or is in
        // progress; the connection sets audioService when it arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop released it, so repeated starts do not
        // register twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist on every stop unless the manager is already saving it.
        if (playlistExpandable && !Audio266291_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds only an established binding; both flags are cleared so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drops view references that are looked up again after restart, and hides any refresh
        // progress.
        titleView = null;

        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        // A swatch value of -1 keeps the previous toolbar color.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home stops playback unless a configuration change is in progress.
        if ((audioService != null) && !configChanging && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                    this,
                    audioService.getClass());
            startService(serviceIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the audio service's local broadcasts for this screen: state changes redraw the list,
     * position updates move the seek bar and time label, and errors replace the title text.
     * Broadcasts are ignored unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service is not playing this activity's playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int type = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Position updates apply only while a seek bar is attached; the time label is
                // looked up once and then reused.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the audio service once bound. A service with no playlist, or an empty one, is given
     * this activity's playlist; a service already holding a matching playlist has its instance
     * adopted, so the activity shares the service's position and state. Then any one-time
     * auto-play index or resume request is honoured.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set only after the reference is taken, so code that checks serviceBound finds
            // audioService assigned.
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The list switches to the service's instance, so its highlighted row follows
                    // the service's current track.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The auto-play index takes priority over a resume request, and both are consumed
                // here so refreshList does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the cache data file audio_cache.dat, then merges
     * Audio266291_cache.dat through mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266291_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's records with the playlist and reports
     * whether anything changed. The activity field must be set before execute, since
     * doInBackground dereferences it; the Boolean result drives a redraw in onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, audio service and cache service the task reads and updates; it
         * must be non-null by the time the task runs.
         */
        Audio266291 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hit = false;

            // Work happens only with both a playlist and a cache service; otherwise the task
            // returns false and nothing is redrawn.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // The keep-downloaded setting is held in cacheEnabled and the auto-download setting in
                // autoDownload.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean found;

                // With a service connected, the current track is known only when the service holds
                // this playlist; otherwise it is compared against AudioItem.empty().
                if (activity.audioService != null) {
                    found = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = found ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.url;

                            boolean currentItem = item.isSameTrack(current);

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem info = activity.cacheService.getCacheItem(key);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its named file exists on disk; otherwise it is unpinned.
                                if (info.pinned) {
                                    if (!(cacheEnabled && (activity.cacheService != null) &&
                                            (info.fileName != null) &&
                                            (info.fileName.length() > 0) &&
                                            new File(
                                                    activity.cacheService.getFilePath(info.fileName)
                                            ).exists()
                                    )) {
                                        activity.cacheService.setItemPinned(key, false);
                                        hit = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry is pinned when its file
                                    // exists and caching is enabled, and reset to NONE otherwise;
                                    // either way the pass counts as a change.
                                    if (cacheEnabled && (activity.cacheService != null) &&
                                            (info.fileName != null) &&
                                            (info.fileName.length() > 0) &&
                                            new File(
                                                    activity.cacheService.getFilePath(info.fileName)
                                            ).exists()) {
                                        activity.cacheService.setItemPinned(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    hit = true;
                                }

                                CacheItem.CacheState status = info.state;

                                // Queued entries start downloading only when auto-download is on
                                // and the item is cacheable and not live.
                                if ((status == CacheItem.CacheState.QUEUED) && autoDownload) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked PLAYING or STREAMING but no longer the
                                    // service's current track is marked STOPPED.
                                    if (!found || !currentItem) {
                                        activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        hit = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused; a stopped service leaves its status
                            // unchanged.
                            if (found && currentItem) {
                                AudioCacheService svc;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        svc = activity.cacheService;
                                        svc.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        svc = activity.cacheService;
                                        svc.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    hit = true;
                                } else if (activity.audioService.isPaused()) {
                                    svc = activity.cacheService;
                                    hit = true;
                                    svc.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the pin and downloaded reconciliation runs,
                    // with no playback statuses.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.url;

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem info = activity.cacheService.getCacheItem(key);

                                if (info.pinned) {
                                    if (!(cacheEnabled && (activity.cacheService != null) &&
                                            (info.fileName != null) &&
                                            (info.fileName.length() > 0) &&
                                            new File(
                                                    activity.cacheService.getFilePath(info.fileName)
                                            ).exists()
                                    )) {
                                        activity.cacheService.setItemPinned(key, false);
                                        hit = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && (activity.cacheService != null) &&
                                            (info.fileName != null) &&
                                            (info.fileName.length() > 0) &&
                                            new File(
                                                    activity.cacheService.getFilePath(info.fileName)
                                            ).exists()) {
                                        activity.cacheService.setItemPinned(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    hit = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService svc = activity.cacheService;
                }
            }

            return hit;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hit = (Boolean) result;

            // Redraws only for a finished, uncancelled pass that changed something and only while
            // the list still exists.
            if (!isCancelled() && hit && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service position into the seek bar and time label, then reposts itself on the
     * seek bar every 1000 ms while the service is playing; a missing service or seek bar ends the
     * cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none, so the label shows "0:00" instead
                // of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Update the progress again in 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * released in onStop.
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
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's one with the saved repeat and shuffle modes applied, is synced with the service,
     * and is shown. A failed load falls back to expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service was
                // idle or held the previous playlist; only then is the new one handed over again
                // after the refresh.
                boolean syncPositions = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist pl = Audio266291_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncWithService(playlist);

                    refreshList();
                    // A loaded playlist is saved straight back to the JSON file after being shown.
                    savePlaylist();

                    if (syncPositions) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from resources, which also shows the
                // refresh progress.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPositions = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist pl = Audio266291_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncWithService(playlist);

                    refreshList();

                    if (syncPositions) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Hides the progress even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evretec.ringtones.Audio266291.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name is turned into an enum with valueOf, which throws for a name
                    // that is not a constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
