/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio service, and
 * lets the user make a track the ringtone, notification or alarm sound. The playlist is either
 * built directly from resource arrays or, when those arrays need expanding, loaded and expanded by
 * a playlist-manager service that reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them. A set-sound request
 * passes through a write-settings check, then a storage-permission check, and only then reaches
 * setAsSound. pendingRequestCode and pendingItemId carry that request across dialogs and result
 * callbacks. Track info is fetched while a progress dialog is shown and then displayed in a second
 * managed dialog.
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

public class Audio266233 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the stored playlist file. It is passed to the playlist manager in the load, expand,
     * save and deferred-reload intents, so all of them operate on the same stored playlist.
     */
    private static final String TRACKS_FILE_NAME = "Audio266233_playlist.json";
    final static String ACTIVITY_TYPE = "Soundboard";
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * set-sound request that was waiting on that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the two managed dialogs. showDialog builds each one once through onCreateDialog and
     * refills it through onPrepareDialog every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Context-menu group ids. Each menu item also carries the list position as its item id, so
     * onContextItemSelected recovers both the action and the track. Groups 1 to 3 are also reused
     * as the request codes in ensureStoragePermission and onRequestPermissionsResult.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    /**
     * Group routed to the track-info branch of onContextItemSelected instead of the switch over
     * the other groups.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Shared-preferences file holding only the repeat and shuffle modes. The list scroll position
     * is stored separately, in the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_SHUFFLE_MODE = "SHUFFLE_MODE";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so dialog contents, title
     * text and menu state survive recreation.
     */
    protected final static String KEY_EXPANDABLE = "PlaylistIsExpandable";
    protected final static String KEY_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_ERROR_MESSAGE = "LastBad7Html";
    private static final String KEY_TRACK_ITEM = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static boolean showDebug = true;
    /**
     * Shared helper used only by isParentReachable.
     */
    private static ParentChecker appHelper = new ParentChecker();
    /**
     * Last text written to the track title view. It is saved in the bundle and reapplied in
     * onCreate.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills its children, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. Info callbacks fill these fields, onPrepareDialog copies
     * them into views, and the bundle preserves them, so a recreated activity can redraw the
     * dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. The DIALOG_PROGRESS branch of onPrepareDialog reads it
     * to start the lookup, and it is saved as a Parcelable so a recreated activity restarts the
     * lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Last error message reported by the stream-info callback. isNewErrorMessage compares it
     * against a stream URL. It is volatile so a write made on another thread is visible to the UI
     * thread.
     */
    volatile String lastErrorMessage;
    /**
     * True when the resource arrays need expanding by the playlist manager. It decides between
     * loading and direct building in onCreate, whether the playlist is saved in onStop, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the list and the service are ready. onCreate
     * clears it, and refreshList or onServiceConnected clear it again after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause. Android calls that
     * method after onStop and before onDestroy during a configuration change, so onDestroy and
     * onUserLeaveHint see it and leave playback running.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem is available.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu. It is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's copy on connect or by the
     * manager's result in PlaylistManagerReceiver, so do not hold on to an old reference.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * -1 means the theme color has not been read yet. onCreate fills it once, and it is also
     * passed to ThemeHelper.getAppName for share text.
     */
    int defaultColor = -1;
    /**
     * Set-sound request waiting on a permission step: the request code 1, 2 or 3 and the list
     * position. -1 in either field means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int noneFlagA = -536870913;
    private int noneFlagB = -536870913;

    /**
     * serviceBound is true between connect and unbind. serviceStarting is true while a bind is in
     * flight. Together they stop onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Visibility state toggled by blinkTimer. Each tick applies the current value and then flips
     * it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation. onPause compares it with the current rotation to tell a
     * rotation apart from leaving the screen.
     */
    private int startRotation = -1;
    /**
     * List position requested by the launching intent's AutoPlayTrack extra. -1 means none, and it
     * is consumed after one attempt by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binding and reconciles the activity's playlist with the one the
     * service already holds, then runs any deferred auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef. The
            // null check that follows covers a missing reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it unless it is the same list as
                // ours, in which case we adopt the service's instance so both share one cursor. A
                // service holding an empty or no playlist receives ours instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's copy when it holds the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The activity sets playerType to 1 and turns auto-play off every time it
                        // hands the service a playlist. Keep these paths consistent.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over pendingAutoPlay, and the early
                // return keeps both from firing. For example, autoPlayTrack 3 plays position 3 and
                // clears both flags.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding. It stores the service and points it at the shared cache
     * index file before folding this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266233_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheHandle is dropped along with the binding, so it is never used after a
            // disconnect.
            cacheHandle = null;
        }
    };

    // toggles the current time text to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible starts false, so the first tick hides the time text, the second shows
            // it, and so on. Each run of the timer produces one step.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position. The bar is still set to -1, and the
                    // text shows 0:00 instead of formatting a negative value.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop reschedules itself only while playing. Once playback stops, it ends
                    // and must be posted again to resume updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio266233.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. A titled item becomes "title (album, artist, year)", keeping only the
     * non-empty parts: title Bell, album Tones, artist Ann and no year give "Bell (Tones, Ann)". A
     * web link appends a space and its URL. An untitled item falls back to its URL alone, and a
     * null item to an empty prefix. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String prefix = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                prefix = title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    prefix = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, prefix);
    }

    /**
     * Last step before setting a sound. With permission granted, it dispatches at once: code 1 is
     * ringtone, 2 is notification and 3 is alarm. Otherwise it asks, either through a rationale
     * dialog or directly, and leaves the request pending for onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than the parameter because this
                                // runs later, when the dialog button is pressed.
                                ActivityCompat.requestPermissions(Audio266233.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                // The early return keeps the pending ids alive so
                                // onRequestPermissionsResult can finish the request. The negative
                                // button and other buttons fall through and clear them.
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                        }
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio266233.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes other than 1, 2 and 3 do nothing here, but the pending state is still
            // cleared below.
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the age limit in
     * milliseconds as an extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.evretec.ringtones.Audio266233.PlaylistManager.action.LOAD", null,
                Audio266233.this, Audio266233_PlaylistManager.class);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", TRACKS_FILE_NAME);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows stream info for a live item. Dialog work is posted to the main handler, so it is safe
     * to call from the lookup callback. The previous lookup is forgotten first, so a cancel of the
     * progress dialog no longer reaches it.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // clean up pending state
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (Audio266233.this.handler != null) {
            Audio266233.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio266233.this.removeDialog(DIALOG_PROGRESS);
                    String shoutcastText = "";
                    // The comparison with TrackInfo2.empty() is by reference. The instance that
                    // empty() returns, like null, leaves only the plain item title and no status
                    // block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            // A non-empty song title goes below the item title after a blank line.
                            // With title Radio and song Tune, the text is "Radio", an empty line,
                            // then "Tune".
                            title = item.title + newline + newline + title;
                        } else {
                            title = item.title;
                        }
                        Audio266233.this.trackInfoTitle = title;
                        String status = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        // The status block stacks online/offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line,
                        // using the platform line separator.
                        shoutcastText = status
                            + newline + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio266233.this.trackInfoTitle = item.title;
                    }
                    Audio266233.this.trackInfoShoutcast = shoutcastText;
                    // Streams supply no artist, album or year, so these are blanked. Otherwise
                    // values from an earlier file lookup would still be shown.
                    Audio266233.this.trackInfoArtist = "";
                    Audio266233.this.trackInfoAlbum = "";
                    Audio266233.this.trackInfoYear = "";
                    Audio266233.this.trackInfoDescription = item.description;
                    Audio266233.this.trackInfoScrollY = 0;
                    Audio266233.this.showingTrackInfo = true;
                    Audio266233.this.showDialog(DIALOG_TRACK_INFO);
                    // The title bar shows the stream URL, and statusText keeps it for the bundle.
                    Audio266233.this.setTrackTitle(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places: the service, the activity's playlist and the saved
     * preference, which is written synchronously with commit. One Toast is reused so rapid taps
     * replace its text instead of queueing several. A null or empty message shows nothing, as on
     * the menu path.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // update the player/service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // update the saved preference
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        // optionally notify the user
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
     * Same three-way update as setRepeatMode, for the shuffle preference key. Keep the two in step
     * when changing either.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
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
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap reaches only cancelListener, which is why callers clear pending state in both.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks that the file
     * exists. It is false when the service is unbound or the name is null or empty.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null message that differs from lastErrorMessage. A null message is never new.
     */
    private boolean isNewErrorMessage(String message) {
        return message != null && !message.equals(lastErrorMessage);
    }

    /**
     * Shown when the app may not change system settings. OK opens this package's write-settings
     * screen for a result, and onActivityResult continues the request stored in the pending
     * fields.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        // Returning here keeps the pending ids for onActivityResult. Cancel and
                        // other buttons fall through and clear them.
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                }
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. A service playlist
     * that matches neither the current field nor the new list is left untouched. In the shown
     * callers the playlist field has already been set to newPlaylist before this runs.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Carries the service's position over. For example, if the service is on index
                    // 4 but item 4 of the new list is a different track, the service's current
                    // item is searched for by identity and then by URL. When it is not found, -1
                    // fails isValidIndex and the new list's index is left unchanged.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so the service and the list agree on whether the track
                // is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Also records the text in statusText for the bundle. The view is looked up lazily because
     * playTrack and onStop null the cached reference.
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
     * Plays one adapter position. The cursor is moved first, the service receives the playlist,
     * and a play intent carries the index. Nothing is sent when the adapter, the item or the
     * service is missing, but the cursor has still moved.
     */
    private void playTrack(final int index) {
        if (Audio266233.this.playlist != null) {
            Audio266233.this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) Audio266233.this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(Audio266233.this.playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio266233.this,
                    audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Clears the cached title view so the next setTrackTitle looks it up again.
            titleView = null;
            // Binding with the same play intent lets a service that was not yet connected be
            // reached. serviceStarting keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemId, int type) {
        if (isStorageMounted()) {
            if (Audio266233.this.playlist != null) {
                AudioItem audioItem =
                        Audio266233.this.playlist.isValidIndex(itemId)
                                ? Audio266233.this.playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio266233.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without phone hardware cannot take a ringtone, but notification and
                    // alarm sounds are still allowed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio266233.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio266233.this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",
                            Audio266233.this.playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio266233.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio266233.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio266233.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, and the shown
     * callers pass only the three handled types.
     */
    private String soundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        // Returns the event name, the lowercased activity type followed by _event:
        // "soundboard_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A builder-made playlist
     * with name, source, modes and id but no tracks is stored as the manager's last playlist, and
     * the EXPAND intent carries the array ids for the manager to fill and save. The spinner stops
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.evretec.ringtones.Audio266233.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266233_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio266233/playlist_33";
        pe.source = Playlist.PlaylistSource.MANUAL;
        pe.shuffleMode = currentShuffleMode();
        pe.repeatMode = currentRepeatMode();
        pe.id = Audio266233.this.getClass().getName();
        Audio266233_PlaylistManager.setLastPlaylist(pe.build());
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266233_track_files);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266233_track_titles);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266233_track_descriptions);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266233_track_types);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", TRACKS_FILE_NAME);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and
     * afterwards only swaps in the current playlist. It then restores the scroll position and
     * settles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
        if (existingAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio266233));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            // if we are auto-playing a specific track
            if (autoPlayTrack >= 0) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts this list's own paused track. autoPlayTrack is
                // consumed even when nothing is played.
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // otherwise only auto-play the first track when requested
                if (!pendingAutoPlay) {
                    // Returning here leaves pendingAutoPlay untouched, so onServiceConnected can
                    // still act on it later.
                    return;
                }
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The saved preference wins. loadRepeatPref returns null only when getSharedPreferences does,
     * otherwise defaulting to OFF, so the playlist and service fallbacks apply only in that case.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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

    /**
     * Mirror of currentRepeatMode for shuffle, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
     * Returns the saved repeat mode by name, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The view is found lazily and may stay null if the layout lacks time_current. In that case
     * the text is dropped.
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
     * Scrolls to the first fully visible row saved by saveScroll, defaulting to row 0.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. It is called from onPause and before a refresh, so the
     * list returns to the same place after rebuilding.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list or one taller than the screen,
            // and is stored as row 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True when the service holds this playlist, whether or not it is playing. It gates service
     * broadcasts and decides whether prev and next go to the service.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no check is
        // needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Defaults to true when no TelephonyManager is available. PHONE_TYPE_NONE, as on a device
     * without phone hardware, reports false.
     */
    private boolean hasTelephony() {
        boolean hasIt = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasIt = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasIt;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show the spinner. Without a menu yet,
     * refreshSpinning records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears refreshSpinning, even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist is handed to the manager through the static setLastPlaylist before the SAVE
     * intent is sent, rather than as an intent extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266233.PlaylistManager.action.SAVE",
                null, this, Audio266233_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", TRACKS_FILE_NAME);
        Audio266233_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266233_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared appHelper, passing the string "material".
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission moves the pending request on
     * to the storage-permission step. A refusal drops it. super still runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play sends the playlist's current index, or 0 without a
     * playlist. Pause and stop are forwarded to the service. Prev and next go to the service only
     * when this playlist is the one it holds. Otherwise they just move the local cursor and redraw
     * the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(Audio266233.this.playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.evretec.ringtones.extra.TRACK_INDEX",
                            Audio266233.this.playlist != null
                                    ? Audio266233.this.playlist.getCurrentIndex()
                                    : 0
                    );
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter trackListAdapter = recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode;
                String toastMessage;
                // Toggles from the saved preference rather than the playlist field, since
                // currentShuffleMode reads the preference first.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, toastMessage);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = currentRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id, with the list position in the item id. Group 6
     * opens track info. Every other recognised group returns true even when its checks stop it,
     * and unknown groups and the -1 item id fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int id = item.getGroupId();
            if (id != CONTEXT_GROUP_TRACK_INFO) {
                Intent intent = null;
                switch (id) {
                    case CONTEXT_GROUP_RINGTONE:
                        if (ringtoneEnabled) {
                            // The write-settings check comes first, then storage. Both steps keep
                            // the request in the pending fields while waiting on the user.
                            if (canWriteSettings()) {
                                ensureStoragePermission(1, itemId);
                            } else {
                                requestWriteSettings(1, itemId);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(2, itemId);
                            } else {
                                requestWriteSettings(2, itemId);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(3, itemId);
                            } else {
                                requestWriteSettings(3, itemId);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_SHARE:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String shareText = describeTrack(track);
                                    // describeTrack always wraps its text in listening_to, so this
                                    // fallback to the app name runs only if that string yields an
                                    // empty result.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                ThemeHelper.getAppName(Audio266233.this, defaultColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(Audio266233.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio266233.this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        // download the track and play it once it is cached
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). Android reuses an existing PendingIntent
                                // with the same request code and an equal intent, so the play
                                // intent and the nested reload intent would otherwise collide.
                                int playRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio266233_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                                }
                                // A reload intent for the stored playlist file travels inside the
                                // play intent, wrapped as a PendingIntent.
                                Intent loadIntent = Audio266233_PlaylistManager.createLoadIntent(this,
                                        TRACKS_FILE_NAME);
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
                                        playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY set carries the play
                                    // PendingIntent, so playback starts once the file is cached.
                                    if (cacheService != null) {
                                        cacheService.download(track.url, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.url);
                                        downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // download the track
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            // Same download path as group 11, but with AUTOPLAY false and no play
                            // intent. Live streams and non-downloadable items are skipped.
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.downloadFile(track.url);
                                }
                            }
                        }
                        break;
                    case 13:
                        // cancel the download
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                cacheService.cancelDownload(track.url);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // pause, if this is the current track
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                        break;
                    case 17:
                        // stop, if this is the current track
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                        break;
                    case 18:
                        // When the row is the service's current track, the service is reset and
                        // the cached size is zeroed. Otherwise only the cached size is zeroed, and
                        // only when the cache service is bound. The rows redraw only if something
                        // changed.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // delete the cached file
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                // Deletes the cached file directly when the cache service is
                                // bound, otherwise through a DELETE intent to the cache service.
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "com.evretec.ringtones.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", track.url);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCachedFile(track.url);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                // show the track info
                if (playlist != null) {
                    // Only records the item and shows the progress dialog. onPrepareDialog then
                    // starts the actual lookup.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved state, then obtains a playlist in one of three ways. If the
     * manager is idle and the playlist is expandable, it loads the stored file. If the manager is
     * idle and the playlist is not expandable, it builds from resource arrays at once. If the
     * manager is busy, it waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266233_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = ThemeHelper.getThemeColor(this);
        }

        boolean init = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastErrorMessage = savedInstanceState.getString(KEY_LAST_ERROR_MESSAGE);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_TRACK_ITEM);
            // init is true when a track-info lookup was in flight before recreation. That changes
            // the load age limit below.
            init = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_REFRESH_SPINNING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Audio266233.KEY_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start. After recreation the auto-play request was
        // already consumed or is no longer wanted.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        if (!Audio266233_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266233_track_types,
                    R.array.Audio266233_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes DAY_IN_MILLIS, 86,400,000 ms, as the age limit. When a
                // track-info dialog or lookup is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !init ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander pe =
                        new Playlist.PlaylistExpander(this);
                pe.name =
                        "Audio266233/playlist_33";
                // Non-expandable lists are built synchronously from the four parallel resource
                // arrays, using the saved modes and the class name as id, and shown at once.
                pe = pe.addTracks(this,
                        R.array.Audio266233_track_files,
                        R.array.Audio266233_track_titles,
                        R.array.Audio266233_track_descriptions,
                        R.array.Audio266233_track_types);
                pe.source = Playlist.PlaylistSource.MANUAL;
                pe.shuffleMode = currentShuffleMode();
                pe.repeatMode = currentRepeatMode();
                pe.id = getClass().getName();
                playlist = pe.build();

                refreshList();
            }
        } else {
            // While the manager is busy, expandable is recomputed only on a fresh start. After
            // recreation the value restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266233_track_types,
                        R.array.Audio266233_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio266233_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * The track-info dialog keeps its view in trackInfoView and clears showingTrackInfo on OK or
     * cancel, so it is not reopened after recreation. The progress dialog's cancel stops the
     * lookup and discards the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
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
                    }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio266233.this.pendingInfoTask != null) {
                            Audio266233.this.pendingInfoTask.cancel(true);
                            Audio266233.this.pendingInfoTask = null;
                            Audio266233.this.pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share item shows only when showShareAction is set, which it is not by default. The
     * refresh item is kept only when needRefreshAction is set, and any spinner requested before
     * the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Content-ad layout is reloaded the same way as in onCreate.
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
    }

    /**
     * Stops playback unless this is a configuration change, then cancels any info lookup and
     * forgets the service.
     */
    @Override
    public void onDestroy() {
        if (audioService != null
                && !configChanging
                && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll and re-expands. The mode items count as handled only with a
     * playlist and otherwise go to super. goto_current_track only shows a toast. Share prefers the
     * service's now-playing text, then the current playlist item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            // Repeat items are handled here only when a playlist exists.
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                } else {
                    handled = false;
                }
                break;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio266233.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String trackShareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title. A web link
                    // still appends its URL.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackShareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isWebLink()) {
                        if (trackShareText.length() > 0) {
                            trackShareText += " ";
                        }
                        trackShareText += streamItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackShareText = describeTrack(playlist.getCurrentItem());
                }
                if (trackShareText.length() == 0) {
                    trackShareText = getString(R.string.listening_to,
                            ThemeHelper.getAppName(Audio266233.this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackShareText);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stops playback when leaving the screen. A rotation that differs from the one recorded in
     * onCreate counts as recreation and keeps playing: if it started at ROTATION_0 and is now
     * ROTATION_90, no stop is sent. The scroll is saved and configChanging is reset for the next
     * cycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null
                && audioService.isPlaying()) {
            // stop playback unless the screen was rotated
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (startRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScroll();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Fills each section from the saved fields. Artist, album, year, stream status and
            // description each have a heading, a divider and a text view that are shown together
            // or hidden together with GONE when the value is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View titleHeadingView;
                View titleLineView;
                TextView titleTextView;
                View artistHeadingView;
                View artistLineView;
                TextView artistTextView;
                View albumHeadingView;
                View albumLineView;
                TextView albumTextView;
                View yearHeadingView;
                View yearLineView;
                TextView yearTextView;
                View shoutcastHeadingView;
                View shoutcastLineView;
                TextView shoutcastTextView;
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist section, taken from the artist_heading, artist_line and artist_text
                // views.
                titleHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                titleLineView = trackInfoView.findViewById(R.id.artist_line);
                titleTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleHeadingView != null) {
                        titleHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (titleLineView != null) {
                        titleLineView.setVisibility(View.VISIBLE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoArtist);
                        titleTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeadingView != null) {
                        titleHeadingView.setVisibility(View.GONE);
                    }
                    if (titleLineView != null) {
                        titleLineView.setVisibility(View.GONE);
                    }
                    if (titleTextView != null) {
                        titleTextView.setVisibility(View.GONE);
                    }
                }
                // Album section, taken from the album_* views.
                artistHeadingView = trackInfoView.findViewById(R.id.album_heading);
                artistLineView = trackInfoView.findViewById(R.id.album_line);
                artistTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoAlbum);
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
                // Year section, taken from the year_* views.
                albumHeadingView = trackInfoView.findViewById(R.id.year_heading);
                albumLineView = trackInfoView.findViewById(R.id.year_line);
                albumTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoYear);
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
                // Stream status section, filled from trackInfoShoutcast through the shoutcast_*
                // views.
                yearHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                yearLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                yearTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoShoutcast);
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
                // Description section. The scroll restore is tied to it because only the
                // description can make the dialog scroll.
                shoutcastHeadingView = trackInfoView.findViewById(R.id.description_heading);
                shoutcastLineView = trackInfoView.findViewById(R.id.description_line);
                shoutcastTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoDescription);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the new text.
                            // Scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (dialogId == DIALOG_PROGRESS) {
            // The progress dialog's preparation starts the lookup for pendingTrackItem. Live
            // streams use StreamInfoTask, assets use AssetInfoTask and other URLs use
            // RemoteInfoTask. Each task is stored in pendingInfoTask so a cancel can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // streaming track
                    boolean newError = isNewErrorMessage(item.url);
                    // When the stream URL equals the remembered error message, the lookup is
                    // skipped and the dialog opens straight away with the empty TrackInfo2.
                    if (newError) {
                        pendingTrackItem = item;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 newInfo) {
                                showTrackInfo(item, newInfo);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // Only error codes -1 and -3 are remembered. Other codes leave
                                // lastErrorMessage unchanged.
                                if (code == -3 || code == -1) {
                                    lastErrorMessage = message;
                                }
                            }
                        };
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        pendingInfoTask = infoTask;
                        infoTask.execute(new String[] { item.url });
                    } else {
                        TrackInfo2 emptyInfo = TrackInfo2.empty();
                        showTrackInfo(item, emptyInfo);
                    }
                } else {
                    pendingTrackItem = item;
                    // Shared callback for file lookups. It swaps the progress dialog for the info
                    // dialog, uses the item's own title and description, and takes artist, album
                    // and year from the result or blanks them when the result is null.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo newInfo) {
                            removeDialog(DIALOG_PROGRESS);
                            pendingTrackItem = null;
                            trackInfoTitle = item.title;
                            if (newInfo != null) {
                                trackInfoArtist = newInfo.artist;
                                trackInfoAlbum = newInfo.album;
                                trackInfoYear = newInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        pendingInfoTask = infoTask;
                        try {
                            // Asset paths are relative to the playlist folder. With folder
                            // "sounds" and URL "bell.mp3", the file opened is "sounds/bell.mp3". A
                            // null or empty folder uses the URL as is.
                            String soundFileName = item.url;
                            String subDir = playlist != null ? playlist.folder : null;
                            if (subDir != null
                                    && !"".equals(subDir)) {
                                soundFileName = subDir + "/" + soundFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(soundFileName);
                            infoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, showing
                            // only the title and description.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (Audio266233.this.handler != null) {
                                Audio266233.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        pendingTrackItem = null;
                                        pendingInfoTask = null;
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
                        // url
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        pendingInfoTask = infoTask;
                        infoTask.execute(new String[] { item.url });
                    }
                }
            } else {
                // With no pending item, for example after recreation without one, the progress
                // dialog is removed and a toast reports that info could not be loaded.
                if (Audio266233.this.handler != null) {
                    Audio266233.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio266233.this, R.string.unable_to_get_track_info,
                                    Toast
                                            .LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the current mode, so the menu reflects the
        // saved preference.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 finish the pending set-sound request for the matching sound type when granted.
     * A denial, or an empty result array from an interrupted request, does nothing. The pending
     * fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                // See if the request was approved or denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * On return to an expandable list, it re-reads the manager's stored status. EXPANDED
     * re-expands, SAVED reloads with a one-day age limit, and any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus =
                    Audio266233_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets configChanging on the way into a configuration change, so onDestroy does not stop
        // playback.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is captured only while the info dialog is showing. Otherwise
     * the last known trackInfoScrollY is left out of the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_TRACK_ITEM, pendingTrackItem);
        }
        outState.putString(KEY_LAST_ERROR_MESSAGE, lastErrorMessage);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the soundboard service unless already bound or binding, and
     * registers three local receivers. The null checks stop a second registration, and onStop
     * clears the fields so the next onStart registers again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
                    Audio266233.this, SoundboardService.class);
            startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up as a listener for audio-session broadcasts
        if (audioReceiver == null) {
            // Audio service events: state, now-playing text, position, track changes and errors.
            IntentFilter statusFilter = new IntentFilter(
                    "com.evretec.ringtones.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, statusFilter);
            }
        }

        // set up as a listener for set-ringtone broadcasts
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter statusFilter = new IntentFilter(
                    "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            statusFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, statusFilter);
            }
        }

        // set up as a listener for playlist-manager broadcasts
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter statusFilter = new IntentFilter(
                    "com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusFilter.addAction("com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusFilter.addAction("com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusFilter.addAction("com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusFilter.addAction("com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, statusFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds and unregisters everything registered in onStart, drops
     * cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable
                && !Audio266233_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int alpha) {
        // -1 means no color was found and keeps the previous toolbarColor.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null
                && !configChanging) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Applies playlist-manager results. LOADED and EXPANDED take the manager's last playlist,
     * reapply the saved modes, attach it to the service, redraw the list, and re-point the service
     * when it was following this list. LOADED also saves the playlist back, and EXPANDED stops the
     * spinner. NOT_LOADED starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Computed before the playlist field is replaced, so it compares the service's
                    // list with the old one. A service with no playlist also counts as following.
                    playlistIsPlaying = servicePlaylist == null
                        || servicePlaylist.isSameAs(Audio266233.this.playlist);
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio266233_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audio266233.this.playlist = loadedPlaylist;
                    Audio266233.this.playlist.repeatMode = repeatMode;
                    Audio266233.this.playlist.shuffleMode = shuffleMode;
                    attachPlaylist(Audio266233.this.playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(Audio266233.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistIsPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistIsPlaying = servicePlaylist == null
                            || servicePlaylist.isSameAs(Audio266233.this.playlist);
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio266233_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audio266233.this.playlist = loadedPlaylist;
                    Audio266233.this.playlist.repeatMode = repeatMode;
                    Audio266233.this.playlist.shuffleMode = shuffleMode;
                    attachPlaylist(Audio266233.this.playlist);
                    refreshList();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(Audio266233.this.playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.evretec.ringtones.Audio266233.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws IllegalArgumentException on a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, stopping the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    /**
     * Mirrors service broadcasts into the UI, but only while this playlist is the one the service
     * holds. State changes redraw the rows, position updates move the seek bar and time text, and
     * errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts unless our playlist is the one playing
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio266233.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio266233.this.seekBar != null) {
                    // A missing position extra reads as 0, which resets the bar and shows 0:00.
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    Audio266233.this.seekBar.setProgress(position);
                    if (Audio266233.this.currentTimeView == null) {
                        Audio266233.this.currentTimeView =
                                (TextView) findViewById(R.id.time_current);
                    }
                    if (Audio266233.this.currentTimeView != null) {
                        String position_time = TimeFormatter.format(position);
                        Audio266233.this.currentTimeView.setText(position_time);
                    }
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String errorReason = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorReason != null) {
                    setTrackTitle(errorReason);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * playback state. It returns true when any record changed, so onPostExecute redraws the rows.
     * owner must be assigned before execute, since doInBackground dereferences it. isCancelled is
     * checked for each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266233 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Nothing is done without both a playlist and a bound cache service, and the task
            // returns false.
            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean playlistIsPlaying = false;
                AudioItem playingItem = null;
                if (owner.audioService != null) {
                    playlistIsPlaying =
                        owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (playlistIsPlaying) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, every track is compared against
                        // AudioItem.empty(), so no row here counts as current.
                        playingItem = AudioItem.empty();
                    }
                    int trackCount = owner.playlist.size();
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        AudioItem audioItem = owner.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameTrack(playingItem);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // A pinned record whose file is gone, or whose cache is disabled,
                                // is unpinned. An unpinned DOWNLOADED record is pinned when its
                                // file exists, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    boolean hasLocalFile = cacheEnabled
                                            && owner.hasCachedFile(cacheItem.fileName);
                                    if (!hasLocalFile) {
                                        owner.cacheService.setItemPinned(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasLocalFile = cacheEnabled
                                                && owner.hasCachedFile(cacheItem.fileName);
                                        if (hasLocalFile) {
                                            owner.cacheService.setItemPinned(url, true);
                                        } else {
                                            owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState trackState = cacheItem.state;
                                // QUEUED records start downloading only with auto-download on and
                                // for downloadable non-stream items. PLAYING or STREAMING records
                                // that are not the current track of this playlist are marked
                                // STOPPED.
                                if (autoDownload && trackState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((trackState == CacheItem.CacheState.PLAYING
                                        || trackState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrentTrack)) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. This runs even when the URL has no cache record.
                            if (playlistIsPlaying && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only pin and DOWNLOADED reconciliation runs. The
                    // continue statements skip the updated flag for records that need no change.
                    int trackCount = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        AudioItem audioItem = owner.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean hasLocalFile = cacheEnabled
                                            && owner.hasCachedFile(cacheItem.fileName);
                                    if (hasLocalFile) {
                                        continue;
                                    }
                                    owner.cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean hasLocalFile = cacheEnabled
                                            && owner.hasCachedFile(cacheItem.fileName);
                                    if (hasLocalFile) {
                                        owner.cacheService.setItemPinned(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            final Boolean result = (Boolean) o;
            // Redraws only when some record changed and the task was not cancelled, and only while
            // the list view exists.
            if (!isCancelled() && result && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
