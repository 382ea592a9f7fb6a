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
 * Acts as its own click handler for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio266287 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; storage
     * permission requests use the sound type 1 to 3 as their code instead.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
     * restored across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Last text put in the track title view, saved in instance state so onCreate can show it again
     * after recreation.
     */
    private String statusText;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be open; its OK button and cancel clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means the theme color has not been read yet; onCreate loads it once and share fallbacks
     * pass it to getAppName.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Records a refresh that started before the refresh menu item existed, so onCreateOptionsMenu
     * can start the progress view once the item is created.
     */
    private boolean refreshInProgress;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none; it
     * doubles as the storage permission request code.
     */
    private int pendingType = -1;
    /**
     * List row the pending sound request applies to, or -1; reset together with pendingType
     * whenever the request completes or is refused.
     */
    private int pendingPosition = -1;

    // initial values for restoring track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by showTrackInfo; an empty value hides that whole
     * section in the info dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // transient track info values
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The value isNewError compares against; a stream URL equal to it skips the metadata fetch and
     * shows the dialog with no stream details.
     */
    volatile String lastErrorHtml;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resources have to be expanded through the playlist manager; it gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast reused for mode changes, so repeated taps replace its text rather than queue more
     * toasts.
     */
    private Toast toast = null;

    /**
     * Cache file the cache service selects as soon as it connects.
     */
    private static final String FILE_CACHE_FILENAME = "audio_cache.dat";
    private CacheSyncTask cacheSyncTask;

    private int savedPositionA = -536870913;
    private int savedPositionB = -536870913;
    private LocalBroadcastManager broadcastManager;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind again while a bind is still
     * pending; onStop resets it after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * When set, the first track starts once the service connects or the list is refreshed; each
     * path consumes it, and onCreate starts it as false.
     */
    private boolean resumeOnConnect;
    /**
     * Set only in onRetainCustomNonConfigurationInstance, so onDestroy and onUserLeaveHint leave
     * playback running while the activity is recreated; onPause clears it again.
     */
    private boolean configChangeInProgress;
    private AudioService audioService;
    /**
     * Menu visibility switches; onCreateItemContextMenu adds an entry only when its flag is set,
     * and onContextItemSelected checks the same flag again.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Dropped in cacheConnection.onServiceDisconnected together with the cache binding.
     */
    private PlaylistLoader playlistLoader;

    private boolean blinkVisible = false;
    /**
     * Each tick flips currentTimeView between visible and invisible, with blinkVisible remembering
     * which state comes next.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * dialog changes from task callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's playback position to the seek bar and time label, then re-posts itself
     * after 1000 ms only while the service is playing, so the loop ends on its own when playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the label shows 0:00 instead of
                // a formatted time.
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
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * Play hands this screen's playlist to the service and starts it at the playlist's current
     * index, or 0 with no playlist; pause and stop are sent only when a service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                                this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                                this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                                this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list redraws so the new selection
                // shows.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                                this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode curMode = getShuffleMode();
                if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    curMode = Playlist.ShuffleMode.SHUFFLE;
                    String event = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(curMode, event);
                } else {
                    curMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String event = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(curMode, event);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String event = null;
                // event stays null until a case picks the next mode, so each mode advances one
                // step through the fall-through: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS to OFF, and every path reaches setRepeatMode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        event = getString(R.string.repeating_current_song);
                        // fall through to set mode
                    case ONE_TRACK:
                        if (event == null) {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            event = getString(R.string.repeating_all_songs);
                        }
                        // fall through to set mode
                    case ALL_TRACKS:
                        if (event == null) {
                            repeatMode = Playlist.RepeatMode.OFF;
                            event = getString(R.string.repeat_is_off);
                        }
                        setRepeatMode(repeatMode, event);
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the service, the local playlist and the REPEAT_MODE preference that
     * loadRepeatMode reads back, so getRepeatMode returns it from then on; a null or empty message
     * shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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
     * Same three-way update as setRepeatMode, stored under SHUFFLE_MODE; the options menu passes a
     * null message and the indicator button passes a toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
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
     * Builds the "listening to" text for sharing. With a title, any album, artist and year follow
     * in parentheses, separated by commas. For example, title "Bell" with artist "Band" gives
     * "Bell (Band)", and adding album "Chimes" gives "Bell (Chimes, Band)". When isWebLink() is
     * true, the URL is appended after a space. Without a title the URL alone is used, and a null
     * item gives an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.url;
                if (title != null && title.length() > 0) {
                    trackLabel = item.url;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                trackLabel = title;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * True only when the bound service holds a playlist that isSamePlaylist accepts as this screen's
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        // Used as the gate for previous and next and for every player broadcast, so nothing from
        // the service touches this screen while it plays another playlist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores type and row first, because the result arrives later in onRequestPermissionsResult or
     * a dialog callback that only sees these fields. With storage already granted it sets the
     * sound at once and clears them; for example type 2 at row 5 calls setAsSound(5,
     * TYPE_NOTIFICATION).
     */
    private void requestPermissionThenSet(int type, int listPosition) {
        pendingType = type;
        pendingPosition = listPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, so onRequestPermissionsResult's
                                // cases 1 to 3 map straight back to the sound type.
                                ActivityCompat.requestPermissions(Audio266287.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later result cannot act on it.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the explanation without a button also drops the pending
                        // request.
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Only types 1 to 3 set a sound; any other value falls through and just clears the
                // pending fields.
                case 1:
                    setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings page for this package;
     * onActivityResult resumes with the stored type and row and goes on to the storage permission
     * step.
     */
    private void requestWriteSettingsThenSet(int type, int listPosition) {
        pendingType = type;
        pendingPosition = listPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only, rather than
                        // the general list.
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum
     * age; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long validityMillis) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266287.PlaylistManager.action.LOAD", null,
                                    this, Audio266287_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266287_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", validityMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds an empty playlist carrying the name, source, current modes and this class name as id,
     * publishes it with setCurrentPlaylist, and has the manager fill it from the four track
     * resource arrays and save it. The receiver reads the result back through getCurrentPlaylist
     * on PLAYLIST_EXPANDED, and stops the refresh progress started here on that broadcast or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.evretec.ringtones.Audio266287.PlaylistManager.action.EXPAND", null,
                context, Audio266287_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio266287/playlist_87";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist expanding = builder.build();
        // Published before the service starts, so the expand request and the later
        // getCurrentPlaylist call refer to the same object.
        Audio266287_PlaylistManager.setCurrentPlaylist(expanding);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266287_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266287_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266287_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266287_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266287_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Clears the task fields at once, then on the handler closes the progress dialog and fills the
     * fields that dialog 2 shows. With stream info, the title becomes the item title, a blank
     * line, then the song title; with item "Radio", song "Tune" and separator "\n" that is
     * "Radio\n\nTune", and an empty song title leaves just "Radio".
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + separator + separator + title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        String status;
                        // Any non-zero status reads as online; the lines after it give current and
                        // unique listeners, peak, maximum and bitrate, each ended by the line
                        // separator except the last.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        status = status + separator;
                        status += getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + separator;
                        status += getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + separator;
                        status += getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + separator;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so those sections of the dialog
                    // are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(item.url);
                }
            });
        }
    }

    /**
     * Looks up the title view only once until something nulls the field, and keeps statusText in
     * step so the text survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A missing key gives OFF; null comes back only when no preferences object is returned, which
     * is the case getRepeatMode falls back on. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // As with repeat mode, null is returned only when no preferences object exists, and an
        // unknown stored name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("SHUFFLE_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, with NO_POSITION,
     * such as an empty list, stored as 0; restoreScrollPosition reads it back in refreshList.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the row from saveScrollPosition, defaulting to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Moves the local cursor first, so the service gets a playlist already pointing at the row,
     * then starts playback only when the adapter has an item there and the service is connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);    // get the item to play
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            startService(intent);
            if (titleView != null) {
                // Forces the next setTrackTitle to look the view up again.
                titleView = null;
            }
            // The play intent names the service class, so binding with it reconnects this activity
            // if the binding was lost.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and no
     * ringtone on a device whose telephony manager reports PHONE_TYPE_NONE; each failure shows its
     * own toast. Only when all pass does SetRingtoneService receive the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsSound(int listIndex, int type) {
        if (isExternalStorageReady()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);    // get the item to set as sound
                }
                if (item != null) {
                    if (item.source.isStream()) {
                        String toast = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    } else if (! isNotTelephone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String toast = getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(type));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE; it
     * also decides whether the ringtone entry appears in the context menu.
     */
    private boolean isNotTelephone() {
       TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
       return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gives the label used inside the refusal toasts; any type other than the three
     * RingtoneManager constants throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as not ready.
     */
    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Always yields "soundboard_event".
     */
    private static String getEventName() {
        String screenName = "Soundboard";
        return screenName.toLowerCase() + "_event";
    }

    /**
     * On connect, an empty or missing service playlist gets this screen's playlist; a service
     * already holding the same playlist keeps its instance, which this screen adopts along with
     * the adapter so cursor and state agree; a different non-empty playlist is left alone. A
     * pending autoplay index then wins over resumeOnConnect, and both are consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playerBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerBinder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist localPlaylist = playlist;
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(localPlaylist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else if (localPlaylist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    resumeOnConnect = false;
                } else if (resumeOnConnect) {
                    playTrack(0);
                    resumeOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the merge, so merged entries land in that file.
            audioCacheService.selectFile(FILE_CACHE_FILENAME);
            // finish merging from old cache file to serialized file
            audioCacheService.mergeAndDelete("Audio266287_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playlistLoader belongs to the connection and is dropped with it.
            playlistLoader = null;
        }
    };

    /**
     * True for a non-null value that differs from lastErrorHtml; null always gives false.
     */
    private boolean isNewError(String html) {
        return html != null && ! html.equals(lastErrorHtml);
    }

    /**
     * Needs a connected cache service, a non-empty file name, and a file that exists at the path
     * the service reports.
     */
    private boolean isCachedFileReady(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Keeps the service's cursor on the track it is actually playing after the playlist is
     * replaced. If the service's list matches this screen's, only playback state and the list are
     * handed over; otherwise it goes on only for the same playlist, keeping the service index when
     * the updated list has the same track there, else searching by item and then by URL. Example:
     * service at index 3 on track X and X now at 4, so indexOf gives 4 and the cursor moves there.
     */
    private void repairPosition(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (! currentPlaylist.matches((Object) playlist)) {
                    if (! currentPlaylist.isSamePlaylist(updatedPlaylist)) {
                        // A different playlist ends the method before setPlaylist, so the service
                        // keeps playing its own list.
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || ! AudioItem.isSameTrack(updatedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = updatedPlaylist.indexOf(track);
                            if (index == -1) {
                                index = updatedPlaylist.indexOfUrl(track.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the updated playlist's cursor
                    // unchanged.
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries over the service's playback state so the new list reports the same
                // playing or paused status.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context menu
     * listener, and afterwards only swaps its playlist; scroll position is restored each time. A
     * pending autoplay or resume runs here when the playlist is ready before the service connects,
     * or again after a reload.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio266287);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The requested track plays only while the service is stopped, or paused on a different
            // playlist. In every case the request is consumed.
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                resumeOnConnect = false;
            } else if (resumeOnConnect) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0); // resume playing
                }
                resumeOnConnect = false;
            }
        }
    }

    /**
     * Publishes the current playlist and asks the manager to write it to the JSON file;
     * PlaylistManagerReceiver ignores the PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266287.PlaylistManager.action.SAVE", null,
                                    this, Audio266287_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266287_playlist.json");
        Audio266287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the playlist off the main thread, and activity must be set
     * before execute because it is dereferenced without a check. Pinned entries stay pinned only
     * while caching is enabled and the file exists; DOWNLOADED entries become pinned in that case
     * and are reset to NONE otherwise. With a service connected, queued entries download when
     * auto-download allows, PLAYING or STREAMING entries that are not the current track become
     * STOPPED, and the current track gets its state from the service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266287 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Each pass checks isCancelled, so cancel(true) in onStop ends the loop after
                    // the current row.
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem info = activity.playlist.getItem(i);
                        if (info != null) {
                            String url = info.url;
                            boolean currentTrack = info.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.pinned) {
                                    boolean pin = (cacheEnabled && activity.isCachedFileReady(item.fileName));
                                    if (! pin) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pin = (cacheEnabled && activity.isCachedFileReady(item.fileName));
                                    if (pin) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Only downloadable tracks that are not live streams are fetched;
                                // streams cannot be stored as files.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (info.isDownloadable() && ! info.source.isStream()) {
                                        activity.audioCacheService.downloadFile(info.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! samePlaylist || ! currentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs whether or not the cache already has an entry for the URL, so
                            // the current track's state is always written.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = (activity.audioService.isStreaming())
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(url, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem info = activity.playlist.getItem(i);
                        if (info != null) {
                            String url = info.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.pinned) {
                                    boolean pin = (cacheEnabled && activity.isCachedFileReady(item.fileName));
                                    if (pin) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(url, false);
                                    changed = true;
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pin = (cacheEnabled && activity.isCachedFileReady(item.fileName));
                                    if (pin) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any entry changed, so the list redraws only when needed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread; a cancelled task skips the redraw even when entries
            // changed.
            Boolean changed = (Boolean) o;
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266287_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        // -1 means no vibrant color was found, so the previous toolbarColor stays.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index comes from no valid row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout manager is installed before any refreshList call below, because
        // restoreScrollPosition scrolls through it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266287_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // improve performance if the content does not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean showingAlert = false;
        // showingAlert becomes true when the info dialog was open or a fetch was pending; it then
        // shortens the playlist load below to a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingAlert |= showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingAlert |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay request is read only on a fresh start, so recreating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeOnConnect = false;

        // When the manager is already loading, this screen waits for its broadcast instead of
        // starting another load; expandability is computed only on a fresh start because a restore
        // brings back the saved value.
        if (Audio266287_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266287_track_types, R.array.Audio266287_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio266287_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266287_track_types, R.array.Audio266287_track_files);
            // Expandable lists come from the manager with a maximum age of one day, or 0 when a
            // dialog is being restored; fixed lists are built and shown right here.
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean expired = (! showingAlert);
                loadPlaylist((expired) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio266287/playlist_87";
                builder = builder.addTracks(this, R.array.Audio266287_track_files,
                        R.array.Audio266287_track_titles, R.array.Audio266287_track_descriptions,
                        R.array.Audio266287_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Captured so onPause can tell a rotation from the user leaving.
            displayRotation = display.getRotation();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The support library calls this only when the activity is being recreated for a
        // configuration change, so onDestroy sees the flag and leaves playback running.
        configChangeInProgress = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Written only when a fetch is pending, so onCreate's getParcelable returns null
        // otherwise.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastErrorHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        // The keys written here must match the names onCreate reads, including LastBad7Html.
        savedState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Row to play once playlist and service are both ready, or -1; the intent extra sets it and
     * whichever of onServiceConnected or refreshList gets there first consumes it.
     */
    private int autoPlayIndex = -1;

    /** Called when the activity is about to become visible. */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference changed elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding, so repeated starts do not stack bindings.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and set back to null in onStop, so a start after a stop
        // registers it again without doubling.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            // Intent.CATEGORY_DEFAULT is for implicit intents
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            // Intent.CATEGORY_DEFAULT is for implicit intents
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.ERROR");
            // Intent.CATEGORY_DEFAULT is for implicit intents
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resultAction = "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action);
            if (! resultAction) {
                boolean errorAction = "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: LOADED installs the new playlist and saves it, NOT_LOADED
     * triggers an expansion, EXPANDED installs the result and stops the progress view, SAVED is
     * ignored, and ERROR stops the progress view only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            if (playlistLoaded) {
                boolean samePlaylist = false;
                // Worked out before playlist is replaced: the service counts as on this playlist
                // when it has none or holds the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = true;
                }

                // Modes come from preferences so the loaded playlist cannot bring back modes from
                // the file that differ from what the user last chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio266287_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    repairPosition(playlist);
                    refreshList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio266287_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    repairPosition(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            } else if (! "com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                boolean errorAction = "com.evretec.ringtones.Audio266287.PlaylistManager.broadcast.ERROR"
                        .equals(action);
                if (errorAction) {
                    String statusCode = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                    if (statusCode != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this screen's playlist; state
     * changes redraw the rows, position changes move the seek bar and time label, and errors
     * replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingPlaylist()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Nothing happens when the seek bar is null, as it is after onStop.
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
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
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

    /**
     * Uses the managed-dialog API: id 3 is the indeterminate progress shown while info is fetched,
     * id 2 the track info view. removeDialog(3) discards the progress dialog, so each
     * showDialog(3) creates it again and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and drops pendingItem, so
                        // a restore afterwards does not fetch again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2, each section's heading, line and text are shown only when its value is non-empty
     * and set to GONE otherwise, and an empty title falls back to track_has_no_title. For id 3,
     * the fetch for pendingItem starts here, so it starts again whenever the dialog is prepared
     * anew.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out; it
                            // is applied only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem info = pendingItem;
            if (info != null) {
                // Streams go to StreamInfoTask only when the URL passes isNewError; otherwise
                // dialog 2 opens at once with empty stream info.
                if (info.source.isStream()) {
                    if (isNewError(info.url)) {
                        pendingItem = info;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 streamInfo) {
                                showTrackInfo(info, streamInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                if (code == -3 || code == -1) {
                                    lastErrorHtml = html;   // don't retry parsing the same html
                                }
                            }
                        };
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(info.url);
                    } else {
                        showTrackInfo(info, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = info;
                    // Shared by the asset and remote tasks: it closes the progress dialog, fills
                    // artist, album and year from the result or blanks them when it is null, and
                    // opens dialog 2.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            pendingItem = null;
                            trackInfoTitle = info.title;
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
                            trackInfoDescription = info.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(2);
                        }
                    };
                    if (info.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        AssetFileDescriptor assetFileDescriptor;
                        try {
                            String fileName = info.url;
                            String dir = (playlist != null) ? playlist.folder : null;
                            // The asset path joins the playlist folder and the track URL, e.g.
                            // "sounds" and "bell.mp3" give "sounds/bell.mp3"; without a folder, or
                            // with an empty one, the URL is used alone.
                            String path = (dir != null && ! "".equals(dir))
                                    ? dir + "/" + fileName : fileName;
                            assetFileDescriptor = getAssets().openFd(path);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The fallback is posted so the dialog switch runs after the
                                // current onPrepareDialog call returns; it shows the title and
                                // description only.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingItem = null;
                                        infoTask = null;
                                        trackInfoTitle = info.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = info.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(info.url);
                    }
                }
            } else {
                // A progress dialog with no pending item is removed and a toast reports that no
                // info is available.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio266287.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the list row, which is how onContextItemSelected recovers both; an invalid row
     * leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isNotTelephone()) {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list row from onCreateItemContextMenu; -1 marks an item not built
        // there and goes to the base class.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        boolean handled = false;
        switch (item.getGroupId()) {
            case 1:
                // Devices without granted write-settings access go through the settings page
                // first, and the storage permission step follows in onActivityResult.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, listIndex);
                    } else {
                        requestWriteSettingsThenSet(1, listIndex);
                    }
                }
                handled = true;
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, listIndex);
                    } else {
                        requestWriteSettingsThenSet(2, listIndex);
                    }
                }
                handled = true;
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, listIndex);
                    } else {
                        requestWriteSettingsThenSet(3, listIndex);
                    }
                }
                handled = true;
                break;
            case 4:
                if (showShareOption) {
                    String shareMessage = "";
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(listIndex);
                        if (info != null) {
                            shareMessage = buildTrackLabel(info);
                            // Falls back to a label naming the app when the track label comes out
                            // empty.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            case 6:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(listIndex);
                    if (info != null) {
                        pendingItem = info;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 11:
                // download, then play
                if (playlist != null) {
                    AudioItem info = playlist.getItem(listIndex);
                    if (info != null && info.isDownloadable() && ! info.source.isStream()) {
                        // Separate fresh request codes keep the play intent and the reload intent
                        // as distinct PendingIntents, since PendingIntents with the same code and
                        // equal intents would be shared.
                        int requestCode = RequestCodes.next();
                        Playlist queue = this.playlist;
                        String streamTitle = info.title;
                        Intent serviceIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
                                                            this, AudioService.class);
                        serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", listIndex);
                        serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (queue != null) {
                            serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", queue.id);
                        }
                        serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266287_PlaylistManager.getActionPrefix());
                        if (streamTitle != null && ! streamTitle.isEmpty()) {
                            serviceIntent.putExtra("com.evretec.ringtones.extra.TITLE", streamTitle);
                        }

                        // Given to the player as a PendingIntent, so the player service can have
                        // the playlist reloaded from the JSON file.
                        intent = Audio266287_PlaylistManager.createLoadIntent(this, "Audio266287_playlist.json");
                        int loadCode = RequestCodes.next();
                        PendingIntent operation = PendingIntent.getService(this, loadCode, intent, 0);
                        serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", operation);

                        PendingIntent pi = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pi != null) {
                            // With the cache service bound it downloads directly; otherwise an
                            // intent to the cache service carries the URL, autoplay flag and play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(info.url, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", info.url);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(listIndex);
                    if (info != null && info.isDownloadable() && ! info.source.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(info.url);
                        } else {
                            intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", info.url);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem info = playlist.getItem(listIndex);
                    if (info != null) {
                        audioCacheService.cancelDownload(info.url);
                    }
                }
                handled = true;
                break;
            case 19:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(listIndex);
                    if (info != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(info.url);
                        } else {
                            intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", info.url);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 14:
            case 15:
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16: {
                if (audioService != null && playlist != null ) {
                    boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Pause and stop act only when the row is the service's current track on this
                    // same playlist; other rows are ignored.
                    if (samePlaylist && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (samePlaylist && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    // The current track resets the player and zeroes its cache size; any other row
                    // only zeroes the cache size, and only when the cache service is bound; the
                    // list redraws only after a change.
                    if (samePlaylist && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        // reset cache
                        if (audioCacheService != null) {
                            String url = playlist.getUri(listIndex);
                            audioCacheService.setItemSize(url, 0);
                        }
                        changed = true;
                    } else {
                        // reset cache
                        if (audioCacheService != null) {
                            String url = playlist.getUri(listIndex);
                            audioCacheService.setItemSize(url, 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        if (! handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The request code equals the sound type from requestPermissionThenSet, and the row comes from
     * pendingPosition; code 3 with a grant and pendingPosition 5 calls setAsSound(5, TYPE_ALARM).
     * Pending fields are cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int defaultSound = -1;
        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            // Writability is checked again rather than trusting resultCode; when it is now allowed
            // and a request is pending, the chain continues to the storage permission step.
            if (canWriteSettings()) {
                if (pendingType != defaultSound && pendingPosition != defaultSound) {
                    requestPermissionThenSet(pendingType, pendingPosition);
                }
            } else {
                pendingType = defaultSound;
                pendingPosition = defaultSound;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout holding the list, transport controls and ad area that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop unless a save is already under way.
        if (playlistExpandable) {
            boolean saving = Audio266287_PlaylistManager.isSaving(this);
            if (! saving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds and resets both flags so the next onStart binds again; audioService keeps its
        // reference until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Playback stops when the activity is really finishing, but not during a configuration
        // change.
        if (audioService != null && ! configChangeInProgress && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
            startService(intent);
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
     * With the refresh item present it expands its action view as a progress indicator; otherwise
     * it records the refresh so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the current mode; any mode other than
        // ALL_TRACKS or ONE_TRACK checks the off entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu modeMenu = repeatItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId;
                switch (mode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                MenuItem item = modeMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Preferences come first; the playlist, then the service, then SEQUENTIAL are used only when
     * loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Preferences come first; the playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item stays in the menu only when showShareAction is set, and is then shown as
        // a toolbar action with its icon.
        if (showShareAction) {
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
        // The refresh item is kept only for playlists needing a refresh, and a refresh started
        // earlier gets its progress view once the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                // the refresh may have started before the menu was created
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Mode items only take effect with a playlist loaded; otherwise handled stays false
            // and the base class sees the item.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can bring the user back to the
                // same row after the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                                this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String shareMessage = "";
                // Prefers the service's title unless it equals the no_track placeholder text,
                // appends the URL for web links, and otherwise uses the label of this playlist's
                // current item; an empty result becomes a message naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.isWebLink()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += info.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            ThemeHelper.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through a user action such as Home stops playback unless a configuration change
        // is in progress.
        if (audioService != null && ! configChangeInProgress && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Compares the current rotation with the one captured in onCreate: unchanged means the
        // user is leaving and playback stops, while a change means a rotation and playback goes
        // on. Example: started at ROTATION_0 and turned to ROTATION_90, so nothing is stopped.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // only stop playback when not rotating
                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScrollPosition();
        // Cleared here so a flag from an earlier recreation cannot protect playback in a later
        // destroy.
        configChangeInProgress = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist re-runs whatever the manager last finished: an
        // EXPANDED status expands again, and a SAVED status reloads with a one-day maximum age;
        // any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio266287_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

}
