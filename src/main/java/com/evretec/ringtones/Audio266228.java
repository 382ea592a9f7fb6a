/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, cache it or view its metadata.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Audio266228_PlaylistManager to load a saved copy, and the manager's answers come back as local
 * broadcasts that swap the playlist in, sync it with the service and refresh the RecyclerView.
 * onStart binds the service and registers three local receivers, and onStop unbinds and
 * unregisters them. Setting a sound is a chain of write-settings screen, storage permission and
 * SetRingtoneService, with pendingRequestCode and pendingItemId carrying the request across
 * dialogs and callbacks. Repeat and shuffle modes persist in a named preferences file, and
 * playback is stopped when the user leaves the screen but not when it is only being recreated for
 * a rotation or configuration change.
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

import com.evretec.ringtones.Playlist.AdvanceReason;
import com.evretec.ringtones.Playlist.PlaylistSource;
import com.evretec.ringtones.Playlist.PlaylistExpander;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The click listener serves the transport and mode buttons, the adapter's item-click callback
 * starts playback of a tapped row, and the adapter's context-menu callback builds the per-row
 * actions that onContextItemSelected later carries out.
 */
public class Audio266228 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static final String EVENT_NAME = "Soundboard";
    
    /**
     * Given as the key to every PlaylistExpander built here, both when onCreate builds the
     * playlist directly and when expandPlaylist asks the manager to fill one.
     */
    private static final String PLAYLIST_KEY = "Audio266228/playlist_28";
    /**
     * Joined with the suffix to form the single file name sent to the manager for load, save and
     * expand, so all three requests work on the same playlist file.
     */
    private static final String PLAYLIST_FILENAME_PREFIX = "Audio266228_playlist";
    private static final String PREFERENCE_AND_FILENAME_SUFFIX = ".json";
    /**
     * The screen's own cache file is merged into the shared cache file and deleted once the cache
     * service connects, so cache records end up in one file.
     */
    private static final String CACHE_FILENAME = "Audio266228_cache.dat";
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * A named preferences file, separate from the getPreferences file that holds the scroll
     * position; repeat and shuffle modes are stored here by enum name and read back by
     * readSavedRepeatMode and readSavedShuffleMode.
     */
    private static final String SOUNDBOARD_SHARED_PREFERENCES = "com.evretec.ringtones.SoundBoardActivity";
    private static final String SOUNDBOARD_REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String SOUNDBOARD_SHUFFLE_MODE_PREFERENCE = "SHUFFLE_MODE";

    /**
     * Ids of the two managed dialogs built in onCreateDialog; preparing the progress dialog starts
     * a metadata fetch, and the fetch's callback removes it and shows the info dialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_SHOW_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes for the runtime storage permission; onRequestPermissionsResult maps each back
     * to a RingtoneManager type. REQUEST_WRITE_SETTINGS is the code for the system write-settings
     * screen and is handled in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int INDEX_RINGTONE_GROUP = 1;
    /**
     * A context-menu item's group id selects the action in onContextItemSelected and its item id
     * carries the playlist index. onCreateItemContextMenu adds items for the ringtone,
     * notification, alarm and share groups; the other groups are handled if an item with their id
     * is chosen.
     */
    private static final int INDEX_NOTIFICATION_SOUND_GROUP = 2;
    private static final int INDEX_ALARM_SOUND_GROUP = 3;
    private static final int INDEX_SHARE_GROUP = 4;
    private static final int INDEX_STREAM_GROUP = 6;
    private static final int INDEX_DOWNLOAD_GROUP = 11;
    private static final int INDEX_CACHE_GROUP = 12;
    private static final int INDEX_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int INDEX_PLAY_GROUP = 14;
    private static final int INDEX_RESUME_GROUP = 15;
    private static final int INDEX_PAUSE_GROUP = 16;
    private static final int INDEX_STOP_GROUP = 17;
    private static final int INDEX_RESET_GROUP = 18;
    private static final int INDEX_DELETE_GROUP = 19;

    // Saved instance state keys
    private static final String AUDIO_ITEM_KEY = "GettingTrackInfo";
    /**
     * Keys for onSaveInstanceState; onCreate reads each back so the dialog state, status text and
     * refresh state survive the activity being recreated.
     */
    private static final String BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    // Playlist manager
    private static final String ACTION_LOAD_PLAYLIST = "com.evretec.ringtones.Audio266228.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.evretec.ringtones.Audio266228.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.evretec.ringtones.Audio266228.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_LOADED = "com.evretec.ringtones.Audio266228.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.evretec.ringtones.Audio266228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.evretec.ringtones.Audio266228.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.evretec.ringtones.Audio266228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.evretec.ringtones.Audio266228.PlaylistManager.broadcast.ERROR";

    // Audio service
    private static final String ACTION_PLAY = "com.evretec.ringtones.audio.action.PLAY";
    private static final String ACTION_SOUNDBOARD_START = "com.evretec.ringtones.soundboard.action.START";
    private static final String EXTRA_TRACK_INDEX = "com.evretec.ringtones.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.evretec.ringtones.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.evretec.ringtones.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.evretec.ringtones.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.evretec.ringtones.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.evretec.ringtones.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.evretec.ringtones.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.evretec.ringtones.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.evretec.ringtones.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.evretec.ringtones.broadcast.ERROR";

    // Audio cache service
    private static final String ACTION_DOWNLOAD = "com.evretec.ringtones.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.evretec.ringtones.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.evretec.ringtones.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.evretec.ringtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.evretec.ringtones.extra.AUTOPLAY_INTENT";

    // Set ringtone service
    private static final String ACTION_RINGTONE_SET = "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.evretec.ringtones.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE";
    
    private static boolean enabled = true;

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Filled from ThemeHelper in onCreate while still -1, and later passed to
     * ThemeHelper.getAppName for the fallback share text.
     */
    int themeId = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * The last text written by setStatusText, saved under STATUS_TEXT_KEY so onCreate can write it
     * to the title view again after recreation.
     */
    private String statusText;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * description scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, set by the metadata callbacks and saved across recreation;
     * a null or empty field hides that whole section in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata the progress dialog is fetching. A saved non-null value makes onCreate
     * treat the screen as showing track info, which drops the playlist age limit to 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Page text stored by the live-stream error callback; isNewError compares against it. volatile
     * makes a write from any thread visible to the next read.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resources need the playlist manager; it decides whether onCreate loads
     * or builds the playlist, whether onRestart refreshes it and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, a connected service or a playlist update starts track 0 once and then clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change so onDestroy
     * leaves playback running; onPause clears it again.
     */
    private boolean configChanging;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshSpinning remembers a refresh started before the menu item existed, so
     * onCreateOptionsMenu can start the spinner once it finds the item; needRefreshAction decides
     * whether the refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown and handed to the service. It is replaced after a load or expansion, and by
     * the service's own instance when the service already holds a matching playlist.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Cancelled and dropped in onStop so its result never touches a stopped screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set before any permission prompt and reset to -1 on every outcome; together they carry the
     * requested sound type and the playlist index through the write-settings screen and the
     * permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    
    /**
     * Taken from the binder in audioConnection and set to null in onDestroy; playback actions
     * check it for null before use.
     */
    private AudioService service;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    // Audio Service state
    private int savedPosition = -0x20000001;
    private int savedDuration = -0x20000001;
    /**
     * serviceStarting marks a bind in progress so onStart and playTrack do not bind twice before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Decide which sound and share entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareInActionBar decides whether the toolbar share item
     * stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;

    /**
     * Toggled on each blinkTask run so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so Runnables posted from metadata callbacks
     * run their dialog and view work there.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation at creation; onPause compares against it to tell a rotation from the user
     * really leaving.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AUTO_PLAY_TRACK_KEY extra, -1 when absent; the
     * service connection or updatePlaylistView plays it once and resets it to -1.
     */
    private int autoPlayIndex = -1;
    
    /**
     * Builds share text for an item: the title with an optional parenthesised list of artist,
     * album and year, plus the URL for web links; with no title the URL alone is used. The result
     * is always wrapped in the listening_to string. For example, title Song with album Hits and no
     * artist or year gives Song (Hits).
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Commas go only between parts that are present, so artist and year without an
                // album give Title (Artist, Year), and a lone year gives Title (Year).
                if (hasArtist || hasAlbum || hasYear)
                {
                    String text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                    title = text;
                }

                // Web links get their URL appended after a space, even when the title already
                // carries the parenthesised details.
                if (item.isWebLink())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
                description = title;
            }
            else
            {
                // With no title, only a non-empty URL is used; with neither, the listening_to
                // string is formatted with an empty description.
                String url = item.url;
                if ((url != null) && (url.length() > 0))
                {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Storage-permission stage of setting a sound. It records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE, first showing an explanation dialog when Android reports a rationale
     * should be shown, or, if the permission is already granted, calls setAsRingtone at once and
     * clears the pending pair. After a request, onRequestPermissionsResult completes the work,
     * reading the playlist index from pendingItemId because the request code only encodes the
     * sound type.
     */
    private void checkPermissionAndSet(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK requests the permission with the stored code; Cancel, any other
                        // button, or dismissing the dialog clears the pending pair so no later
                        // callback acts on it.
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio266228.this, new String[]
                                        {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        }, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },requestCode);
            }
        }
        else
        {
            // The request code picks the RingtoneManager type; an unknown code sets nothing, but
            // the pending pair is still cleared.
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing age under the
     * max-age extra in milliseconds. The answer arrives later as PLAYLIST_LOADED, which installs
     * the playlist, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistWithAge(long age)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio266228_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME_PREFIX + PREFERENCE_AND_FILENAME_SUFFIX);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, age);
        startService(intent);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it asks the
     * service for the full path and checks that file on disk.
     */
    private boolean cachedFileExists(String filename)
    {
        return (cacheService != null) && (filename != null) && (filename.length() > 0) && (new File(cacheService.getFilePath(filename))).exists();
    }

    /**
     * True only for a non-null string that differs from the page stored in lastErrorHtml;
     * onPrepareDialog calls it with a live stream's URL to decide whether to query the stream.
     */
    private boolean isNewError(String html)
    {
        return (html != null) && !html.equals(lastErrorHtml);
    }

    /**
     * Write-settings stage of setting a sound, used when the app may not yet modify system
     * settings. It stores the request, asks for confirmation, and on OK opens the system
     * write-settings screen for this package; onActivityResult then re-checks canWriteSettings and
     * continues to checkPermissionAndSet with the stored pair.
     */
    private void requestWriteSettings(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Completion path for live stream info: it clears the task and pending item, then on the main
     * thread removes the progress dialog and opens the info dialog. Artist, album and year are
     * blanked, the description comes from the item, and the scroll offset starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                    String shoutcast = "";
                    // A null info, or one equal to TrackInfo2.empty() by reference, leaves the
                    // server section empty and the title as the item title alone.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the server reports a current song, it is shown under the station
                        // title after a blank line.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline and any other value online; the following
                        // lines add current and unique listeners, peak and maximum listeners and
                        // bitrate, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewError(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and local playlist when each exists, stores its name so
     * getRepeatMode reads it back, and shows message only when it is non-empty; the menu paths
     * pass null to skip the toast. commit writes the preference before returning.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (service != null)
        {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SOUNDBOARD_REPEAT_MODE_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            if ((message != null) && (message.length() > 0))
            {
                // A single toast is created once and reused, so repeated taps update its text
                // rather than creating another toast each time.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same sequence as setRepeatMode for shuffle: service, local playlist, stored preference by
     * name, then an optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (service != null)
        {
            service.setShuffleMode(shuffleMode);
        }
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SOUNDBOARD_SHUFFLE_MODE_PREFERENCE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the text for saved state and writes it to the track title view, looking the view up
     * again when the cached reference is null, as it is after playTrack or onStop.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. With no service
     * playlist, the new one is simply given to the service. If the service playlist matches the
     * old one, the new one takes the service's playback state and is handed over unchanged. If it
     * matches only the new one, the current track is carried over first; if it matches neither,
     * nothing is changed.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if ((service != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object)playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the new list holds the same item there;
                    // otherwise the item is looked up, then its URL. Example: the service is at
                    // index 3 playing X and the new list has X at 5, so the new current index
                    // becomes 5.
                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), service.getCurrentItem()))
                    {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.playerType = 1;
        }
    }

    /**
     * On connect, takes the service out of the binder and reconciles playlists: a service with no
     * tracks gets this screen's playlist, a service with a matching one lends its instance so the
     * list and the service share one object, and a different non-empty one is left alone. A
     * pending auto-play then runs once, the requested index first and otherwise track 0. With no
     * playlist yet, auto-play waits for updatePlaylistView.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            service = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            if ((playlist != null) && (service != null))
            {
                Playlist current = service.getPlaylist();
                if ((current == null) || (current.size() == 0))
                {
                    // The service has no playlist yet, give it ours
                    service.setPlaylist(playlist);
                    service.playerType = 1;
                    service.setAutoStart(false);
                }
                else if (playlist.matches(current))
                {
                    // The service has a matching playlist
                    playlist = current;
                    service.playerType = 1;
                    service.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(current);
                    }
                }

                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; service keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Keeps the cache service reference used by the context menu actions and CacheSyncTask; while
     * it is null, those actions send intents to the cache service instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected, then this screen's own cache file is merged into
            // it and deleted.
            cacheService.selectFile(SHARED_CACHE_FILENAME);
            cacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Makes index current in the local playlist, then, if the adapter has an item there and the
     * service exists, gives the service this playlist and sends its play action with the index.
     * When not bound, the same intent is used to bind, and serviceStarting keeps onStart from
     * binding again; titleView is cleared so setStatusText finds the view afresh.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null)
        {
            if (service != null)
            {
                service.setPlaylist(playlist);
                service.playerType = 1;
                service.setAutoStart(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                titleView = null;
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Last stage of setting a sound: it starts SetRingtoneService with the item, the playlist's
     * asset folder and the RingtoneManager type. A toast refuses instead when external storage is
     * not mounted, there is no playlist or no item at itemId, the item is a live stream, or a
     * ringtone is requested on a device without telephony.
     */
    private void setAsRingtone(int itemId, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                item = playlist.isValidIndex(itemId) ? (AudioItem)playlist.getItem(itemId) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm
     * constants.
     */
    private String typeLabel(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Lower-cases EVENT_NAME and adds a suffix, giving soundboard_event.
     */
    private static String eventName()
    {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Background pass that brings cache records in line with the playlist and the audio service,
     * returning true when any record changed so onPostExecute redraws the list. It reaches the
     * playlist, cache service and audio service through the activity field, which must be set
     * before execute; each loop checks isCancelled so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio266228 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean itemChanged = false;
            if ((playlist != null) && (activity.cacheService != null))
            {
                AudioCacheService service = activity.cacheService;
                // With caching off, every cached file counts as missing, so pinned records are
                // unpinned and downloaded ones reset; autoDownload restarts downloads that are
                // still queued.
                boolean keepPlayed = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.service != null)
                {
                    // If we have a service, determine if it is playing/paused our current playlist,
                    // and if so, find the current item.

                    boolean playlistMatches = activity.playlist.matches(activity.service.getPlaylist());
                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty(), so the current-track branch below is skipped for rows
                    // that are not the same as that empty item.
                    AudioItem currentItem = playlistMatches ? activity.service.getCurrentItem() : AudioItem.empty();

                    // Go through the list, checking cached items
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (service.hasItem(url))
                            {
                                // The item is in the cache, do further checks

                                CacheItem cacheItem = service.getCacheItem(url);
                                // A pinned record whose file is gone, or any pinned record while
                                // caching is off, is unpinned.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = keepPlayed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        service.setItemPinned(url, false);
                                        itemChanged = true;
                                    }
                                }
                                else
                                {
                                    // Check a downloaded item that is not pinned
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = keepPlayed && activity.cachedFileExists(cacheItem.fileName);
                                        if (fileExists)
                                        {
                                            service.setItemPinned(url, true);
                                        }
                                        else
                                        {
                                            service.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        itemChanged = true;
                                    }
                                }

                                // Check the cache-as-you-play state of the item
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only for downloadable, non-live tracks; a
                                // PLAYING or STREAMING mark on a row that is not the service's
                                // current track becomes STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        service.downloadFile(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playlistMatches || !isCurrentItem)
                                    {
                                        service.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // Update play state of currently active track (if any)
                            if (playlistMatches && isCurrentItem)
                            {
                                CacheItem.CacheState state;
                                if (activity.service.isPlaying())
                                {
                                    state = activity.service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.service.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                service.setItemStatus(url, state);
                                itemChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // We don't have a service, so go through the list, checking cached items
                    int playlistSize = activity.playlist.size();
                    // Without a service only file existence is reconciled; continue skips the
                    // itemChanged flag for a pinned record whose file is present and for an
                    // unpinned record not yet downloaded.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (service.hasItem(url))
                            {
                                // The item is in the cache, do further checks
                                CacheItem cacheItem = service.getCacheItem(url);
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = keepPlayed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        service.setItemPinned(url, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = keepPlayed && activity.cachedFileExists(cacheItem.fileName);
                                        if (fileExists)
                                        {
                                            service.setItemPinned(url, true);
                                        }
                                        else
                                        {
                                            service.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return itemChanged;
        }

        /**
         * Runs on the main thread; a cancelled task leaves the list alone, and a true result
         * redraws every row through the adapter.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean listNeedsUpdating = (Boolean)result;
            if (!isCancelled())
            {
                if (listNeedsUpdating)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    /**
     * Builds a playlist from an expander with this screen's key, current modes and owner class but
     * no tracks added, publishes it through the manager's static slot, and starts the manager to
     * fill it from the four track arrays and save it to the playlist file. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING error stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio266228_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
        expander.key = PLAYLIST_KEY;
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        // The intent carries only resource ids, the file name and the save flag; the playlist
        // itself goes through this static slot, set before the service is started.
        Audio266228_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio266228_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio266228_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio266228_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio266228_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME_PREFIX + PREFERENCE_AND_FILENAME_SUFFIX);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll position, then uses up any auto-play request when the service is already
     * connected. It runs after a direct build, a load and an expansion.
     */
    private void updatePlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266228));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();

            if ((playlist != null) && (service != null))
            {
                if (autoPlayIndex >= 0)
                {
                    boolean playlistMatches = playlist.matches(service.getPlaylist());
                    // Auto-play fires only when the service is stopped, or paused on another
                    // playlist. Either way the request is used up.
                    if (!service.isActive() || (service.isPaused() && !playlistMatches))
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // A pending start of track 0 plays when the service is active, or paused on
                    // another playlist; the flag is cleared whichever way it goes.
                    boolean playlistMatches = playlist.matches(service.getPlaylist());
                    if (service.isActive() || (service.isPaused() && !playlistMatches))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Prefers the stored preference; the fallbacks to the playlist, the service and OFF apply only
     * when readSavedRepeatMode returns null, which happens only if getSharedPreferences returns
     * null. Because a missing entry reads as OFF, a first run yields OFF from the preference
     * itself.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = readSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (service != null)
            {
                mode = service.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL, with a missing entry already reading as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (service != null)
            {
                mode = service.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_SHARED_PREFERENCES, MODE_PRIVATE);
        RepeatMode mode = null;
        if (prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString(SOUNDBOARD_REPEAT_MODE_PREFERENCE, RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a
     * ShuffleMode constant.
     */
    private ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_SHARED_PREFERENCES, MODE_PRIVATE);
        ShuffleMode mode = null;
        if (prefs != null)
        {
            mode = ShuffleMode.valueOf(prefs.getString(SOUNDBOARD_SHUFFLE_MODE_PREFERENCE, ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveScrollPosition in the activity's own preferences; on
     * first use nothing is stored and the default 0 shows the top.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // use defValue 0 so it displays from the beginning
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);

            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, for example with an empty list or a row taller than the screen, and
     * that is stored as 0. Called from onPause and before a manual refresh, so updatePlaylistView
     * can return to the same place.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            currentIndex = currentIndex == -1 ? 0 : currentIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, currentIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and holds a playlist matching this screen's; prev, next and
     * AudioServiceReceiver use it to choose between driving the service and acting locally.
     */
    private boolean isPlayingPlaylist()
    {
        return (service != null) && (playlist != null) && playlist.matches(service.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so writing is treated as allowed and
     * the write-settings stage is skipped.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * hides the ringtone entry and blocks the ringtone type in setAsRingtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Each run shows or hides the current time view by blinkVisible and then flips the flag, so
     * successive runs alternate.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, writing 0:00 when the position
     * is -1, and reposts itself after 1000 ms only while the service is playing, so the loop ends
     * on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (service != null)
            {
                if (seekBar != null)
                {
                    int position = service.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the service's local broadcasts, ignoring every one unless the service is on this
     * screen's playlist. A state change redraws all rows, a position change moves the seek bar and
     * time label, and an error message goes to the title view; now-playing text and track changes
     * are received but change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {

            }
            else if (BROADCAST_TRACK_CHANGED.equals(action))
            {

            }
            else if (BROADCAST_ERROR.equals(action))
            {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist with the present repeat and shuffle modes, sync it with the service and refresh the
     * list; LOADED also saves it back and EXPANDED stops the refresh spinner. NOT_LOADED falls
     * back to expanding the resources, and an ERROR whose status is ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action))
            {
                // Check whether the service has no playlist or one that matches the current one
                boolean playing = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().matches(playlist));

                // Keep the current repeat mode and shuffle mode for the loaded playlist
                RepeatMode repeatMode = getRepeatMode();
                // The modes are read while playlist still holds the old list, so when no
                // preference file is available the old list's modes carry over.
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266228_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    // playing was worked out against the old list before the swap; when it is true
                    // the service is given the new list directly.
                    if (playing)
                    {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                }

            }
            else if (PLAYLIST_NOT_LOADED.equals(action))
            {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action))
            {
                // Check whether the service has no playlist or one that matches the current one
                boolean playing = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().matches(playlist));

                // Keep the current repeat mode and shuffle mode for the expanded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio266228_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    if (playing)
                    {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                }
                stopRefreshProgress();
            }
            else if (PLAYLIST_SAVED.equals(action))
            {
            }
            else if (PLAYLIST_ERROR.equals(action))
            {
                String stringStatus = intent.getStringExtra(EXTRA_STATUS);
                if (stringStatus != null)
                {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING gets handling, other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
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

    /**
     * Registered for the ringtone service's success and error broadcasts; onReceive reads the
     * action and makes no change to the screen for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action))
            {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only, shared or removed storage blocks setting a sound.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets refreshSpinning so
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh view if present and always clears refreshSpinning, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks it to write the
     * playlist file; called after a load and from onStop when no save or expansion is already
     * running.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio266228_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME_PREFIX + PREFERENCE_AND_FILENAME_SUFFIX);
        Audio266228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions such as -1 are ignored; any other tapped row starts playing through
     * playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * view is the row's playlist index and becomes each menu item's id, so onContextItemSelected
     * knows the track while the group id picks the action. Entries are added only for a valid
     * index, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int view)
    {
        if ((playlist != null) && playlist.isValidIndex(view))
        {
            AudioItem item = (AudioItem)playlist.getItem(view);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(INDEX_RINGTONE_GROUP, view, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(INDEX_NOTIFICATION_SOUND_GROUP, view, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(INDEX_ALARM_SOUND_GROUP, view, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(INDEX_SHARE_GROUP, view, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio266228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared parentChecker with this activity and the name material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings screen's result is handled: if writing is now allowed and both
     * pending values are set, the storage-permission stage continues with them; otherwise the pair
     * is cleared. Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int pendingRequestCode = this.pendingRequestCode;
        int pendingItemId = this.pendingItemId;
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1)
                    {
                        if (pendingItemId != -1)
                        {
                            checkPermissionAndSet(pendingRequestCode, pendingItemId);
                        }
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play sends the service's play action from the playlist's current
     * index, pause and stop send the service's actions, prev and next drive the service when it
     * plays this playlist and otherwise only move the local current index, and the two indicators
     * cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (service != null)
                {
                    service.setPlaylist(playlist);
                    service.playerType = 1;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Without a playlist, playback starts from index 0.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (service != null)
                {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is on another playlist or absent, stepping back only moves the
                // local current index and redraws the rows; nothing plays.
                if (isPlayingPlaylist())
                {
                    Intent rewindintent = new Intent(service.getRewindAction(), null, this, service.getClass());
                    startService(rewindintent);
                }
                else if (playlist != null)
                {
                    // we need to step back
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent skipintent = new Intent(service.getSkipAction(), null, this, service.getClass());
                    startService(skipintent);
                }
                else if (playlist != null)
                {
                    // we need to advance
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns it off.
                ShuffleMode shuffleMode = getShuffleMode();
                String message = "";
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            }
            else if (viewId == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();
                String message = "";
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist index. An item id of -1 or an
     * unknown group falls through to the superclass. The three sound groups go through
     * requestWriteSettings when the app may not change system settings, and straight to the
     * storage-permission check otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int contextId = item.getItemId();
        if (contextId != -1)
        {
            handled = true;
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId)
            {
                case INDEX_RINGTONE_GROUP:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSet(REQUEST_SET_RINGTONE, contextId);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_SET_RINGTONE, contextId);
                        }
                    }
                    break;
                case INDEX_NOTIFICATION_SOUND_GROUP:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSet(REQUEST_SET_NOTIFICATION, contextId);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, contextId);
                        }
                    }
                    break;
                case INDEX_ALARM_SOUND_GROUP:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSet(REQUEST_SET_ALARM, contextId);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_SET_ALARM, contextId);
                        }
                    }
                    break;
                // Sends plain text built by describeItem through ACTION_SEND; the app-name text is
                // used if that text is empty.
                case INDEX_SHARE_GROUP:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(contextId);
                            if (audioItem != null)
                            {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; preparing that dialog starts the
                // metadata fetch for pendingItem.
                case INDEX_STREAM_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextId);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Downloads the track through the cache and plays it afterwards. A PendingIntent
                // to the audio service carries the index, player type, playlist id, manager prefix
                // and title, plus a nested PendingIntent that reloads the playlist file; live and
                // non-downloadable items are ignored.
                case INDEX_DOWNLOAD_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextId);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive())
                            {
                                // generate a unique id
                                int requestCode = RequestCodes.next();

                                Intent startIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                                startIntent.putExtra(EXTRA_TRACK_INDEX, contextId);
                                startIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                                if (playlist != null)
                                {
                                    startIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                }
                                startIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio266228_PlaylistManager.getActionPrefix());

                                String title = audioItem.title;
                                if ((title != null) && !title.isEmpty())
                                {
                                    startIntent.putExtra(EXTRA_TITLE, title);
                                }

                                // create the PendingIntent we will use to reload the playlist
                                Intent loadIntent = Audio266228_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME_PREFIX + PREFERENCE_AND_FILENAME_SUFFIX);
                                // Each PendingIntent gets its own request code, because
                                // PendingIntents to the same service that differ only in extras
                                // match an existing one and, with flags 0, keep that one's extras.
                                startIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent startIntentPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                                if (startIntentPendingIntent != null)
                                {
                                    // When bound, the cache service is called directly with the
                                    // PendingIntent; otherwise the same request goes out as an
                                    // ACTION_DOWNLOAD intent with autoplay set.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.url, false, true, startIntentPendingIntent);
                                    }
                                    else
                                    {
                                        // The cache service is not bound, so start it with the request
                                        intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                        intent.putExtra(EXTRA_AUTOPLAY, true);
                                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, startIntentPendingIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download only, with autoplay off; live and non-downloadable items are ignored.
                case INDEX_CACHE_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextId);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.url);
                                }
                                else
                                {
                                    intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                    intent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through an ACTION_DELETE
                // intent when unbound.
                case INDEX_DELETE_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextId);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else
                            {
                                intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; when unbound the request is dropped.
                case INDEX_CANCEL_DOWNLOAD_GROUP:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(contextId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case INDEX_PLAY_GROUP:
                case INDEX_RESUME_GROUP:
                    playTrack(contextId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is current in a playlist the service is
                // playing.
                case INDEX_PAUSE_GROUP:
                    if ((service != null) && (playlist != null) && playlist.matches(service.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(contextId))
                        {
                            service.playerType = 1;
                            service.setAutoStart(false);
                            intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case INDEX_STOP_GROUP:
                    if ((service != null) && (playlist != null) && playlist.matches(service.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(contextId))
                        {
                            service.playerType = 1;
                            service.setAutoStart(false);
                            intent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // When the row is current in the service's playlist, the service is reset and the
                // cached size cleared; otherwise only the cached size is cleared, if the cache
                // service is bound. The rows redraw only when one of these happened.
                case INDEX_RESET_GROUP:
                    if ((service != null) && (playlist != null))
                    {
                        boolean playlistMatch = playlist.matches(service.getPlaylist());
                        boolean track_available = playlist.isCurrentIndex(contextId);
                        boolean playlistActive = playlistMatch && track_available;
                        if (playlistActive)
                        {
                            service.playerType = 1;
                            service.setAutoStart(false);
                            service.reset();
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUrl(contextId), 0);
                            }
                        }
                        boolean handledByService = playlistActive;
                        if (!handledByService && (cacheService != null))
                        {
                            // Try to reset it in the cache
                            cacheService.setItemSize(playlist.getUrl(contextId), 0);
                            handledByService = true;
                        }
                        if (handledByService)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads an auto-play index only on a
     * fresh launch, then obtains the playlist. It is built at once from resources when nothing
     * needs expanding, requested from the playlist manager when it does, or left to a load or
     * expansion already running, whose broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio266228_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showTrackInfo;
            lastErrorHtml = savedInstanceState.getString(BAD_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(AUDIO_ITEM_KEY);
            // A saved pending item means the progress dialog was open, which also counts as
            // showing track info for the age choice below.
            showTrackInfo |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent startIntent = getIntent();
        // Extras are read only when there is no saved state, so recreation does not replay the
        // auto-play request.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayIndex = startIntent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            startIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        autoPlayPending = false;
        if (!Audio266228_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266228_track_types, R.array.Audio266228_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The age limit is one day, 24 * 3600 * 1000 = 86,400,000 ms, on a normal start,
                // and 0 while a track info dialog is being restored.
                long age = (!showingTrackInfo && !showTrackInfo) ? 24 * 3600 * 1000 : 0;
                loadPlaylistWithAge(age);
            }
            else
            {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                // When the playlist is not expandable, the files, titles, descriptions and types
                // arrays build it synchronously, so the list is shown right away.
                PlaylistExpander tracks = expander.addTracks(this,  
                    R.array.Audio266228_track_files,
                    R.array.Audio266228_track_titles,
                    R.array.Audio266228_track_descriptions,
                    R.array.Audio266228_track_types);
                tracks.source = PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                    
                updatePlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // A load or expansion is already running, so no request is sent; on a fresh start
                // only the refresh flags are set, and the spinner starts if an expansion is under
                // way.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266228_track_types, R.array.Audio266228_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio266228_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        
        // The rotation recorded here lets onPause tell a rotation from the user leaving.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown. OK or cancel on the info dialog clears showingTrackInfo so it is not restored
     * after recreation. Cancelling the progress dialog while a task is running cancels the task
     * and removes the dialog so the next show builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                {
                    final LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int button)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                }
                break;
            case DIALOG_SHOW_TRACK_INFO_PROGRESS:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the soundboard menu, keeping share only when shareInActionBar is set and refresh
     * only when needRefreshAction is set. The refresh item is kept in refreshMenuItem so the
     * spinner can be driven, and a refresh requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Special handling of "Share" button
        if (shareInActionBar)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Special handling of "Refresh" button
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels
     * any metadata fetch, and drops the pending item and service references.
     */
    @Override
    public void onDestroy()
    {
        if ((service != null) && !configChanging && service.isPlaying())
        {
            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
            startService(intent);
        }
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first so the expanded playlist's updatePlaylistView can
     * restore it. Mode items count as handled only when a playlist exists; unhandled items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    if (playlist != null)
                    {
                        setShuffleMode(shuffleMode, null);
                        handled = true;
                    }
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    if (playlist != null)
                    {
                        setShuffleMode(shuffleMode, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Prefers the service's current title, unless it equals the no_track text, plus the
            // URL for a web link; otherwise it describes the playlist's current item, and the app
            // name is used when the text is still empty.
            case R.id.share:
                {
                    String shareText = "";
                    if ((service != null) && service.hasCurrentTrack())
                    {
                        String title = service.getCurrentTitle();
                        if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = service.getCurrentItem();
                        if ((currentItem != null) && currentItem.isWebLink())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += currentItem.url;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        shareText = describeItem(playlist.getCurrent());
                    }

                    if (shareText.length() == 0)
                    {
                        shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when leaving while playing, unless the display rotation differs from the one
     * at creation; then saves the scroll position and clears configChanging.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if ((service != null) && service.isPlaying())
        {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int newRotation = display.getRotation();
                // Example: created at ROTATION_0 and paused at ROTATION_90 means a rotation, so
                // the stop is skipped; the same rotation means the user is leaving.
                if (initialRotation == newRotation)
                {
                    // No rotation occurred, we are stopping for real
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
        }

        saveScrollPosition();

        configChanging = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides the heading,
     * divider and text of any empty section. For the progress dialog, starts the fetch for
     * pendingItem: live streams through StreamInfoTask, assets through AssetInfoTask on an opened
     * file descriptor, and anything else through RemoteInfoTask; with no pending item it closes
     * itself and shows a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView;
                View view;
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        title = trackInfoTitle;
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved offset is applied after the new text is laid
                            // out, once the scroll view has its full content height.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_SHOW_TRACK_INFO_PROGRESS)
        {
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                // Live items are queried through StreamInfoTask only when isNewError(item.url) is
                // true. Otherwise the dialog opens with empty server info.
                if (item.type.isLive())
                {
                    if (isNewError(item.url))
                    {
                        pendingItem = item;

                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback()
                        {
                            public void onMetadata(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }

                            // Only error codes -3 and -1 store the returned page in lastErrorHtml;
                            // other codes leave it unchanged.
                            public void onError(String html, int error)
                            {
                                // Remember the page returned for these errors
                                switch (error)
                                {
                                    case -3:
                                    case -1:
                                        Audio266228.this.lastErrorHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.url);
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // Shared by the asset and remote fetches: it closes the progress dialog, takes
                    // artist, album and year from the info or blanks them when it is null, and
                    // opens the info dialog.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        public void onTrackInfo(TrackInfo info)
                        {
                            removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                            pendingItem = null;
                            trackInfoTitle = item.title;
                            if (info != null)
                            {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            metadataTask = null;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try
                        {
                            // Asset names are joined under the playlist's folder when it has one;
                            // folder sounds and url bell.mp3 open sounds/bell.mp3.
                            String assetName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                            {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                                        pendingItem = null;
                                        metadataTask = null;

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else
            {
                // With no pending item, removing the dialog and showing the toast are posted so
                // they run after this preparation returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                            Toast.makeText(Audio266228.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; the default id covers a mode
     * outside the switch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request: on a grant, the item at pendingItemId is set as the
     * type the request code names. A denial, or an empty results array from an interrupted
     * request, sets nothing. The pending pair is cleared in every case, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Returning to an expandable playlist refreshes it from the manager's last status: EXPANDED
     * starts a new expansion and SAVED reloads the file with a one-day age limit; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio266228_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistWithAge(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called while the activity is being recreated for a configuration change and before
     * onDestroy, so onDestroy sees configChanging set and leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back; the description scroll offset is taken from the scroll
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable(AUDIO_ITEM_KEY, pendingItem);
        }
        outState.putString(BAD_7_HTML_KEY, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the player type, binds the soundboard service unless already bound or binding, and
     * registers three local receivers. Each receiver is created only when null, so repeated
     * onStart calls do not register twice, and onStop clears them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            
            // BIND_AUTO_CREATE creates the service if needed; audioConnection receives it once it
            // is bound.
            Intent intent = new Intent(ACTION_SOUNDBOARD_START, null, this, SoundboardService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_EXPANDED);
            intentFilter.addAction(PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the audio service, unregisters the three receivers and drops cached view
     * references. The spinner is stopped here because the broadcasts that would stop it are no
     * longer received.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio266228_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceStarting is cleared too, so the next onStart binds again.
            serviceStarting = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A color of -1 leaves the previous toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor)
    {
        if (color != -1)
        {
            this.toolbarColor = color;
        }

    }

    /**
     * Leaving by a user action such as Home stops playback while playing, unless a configuration
     * change is under way.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if ((service != null) && !configChanging && service.isPlaying())
        {
            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
            startService(intent);
        }
    }
}
