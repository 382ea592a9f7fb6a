/*
 * Runs a list screen that plays a fixed set of audio tracks through a bound audio service and lets
 * the user set any track as ringtone, notification or alarm sound. At creation it builds the
 * playlist straight from resource arrays. For expandable tracks it instead asks a playlist manager
 * service to load a cached JSON copy, falling back to expansion, and PlaylistManagerReceiver
 * adopts the manager's playlist when the replies arrive. Playback commands reach the audio service
 * as intents, while repeat and shuffle modes are stored in shared preferences and mirrored into
 * both the playlist and the service. Setting a sound passes through a write-settings check and a
 * storage-permission check, with the request code and track position carried in two pending fields
 * until a result callback uses or clears them. Local broadcast receivers registered in onStart and
 * removed in onStop keep the rows, seek bar and title in step with the service.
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
 * The activity serves as its own click listener for the transport buttons, and as item-click and
 * context-menu listener for the playlist adapter. That is why refreshList passes this to the
 * adapter constructor three times.
 */
public class Audio266210 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ---------------------- CONSTANTS ----------------------

    // PlaylistManager-related
    private static final String JSON_FILENAME = "Audio266210_playlist.json";
    /**
     * Relative path given to every PlaylistExpander built here, both in onCreate for resource-only
     * playlists and in expandPlaylist for manager-driven ones.
     */
    private static final String PLAYLIST_DIR = "Audio266210/playlist_10";
    /**
     * Age limit in milliseconds: 60 * 1000 * 60 * 24 * 1 = 86,400,000, one day. It fits in an int
     * and widens to the long parameter of loadPlaylistFromCache.
     */
    private static final int PLAYLIST_MAX_AGE_LONG = 60 * 1000 * 60 * 24 * 1;    // 1 day

    // Metadata-related
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Ids for the showDialog mechanism: onCreateDialog builds each dialog and onPrepareDialog
     * fills it or starts the fetch before every show.
     */
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    // Other
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * The three request codes 1 to 3 also decide which RingtoneManager type
     * ensureStoragePermissionThenSet and onRequestPermissionsResult set, so each code must stay
     * paired with its sound type in both switches.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * set-sound request stored in the pending fields.
     */
    private static final int ACTION_SET_WRITE_SETTINGS = 50;

    // Other
    int themeColor = -1;
    /**
     * Request code of the set-sound action waiting on a prompt or settings screen, with -1 meaning
     * nothing is pending. It is always written and cleared together with pendingPermissionB.
     */
    private int pendingPermissionA = -1;
    /**
     * Playlist position the pending set-sound action applies to, or -1 when nothing is pending.
     */
    private int pendingPermissionB = -1;

    // ---------------------- FIELDS ----------------------

    // Audio-related
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. It may be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's published playlist after a load or
     * expansion, so other code should not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * path tests it for null before sending an intent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private PlaylistLoader playlistLoader;
    /**
     * Each receiver is created in onStart only while its field is null, and unregistered and
     * nulled in onStop, so it is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // UI-related
    private Toast statusToast = null;
    /**
     * Last text put in the title view. It is saved in onSaveInstanceState and pushed back into the
     * view from onCreate.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    private int lastSeekA = -536870913;
    private int lastSeekB = -536870913;

    /**
     * Obtained in onCreate, before onStart registers the three receivers with it, and needed again
     * in onStop to unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // State-tracking-related
    private boolean refreshOnResume;
    /**
     * Track index to start once the service is bound or the list is ready, with -1 meaning none.
     * It is read from the AutoPlayTrack launch extra on a fresh start only, and reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;
    private boolean serviceBound = false;
    /**
     * Keeps onStart from binding a second time before onServiceConnected sets serviceBound. onStop
     * clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause. While it is true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingConfig;

    // Track info-related
    View trackInfoView;
    /**
     * Whether the track info dialog is meant to be up and filled. It is saved across recreation
     * and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Saved under its own bundle key and compared by isNewErrorHtml. It is written from the stream
     * info error callback only for response codes -3 and -1.
     */
    volatile String lastErrorHtml;

    // Options menu-related
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled above, these fixed flags decide which context menu entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them. shareEnabled
     * and showShareAction being false keeps sharing out of both the context menu and the toolbar.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Updated from onToolbarSwatchReady unless that reports -1.
     */
    private int toolbarColor;

    // View-related
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist expander-related
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is only set true for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need the playlist manager; this drives cache loading in
     * onCreate, saving in onStop and re-reading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu is built, and also when needRefreshAction removed the item; the
     * animation methods check for that.
     */
    private MenuItem refreshMenuItem;

    // Blink-related
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run applies timeVisible to the current-time view and then flips it. Repeated runs
     * therefore make the time text blink, and the view must exist for anything to change.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressSeekBar != null) {
                // The service position also serves as seek bar progress, so the bar's maximum is
                // expected in the same unit.
                int position = audioService.getCurrentPosition();
                progressSeekBar.setProgress(position);
                // A position of -1 shows 0:00 instead of going through TimeFormatter.
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                if (timeCurrentView == null) {
                    // Looked up on first use and then kept in the field, since this runs once a
                    // second.
                    timeCurrentView = findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(timeText);
                }
                // Reposts itself only while the service reports playing, so the one-second loop
                // ends by itself after a pause or stop, and something else has to post it again.
                if (audioService.isPlaying()) {
                    progressSeekBar.postDelayed(Audio266210.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Display rotation taken in onCreate. onPause compares against it to tell an unchanged screen
     * from a rotation.
     */
    private int lastRotation = -1;
    private static boolean autoPlayEnabled = true;
    /**
     * One checker shared by every instance, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // ---------------------- END FIELDS ----------------------

    // ---------------------- CONNECTION ----------------------

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects the bound service's binder to be a ServiceBinder whose serviceRef
            // yields an AudioService. The null test below allows get() to return null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Reconciles the two playlists. An empty service takes this screen's list, and a
            // service already on the same playlist keeps its own instance, which this screen then
            // adopts so its current index and state show here. A service on a different playlist
            // is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If service has no playlist or an empty one, assign it this one
                    audioService.setPlaylist(playlist);
                    // Both adoption branches set playerType to 1 and turn off the service's
                    // auto-play before any track is started below.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // If service holds this playlist, use the service's copy
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    // The adapter has to point at the replaced instance, or its rows would go on
                    // reading the discarded copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play track takes precedence over refreshOnResume, which starts
                // track 0. Both are consumed here, so a later reconnect does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes: audioService keeps its last reference until onDestroy, so
            // null checks on it do not show whether the connection is live.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both cache calls run on every connection, with fixed file names, before any download
            // request can use the service.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio266210_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped along with the connection; cacheBound false tells the rest of
            // the class that audioCacheService may be stale.
            playlistLoader = null;
        }

    };

    // ---------------------- END CONNECTION ----------------------

    // ---------------------- FIELD-RELATED METHODS ----------------------

    private String describeItem(AudioItem audioItem) {
        // Builds share text for an item. With a title, it appends the present fields among album,
        // artist and year in that order, comma-separated in parentheses, then a space and the URI
        // for web links; for example, title Song with album Live and artist Band gives Song (Live,
        // Band). Without a title it uses the URI, or an empty string. The result is always wrapped
        // in listening_to, so a null item still produces the formatted resource.
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title == null || title.length() <= 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbumName = album != null && album.length() > 0;
                boolean hasArtistName = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three fields is
                // non-empty, so a title alone stays bare.
                if (hasAlbumName || hasArtistName || hasYear) {
                    title = title + " (";
                    if (hasAlbumName) {
                        title = title + album;
                        if (hasArtistName) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtistName) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Web links get their URI appended after the metadata, separated by one space when
                // there is text before it.
                if (audioItem.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void ensureStoragePermissionThenSet(int requestCode, int position) {
        // The request is stored before any prompt, because the answer arrives later in
        // onRequestPermissionsResult or in the dialog listener, and both read these fields.
        pendingPermissionA = requestCode;
        pendingPermissionB = position;
        boolean permissionNotGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (permissionNotGranted) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system says a rationale is due, an OK/Cancel dialog comes first. OK
            // requests the permission with the stored request code, while Cancel, a back press or
            // any other button clears the pending pair.
            if (shouldShowRequestPermissionRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio266210.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionA);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // The request code passes through the system prompt so onRequestPermissionsResult
                // knows which sound type to set with pendingPermissionB.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the sound is set right away and the pending pair cleared. A request
            // code outside 1 to 3 only clears the pair.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtoneOrSound(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtoneOrSound(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtoneOrSound(pendingPermissionB, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionA = -1;
            pendingPermissionB = -1;
        }
    }

    private void loadPlaylistFromCache(long maxAge) {
        // Sends LOAD to the playlist manager service with the JSON file name and maxAge as the age
        // limit in milliseconds. PlaylistManagerReceiver reacts to PLAYLIST_LOADED by adopting the
        // manager's playlist and to PLAYLIST_NOT_LOADED by expanding from resources.
        Intent intent = new Intent("com.evretec.ringtones.Audio266210.PlaylistManager.action.LOAD", null, this, Audio266210_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 meta) {
        // The fetch state is cleared first, so the progress dialog's cancel handler finds no task.
        // The dialog work is posted through the handler created with the activity, so it runs on
        // the main thread whichever thread delivered the metadata.
        currentTask = null;
        pendingItem = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String statusSection = "";
                    // The TrackInfo2.empty() instance, compared by reference, or null, shows only
                    // the item title. Otherwise the stream's song title follows after a blank
                    // line, and a status block lists online state, current and unique listeners,
                    // peak, max and bitrate, one per line.
                    if (meta != null && meta != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = meta.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + meta.getSongTitle() : item.title;
                        // A nonzero status selects the online text and zero selects offline.
                        String statusString = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentString = getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
                        String peakString = getString(R.string.metadata_peak_listeners, meta.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners, meta.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, meta.bitrate);
                        statusSection = statusString + lineSeparator + currentString + lineSeparator + peakString + lineSeparator + maxString + lineSeparator + bitrateString;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusSection;
                    // Artist, album and year are blank for streams, so onPrepareDialog hides those
                    // rows and shows the stream status block instead.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then stores it under REPEAT_MODE in the
     * shared preferences file read by loadRepeatModePref. A null or empty message, as the options
     * menu passes, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode that follows at once, as
                // onPrepareOptionsMenu does, sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One toast object is reused, so repeated mode changes update the same toast text.
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Same flow as setRepeatMode, stored under SHUFFLE_MODE. onClick reads the result back through
     * getShuffleMode to decide the next toggle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The
        // separate cancel listener covers dismissal by back press or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isNewErrorHtml(String errorHtml) {
        // null is never new; any other text is new unless it equals the stored lastErrorHtml.
        // onPrepareDialog uses this to skip the stream query for a URI whose text matches.
        if (errorHtml == null) return false;
        return !errorHtml.equals(lastErrorHtml);
    }

    private void requestWriteSettingsThenSet(int requestCode, int position) {
        // Used when canWriteSettings is false. OK opens the system write-settings screen for this
        // package with ACTION_SET_WRITE_SETTINGS, and onActivityResult checks again and continues
        // to the storage step with the stored pair; any other outcome clears it.
        pendingPermissionA = requestCode;
        pendingPermissionB = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(settingsIntent, ACTION_SET_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is kept even when the view is missing, so onSaveInstanceState still saves the
        // latest title.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void playTrack(int track) {
        // Moves the playlist's current index before looking up the row, then hands the playlist to
        // the service and sends a play intent carrying the index. Nothing is sent when the adapter
        // has no item at that position or no service reference exists yet; recyclerView is set in
        // onCreate and is dereferenced here without a check.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", track);
            startService(playIntent);
            // titleView is dropped so that the next setTrackTitle looks the view up again.
            titleView = null;

            // serviceBound can be false while audioService is still set, after a disconnect or
            // onStop. In that case this binds again with the play intent, and serviceStarted stops
            // onStart from binding once more.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtoneOrSound(int position, int type) {
        // Checks run in this order: external storage mounted, playlist present, valid index, item
        // not a live stream, and telephony when a ringtone is asked for. Each failure shows its
        // own toast; on success the item, the playlist folder and the RingtoneManager type go to
        // SetRingtoneService.
        boolean externalStorageIsMounted = isExternalStorageMounted();
        if (externalStorageIsMounted) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(position)) {
                    playlistItem = playlist.getItem(position);
                }

                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // On a device without telephony only the ringtone type is refused;
                        // notification and alarm sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", playlistItem);
                            service.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Accepts only the three RingtoneManager types used in this class. Any other value throws
        // IllegalArgumentException, and setAsRingtoneOrSound calls this in its failure paths, so
        // the type must be one of the three.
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

    private static String getAnalyticsEventName() {
        // Always returns soundboard_event, since the input is a fixed literal.
        String appName = "Soundboard".toLowerCase();
        return appName + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // A read-only mount reports a different state than MEDIA_MOUNTED, so it counts as not
        // mounted and blocks setting sounds.
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private void expandPlaylist() {
        // Builds an empty playlist with the current modes and this class name as id, then
        // publishes it as the manager's current playlist before sending EXPAND. The intent carries
        // the four track resource arrays, the JSON name and SAVE_AFTER_EXPANDING, and the refresh
        // animation runs until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING stops it.
        Intent intent = new Intent("com.evretec.ringtones.Audio266210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266210_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_DIR;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist staticPlaylist = expander.build();
        Audio266210_PlaylistManager.setCurrentPlaylist(staticPlaylist);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266210_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266210_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266210_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266210_track_types);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter the first time and afterwards only swaps in the current playlist,
        // then scrolls to the row saved by saveListPosition.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266210));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on a different playlist; a
        // paused session on this same playlist is left paused. A requested track takes precedence
        // over refreshOnResume, which falls back to track 0.
        if (playlist != null && audioService != null) {
            int playIndex = 0;
            if (autoPlayTrack >= 0) {
                boolean equalPlaylists = false;
                Playlist currentPlaylist = audioService.getPlaylist();
                equalPlaylists = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    playIndex = autoPlayTrack;
                    playTrack(playIndex);
                }
                // autoPlayTrack is consumed even when the service state kept it from starting, so
                // a later refresh will not start it.
                autoPlayTrack = -1;
            } else if (refreshOnResume) {
                boolean equalPlaylists = false;
                Playlist currentPlaylist = audioService.getPlaylist();
                equalPlaylists = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    playIndex = 0;
                    playTrack(playIndex);
                }
            }
            refreshOnResume = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The preference comes first. The fallbacks to playlist, service and OFF apply only when
        // no preferences object comes back, because loadRepeatModePref otherwise returns OFF for a
        // missing key.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference first, then playlist, service and SEQUENTIAL,
        // the last three reached only without a preferences object.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name,
            // so only names written by setRepeatMode belong under this key.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            // Like the repeat mode, a stored string that is not a ShuffleMode name makes valueOf
            // throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own file, separate from the shared mode preferences; a
        // missing key restores row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int positionToRestore = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionToRestore);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row. When no row is fully visible, NO_POSITION is
            // saved as 0 rather than -1.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing; otherwise it relies on
        // isSamePlaylist with the service's playlist, which may be null.
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so this reports true and
        // the storage step follows directly.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports false.
        // False both hides the ringtone context entry and refuses ringtones in
        // setAsRingtoneOrSound.
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    // ---------------------- END FIELD-RELATED METHODS ----------------------

    // ---------------------- PROGRESS-RELATED ----------------------

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows progress. Without the item yet, the
        // request is held in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears progressWhenReady in every case, so a stopped animation does not restart when the
        // menu is rebuilt.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // ---------------------- END PROGRESS-RELATED ----------------------

    // ---------------------- PLAYLIST-RELATED ----------------------

    private void savePlaylist() {
        // The playlist is published to the manager before SAVE is sent, so the service finds this
        // instance when it handles the intent.
        Intent intent = new Intent("com.evretec.ringtones.Audio266210.PlaylistManager.action.SAVE", null, this, Audio266210_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        Audio266210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ---------------------- END PLAYLIST-RELATED ----------------------

    // ---------------------- CLICK/CONTEXT MENU-RELATED ----------------------

    @Override
    public void onClick(View view) {
        // Dispatches the transport and mode buttons by view id; a null view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service again and plays from the playlist's current
                // index, or index 0 without a playlist, with PLAYER_TYPE 1.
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
                // When the service is on this playlist the rewind goes to it. Otherwise only the
                // local current index moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
                // Same split as previous: the service advances its own playlist, or the local
                // index moves with AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, toasting the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleOn, message);
                } else {
                    Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleOff, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
                // each new mode; any other value changes nothing.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String analyticsEvent = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the playlist position, which onContextItemSelected reads back. An
        // invalid position or missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = null;
            playlistItem = playlist.getItem(position);

            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the refusal in
            // setAsRingtoneOrSound.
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

    // ---------------------- END CONTEXT MENU-RELATED ----------------------

    // ---------------------- AndromoActivity METHODS ----------------------

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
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
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // -1 means no swatch colour; the previous toolbarColor is kept in that case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266210_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ---------------------- END AndromoActivity METHODS ----------------------

    // ---------------------- Activity METHODS ----------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here. If writing is now allowed and a request
        // is pending, it moves on to the storage-permission check with the saved pair; if not, the
        // pair is dropped.
        if (requestCode == ACTION_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionA != -1 && pendingPermissionB != -1) {
                    ensureStoragePermissionThenSet(pendingPermissionA, pendingPermissionB);
                }
            } else {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The sound type matching the request code is set only when the first result is granted.
        // An empty results array, as from an interrupted request, counts as refused.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionB, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including codes passed on to super.
        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266210_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when only row contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // True when a track info fetch was in progress at save time; together with
        // showingTrackInfo it makes the cache load use age limit 0.
        boolean restoredFromTrackInfoDialog = false;
        Bundle extras = savedInstanceState;
        if (extras != null) {
            // Restores the dialog text fields, the title and the refresh-menu flags saved in
            // onSaveInstanceState.
            showingTrackInfo = extras.getBoolean("ShowingTrackInfo");
            lastErrorHtml = extras.getString("LastBad7Html");
            pendingItem = extras.getParcelable("GettingTrackInfo");
            restoredFromTrackInfoDialog = pendingItem != null;
            trackInfoTitle = extras.getString("TrackInfoTitle");
            trackInfoAlbum = extras.getString("TrackInfoAlbum");
            trackInfoArtist = extras.getString("TrackInfoArtist");
            trackInfoYear = extras.getString("TrackInfoYear");
            trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
            trackInfoDescription = extras.getString("TrackInfoDescription");
            trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);
            statusText = extras.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = extras.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = extras.getBoolean("NeedRefreshAction");
            playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read on a fresh start only, so recreation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshOnResume = false;

        // While the manager is already loading or expanding, no new request is sent and the
        // receiver registered in onStart handles that run's broadcast. A running expansion also
        // shows the refresh animation.
        if (Audio266210_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag has to be computed; after recreation it
                // came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266210_track_types, R.array.Audio266210_track_files);
                needRefreshAction = playlistExpandable;

            }
            if (Audio266210_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266210_track_types, R.array.Audio266210_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // Age limit 0 replaces one day when the info dialog is being restored.
                long maxAge = (restoredFromTrackInfoDialog || showingTrackInfo) ? 0 : PLAYLIST_MAX_AGE_LONG;
                loadPlaylistFromCache(maxAge);

            } else {
                // Non-expandable tracks are built straight from the four resource arrays with the
                // stored modes and shown without the playlist manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_DIR;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio266210_track_files, R.array.Audio266210_track_titles, R.array.Audio266210_track_descriptions, R.array.Audio266210_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();

            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation stored here is what onPause compares against.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once and cached by the framework; onPrepareDialog fills it before
        // every show. removeDialog discards the progress dialog so that it is built afresh next
        // time.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so a later save does not restore
                    // the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch only while one is running, and
                // also clears pendingItem so onSaveInstanceState no longer saves it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // With showShareAction false the share item is removed; the other branch pins it to the
        // toolbar with an icon.
        if (showShareAction) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int menuIconResId = R.drawable.ic_share_black_24dp;
                    menuShare.setIcon(menuIconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. Finding it lets an animation
        // deferred through progressWhenReady start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
        // Stops playback when the activity is going away for good. A configuration change sets
        // retainingConfig first, so playback continues through the rotation.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        // A running info fetch is cancelled and the references dropped, so no callback touches
        // this destroyed instance's dialogs through them.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode newRepeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved first, so refreshList can restore it once the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                String analyticsEvent = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text unless it equals the no_track
                // placeholder, and adds the URI for web links. Without a current service track it
                // describes this playlist's current item; the app name is the last fallback.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;

                break;
            case R.id.goto_current_track:
                // The goto item always answers with the no-current-track toast and counts as
                // handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The repeat and shuffle items count as handled only with a playlist present;
            // otherwise they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleOn, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleOff, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the rotation equals the one recorded in onCreate, so leaving the
        // screen stops the sound. A changed rotation lets playback run through the pause.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The row is saved on every pause, so it survives recreation and the refresh flow.
        saveListPosition();
        // retainingConfig is reset here. A configuration change sets it again in
        // onRetainCustomNonConfigurationInstance, which runs after onPause and before onDestroy.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of artist, album, year, stream status and description shows
        // its heading, divider and text only when the value is non-empty, and hides all three
        // otherwise. Nothing is filled unless showingTrackInfo is set and the view was inflated.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream status block built in showTrackInfo appears under this heading
                    // and is blank for non-stream items.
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                            // Scroll is restored in a posted runnable so it applies after the
                            // description has been laid out; it is restored only when a
                            // description exists.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // There are three fetch kinds. Live streams query stream info unless the URI
                // matches the stored error text, assets are read from the application package
                // through a file descriptor, and other items are fetched by URI.
                if (pendingItem != null) {
                    final AudioItem pending = pendingItem;
                    if (pending.type.isLiveStream()) {
                        if (isNewErrorHtml(pending.uri)) {
                            pendingItem = pending;
                            StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 metadata) {
                                    showTrackInfo(pending, metadata);
                                }

                                @Override
                                public void onError(String html, int responseCode) {
                                    // Only response codes -3 and -1 store the returned HTML; other
                                    // codes change nothing here.
                                    if (responseCode == -3 || responseCode == -1) {
                                        lastErrorHtml = html;
                                    }
                                }
                            };

                            currentTask = new StreamInfoTask(callback);
                            currentTask.execute(pending.uri);
                        } else {
                            // For a URI equal to the stored error text, the dialog shows without
                            // stream metadata and no request is made.
                            showTrackInfo(pending, TrackInfo2.empty());
                        }

                    } else {
                        pendingItem = pending;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // The callback dismisses the progress dialog and clears the fetch
                                // state before filling fields. A null trackInfo gives blank
                                // artist, album and year, which hides those rows.
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                pendingItem = null;
                                currentTask = null;
                                trackInfoTitle = pending.title;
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
                                trackInfoDescription = pending.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_ID_TRACK_INFO);
                            }
                        };
                        if (pending.isAsset()) {
                            currentTask = new AssetInfoTask(callback);
                            try {
                                String fileName = pending.uri;
                                // The asset path gets the playlist folder as a prefix when one is
                                // set; for example folder sounds and uri a.mp3 open sounds/a.mp3.
                                String assetsFolder = playlist != null ? playlist.folder : null;
                                if (assetsFolder != null && !"".equals(assetsFolder)) {
                                    fileName = assetsFolder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                currentTask.execute(fd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            pendingItem = null;
                                            currentTask = null;
                                            trackInfoTitle = pending.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pending.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_ID_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            currentTask = new RemoteInfoTask(callback);
                            currentTask.execute(pending.uri);
                        }
                    }
                } else {
                    // Without a pending item, a dismissal and an unable-to-get toast are posted
                    // instead of a fetch.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                Toast.makeText(Audio266210.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the repeat submenu entry matching getRepeatMode each time the menu is shown; OFF
        // is the default selection.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedMenu = submenu.findItem(selectedId);
                if (selectedMenu != null) {
                    selectedMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built; -1 means no position
        // and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem playlistItem = null;

        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // The write-settings check comes before the storage check, so both prompts may
                    // appear, in that order, before SetRingtoneService is started.
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            // Shares the row through describeItem, falling back to the app name, using the same
            // text format as the toolbar share.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String shareText = describeItem(playlistItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
            case 11:
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);

                    // For downloadable non-stream items this builds a PLAY intent with the
                    // position, playlist id, manager prefix, title and a PendingIntent that
                    // reloads the playlist JSON, then passes it as the auto-play intent for the
                    // download. Each PendingIntent takes a new code from RequestCodes.next(), so
                    // equal intents do not resolve to an earlier PendingIntent.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;

                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266210_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio266210_PlaylistManager.createLoadIntent(this, JSON_FILENAME);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service takes the download directly. Otherwise a
                            // DOWNLOAD intent carries the same URI and auto-play intent to start
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", playlistItem.uri);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);

                    // Download without auto-play, through the bound service when present or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", playlistItem.uri);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(playlistItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    playlistItem = playlist.getItem(position);

                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 6:
                // Only stores the item and shows the progress dialog; onPrepareDialog then starts
                // the matching fetch.
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);

                    if (playlistItem != null) {
                        pendingItem = playlistItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, like a normal item click.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause here and stop in group 17 act only when the service runs this playlist and
                // the row is its current track.
                if (audioService != null && playlist != null) {
                    boolean bothPlaylistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (bothPlaylistsAreEqual && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean bothPlaylistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (bothPlaylistsAreEqual && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // On the current track this resets the service and zeroes the cached size. On
                // other rows only the cache size is zeroed, which needs the bound cache service.
                // The rows redraw only when something changed.
                if (audioService != null && playlist != null) {
                    boolean bothPlaylistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean shouldRefreshList = false;
                    if (bothPlaylistsAreEqual && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        shouldRefreshList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            shouldRefreshList = true;
                        }
                    }
                    if (shouldRefreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletion goes to the bound cache service, or to a DELETE intent when it is not
                // bound.
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);

                    if (playlistItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", playlistItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(playlistItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports handled, even when its conditions skipped the action.
        return true;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists this re-reads by manager status: EXPANDED expands again from
        // resources, SAVED reloads the JSON with the one-day limit, and any other status does
        // nothing. AdManager.reset runs first in both cases.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266210_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(PLAYLIST_MAX_AGE_LONG);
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
        // Marks a configuration change, so the onDestroy that follows leaves playback running.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is saved only while a fetch is running; its presence makes onCreate treat
        // the restore as mid-fetch.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read live from the dialog's view while it shows. Otherwise no key is written
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds SoundboardService once per start with PLAYER_TYPE 1; audioConnection casts its
        // binder's service to AudioService.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager from onCreate and removed in
        // the same order in onStop.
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
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio266210_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again; audioService stays set
        // until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Views are dropped so they are looked up again after a restart. The refresh animation
        // stops, and progressWhenReady is cleared with it.
        titleView = null;
        progressSeekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves for another task, playback stops unless a configuration change is
        // in progress.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    // ---------------------- END Activity METHODS ----------------------

    // ---------------------- RECEIVERS ----------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts from other playlists
                return;
            }

            // A state change only redraws the rows, so the adapter can show the new playback
            // state.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {

                // Moves the seek bar and time text to the broadcast position, 0 when the extra is
                // missing, and only while the seek bar exists.
                if (progressSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(seekPosition));
                    }
                }

            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title text.
                String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED adopts the manager's playlist and saves it again. NOT_LOADED falls back to
            // expanding from resources. EXPANDED adopts without saving, since the expansion was
            // sent with SAVE_AFTER_EXPANDING, and stops the animation. An ERROR with status
            // ERROR_EXPANDING only stops the animation.
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                setupPlaylist(true);

            } else if ("com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                setupPlaylist(false);
                stopRefreshAnimation();

            } else if (!"com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.evretec.ringtones.Audio266210.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        private void setupPlaylist(boolean save) {
            // playing is true when the service has no playlist or the same one as this screen.
            // Only then does the service take the new instance at the end.
            boolean playing = false;
            if (audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                    playing = true;
                }
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Null means the manager has nothing published, and nothing changes.
            Playlist staticPlaylist = Audio266210_PlaylistManager.getCurrentPlaylist();
            if (staticPlaylist != null) {
                playlist = staticPlaylist;
                // The modes from preferences override whatever the loaded JSON held, so the user's
                // last choice wins.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                setupPlaylistForService(playlist);
                refreshList();
                if (save) {
                    savePlaylist();
                }
                if (playing) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                }
            }
        }

        private void setupPlaylistForService(Playlist targetPlaylist) {
            // Carries the service's position into the new instance. When the service's list is the
            // same playlist in a different object, the current index comes from the service's
            // current item, found by item and then by URI, and is set only if valid. The playback
            // state is copied whenever the service had a playlist, and the service then takes the
            // new instance.
            if (audioService != null && targetPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.prepare();
                    // setupPlaylist has already pointed playlist at targetPlaylist, so this
                    // compares against the same object.
                    if (!currentPlaylist.matches((Object) playlist)) {
                        if (!currentPlaylist.isSamePlaylist(targetPlaylist)) {
                            return;
                        }
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        // The service's index is kept only if the target's item at that index is
                        // the service's current item. Otherwise the item is searched for, and -1
                        // means it was not found.
                        if (currentIndex == -1 || !AudioItem.areSame(targetPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = targetPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = targetPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (targetPlaylist.isValidIndex(currentIndex)) {
                            targetPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    targetPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(targetPlaylist);
                audioService.playerType = 1;
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the result actions of SetRingtoneService registered in onStart.
            String action = intent.getAction();

            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    // ---------------------- END RECEIVERS ----------------------

    // ---------------------- CLASSES ----------------------

    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads. doInBackground dereferences it
         * without a check, so it has to be assigned before execute.
         */
        Audio266210 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever any cache entry changed, telling onPostExecute to redraw the
            // list.
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, each row's cache entry is checked against the disk and
                    // against what the service is playing. playing is true only when the service
                    // runs this playlist; otherwise the empty item matches no row.
                    final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per row, so onStop's cancel ends the loop
                        // at the next row.
                        if (isCancelled()) {
                            return result;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry loses its pin when the file is gone or caching is
                            // disabled. An unpinned DOWNLOADED entry gets pinned if its file
                            // exists, and is reset to NONE if not.
                            if (cacheItem.pinned) {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null && (cacheItem.fileName != null) && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && (cacheItem.fileName != null) && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, QUEUED entries for downloadable non-stream
                            // items start downloading. Otherwise PLAYING or STREAMING entries not
                            // for the service's current item are set to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }

                            } else {
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                        }

                        // The current item's entry follows the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused. A stopped service leaves the entry as it
                        // is.
                        if (playing && isCurrentItem) {
                            CacheItem.CacheState newState = null;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                            }
                            activity.audioCacheService.setItemStatus(uri, newState);
                            result = true;
                        }
                    }

                } else {

                    // Without a service only the disk check runs. Each continue skips a row that
                    // did not change, so result only turns true for real updates.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return result;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null && (cacheItem.fileName != null) && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null && (cacheItem.fileName != null) && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast expects doInBackground's boxed Boolean. The list redraws only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    // ---------------------- END CLASSES ----------------------

}
