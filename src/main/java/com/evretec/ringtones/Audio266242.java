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
 * Acts as the adapter's item-click and context-menu listener, so every row reports its adapter
 * position, and as the click listener for the transport and mode buttons that onClick tells apart
 * by view id.
 */
public class Audio266242
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed-dialog calls. showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog all switch on these two values.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids, used in three ways. Each menu entry is added with one of these as
     * its group and the track position as its item id, and onContextItemSelected reads both back.
     * The ringtone, notification and alarm values (1 to 3) are also passed as permission request
     * codes, so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLEAR_QUEUE = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it. It is
     * kept apart from the values 1 to 3, which are used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Key under which saveScrollPosition stores the first fully visible row in the activity's own
     * preferences, for restoreScrollPosition to read.
     */
    private static final String AUDIO_LIST_POSITION = "listIndex";

    /**
     * SharedPreferences file holding the repeat and shuffle modes. Both are stored as enum
     * constant names and read back with valueOf.
     */
    private static final String PREFS_NAME = BuildConfig.APPLICATION_ID + ".SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";

    /**
     * File name sent to the playlist manager in every load, expand and save request, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio266242_playlist.json";

    /**
     * Broadcast actions from the playback service. onStart registers AudioServiceReceiver for all
     * five through the LocalBroadcastManager.
     */
    private static final String ACTION_STATE_CHANGED = BuildConfig.APPLICATION_ID + ".broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = BuildConfig.APPLICATION_ID + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = BuildConfig.APPLICATION_ID + ".broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = BuildConfig.APPLICATION_ID + ".broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = BuildConfig.APPLICATION_ID + ".broadcast.ERROR";

    /**
     * Extra keys shared with the playback and cache services. The play intents built in onClick,
     * playTrack and the download-and-play menu case fill them.
     */
    private static final String EXTRA_STATE = BuildConfig.APPLICATION_ID + ".extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = BuildConfig.APPLICATION_ID + ".extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = BuildConfig.APPLICATION_ID + ".extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = BuildConfig.APPLICATION_ID + ".extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = BuildConfig.APPLICATION_ID + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = BuildConfig.APPLICATION_ID + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = BuildConfig.APPLICATION_ID + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = BuildConfig.APPLICATION_ID + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = BuildConfig.APPLICATION_ID + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = BuildConfig.APPLICATION_ID + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = BuildConfig.APPLICATION_ID + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = BuildConfig.APPLICATION_ID + ".extra.AUTOPLAY_INTENT";

    /**
     * Actions and extras of the ringtone-setting service. setTrackAs fills the three extras, and
     * SetRingtoneReceiver listens for the two actions.
     */
    private static final String ACTION_RINGTONE_SET = BuildConfig.APPLICATION_ID + ".SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = BuildConfig.APPLICATION_ID + ".SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = BuildConfig.APPLICATION_ID + ".SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = BuildConfig.APPLICATION_ID + ".SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = BuildConfig.APPLICATION_ID + ".SetRingtoneService.RINGTONE_TYPE";

    /**
     * Replies from the playlist manager. PlaylistManagerReceiver handles each one: loaded, not
     * loaded, saved, expanded and error.
     */
    private static final String ACTION_PLAYLIST_LOADED = BuildConfig.APPLICATION_ID + ".Audio266242.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BuildConfig.APPLICATION_ID + ".Audio266242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BuildConfig.APPLICATION_ID + ".Audio266242.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = BuildConfig.APPLICATION_ID + ".Audio266242.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = BuildConfig.APPLICATION_ID + ".Audio266242.PlaylistManager.broadcast.ERROR";

    /**
     * Extras for requests to the playlist manager. The four resource-id extras point at the string
     * arrays that expandPlaylist asks the manager to turn into tracks.
     */
    private static final String EXTRA_FILENAME = BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.STATUS";

    private static boolean autoAdvance = true;
    /**
     * Shared helper that isParentReachable asks whether up-navigation to a parent screen is
     * possible.
     */
    private static AndromoActivity.ParentChecker parentNavHelper = new AndromoActivity.ParentChecker();

    /**
     * Last text shown in the track title view. It is saved in the bundle so onCreate can show it
     * again after recreation.
     */
    private String statusText;

    /**
     * Playback service instance set by playerConnection once binding completes. Every use checks
     * it for null first, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and unbinding or disconnection. onStart and playTrack use it
     * to avoid binding twice.
     */
    private boolean serviceBound;

    /**
     * Cache service set by cacheConnection. Where it is null, the download and delete paths fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background pass that reconciles cache records with the playlist. onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View inflated for the track info dialog in onCreateDialog. onPrepareDialog fills its rows,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is restored after the dialog is
     * laid out and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and the saved bundle uses it to bring the dialog back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by the info dialog. Each field is set just before showDialog, and onPrepareDialog
     * hides the row of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being fetched. It is saved as a parcelable, so a recreated activity
     * still knows which fetch it had begun.
     */
    AudioItem pendingTrack;
    /**
     * Running info-fetch task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Last error message reported by the stream metadata callback. isNewError compares a URL
     * against it before querying a stream again, and it survives recreation in the bundle.
     */
    volatile String lastErrorHtml;

    /**
     * Whether the track arrays must be expanded by the playlist manager rather than read directly.
     * It controls loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0, after which the
     * flag is cleared.
     */
    private boolean refreshPending;
    /**
     * Set when the activity is being kept across a configuration change. onDestroy and
     * onUserLeaveHint skip stopping playback while it is true, and onPause resets it.
     */
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Refresh menu item, kept only when needRefreshAction is set. showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu acts on it once the item is available.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists and
     * is saved across recreation.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Progress views looked up lazily. Each null check lets the progress and broadcast handlers
     * skip or re-find the view, and onStop drops trackTitleView and progressBar so later uses look
     * them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarSwatch;
    /**
     * -1 means the theme color has not been read yet; onCreate fills it, and the share paths pass
     * it when they look up the app name.
     */
    int defaultColor = -1;
    /**
     * Ringtone request carried across the permission dialogs. The code is a context menu group id
     * and the index is a track position, and -1 in both means nothing is pending. Neither is saved
     * in the bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by the mode setters, so quick repeated taps replace the text instead of
     * queuing new toasts.
     */
    private android.widget.Toast toast = null;

    private int sentinelX = -536870913;
    private int sentinelY = -536870913;

    /**
     * Visibility flag flipped by the blinker on each tick to flash the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Set when a bind has been requested but not yet completed, so onStart does not bind again.
     * onStop resets it together with serviceBound.
     */
    private boolean serviceStartRequested = false;

    /**
     * Switches for the optional context menu entries and for the share action in the toolbar. The
     * same flags are checked again when a selection is handled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;
    private boolean cacheBound;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread. The info-dialog updates that start from task callbacks run through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation time. onPause compares the current rotation with it to decide
     * whether to stop playback.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The first
     * refreshTrackList or service connection that can act on it uses it once and resets it.
     */
    private int autoPlayIndex = -1;

    /**
     * Builds the share line for a track by wrapping a description in the listening_to string. With
     * a title, present album, artist and year follow in brackets, joined by commas. For example,
     * title Song, no album, artist Ann and year 1999 give "Song (Ann, 1999)", and a web link then
     * adds a space and its URI. Without a title only the URI is used. A null item, or one with
     * neither title nor URI, still returns the formatted string, with an empty description.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The bracket is only added when at least one field is present, and commas go only
                // between present fields, so no empty pairs or stray separators appear.
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += album;

                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Web links get their URI appended, so the shared text carries a link to open.
                if (item.isWebLink())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                trackDescription = title;
            }
            else
            {
                // With no title the metadata fields are not used at all; only the URI can describe
                // the item.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Second permission gate for setting a sound, after write-settings. It records the request,
     * then checks the storage write permission. If that is granted, setTrackAs runs at once. If
     * not, the system prompt is shown, either directly or after a rationale dialog, using the menu
     * group id as request code so onRequestPermissionsResult can finish the job with the stored
     * track index.
     */
    private void checkPermissionThenSet(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final int code = PackageManager.PERMISSION_GRANTED;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != code)
        {
            // The rationale dialog is shown only when the platform says the user has refused
            // before. Otherwise the system prompt is requested straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads pendingRequestCode when the button is clicked
                                        // rather than the requestCode argument. Both hold the same
                                        // value, since it is stored at the top of this method.
                                        ActivityCompat.requestPermissions(
                                                Audio266242.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    // The negative button and back-cancel both drop the pending
                                    // request, so a later permission result cannot apply a stale
                                    // track index.
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already held: the group id is mapped to a RingtoneManager type. Any other
            // code falls through and does nothing.
            switch (requestCode)
            {
                case CONTEXT_MENU_RINGTONE:
                {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION:
                {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_MENU_ALARM:
                {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: break;
            }

            // Cleared after an immediate set, so a later onActivityResult finds nothing pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file. The max age goes along with the
     * request, and replies are handled by PlaylistManagerReceiver. onCreate passes 86,400,000 ms
     * (24 × 60 × 60 × 1000), or 0 when the info dialog was open or pending. onRestart always
     * passes the 24-hour value.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent(
            BuildConfig.APPLICATION_ID + ".Audio266242.PlaylistManager" + ".action.LOAD",
            null, this, Audio266242_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes a stream info fetch. It clears the pending task and track at once, then posts the
     * dialog change to the handler, so the progress dialog is removed and the info dialog shown on
     * the handler's thread whatever thread the callback ran on.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingTrack = null;

        final Handler handler = this.handler;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_GET_TRACK_INFO);

                    // TrackInfo2.empty() is compared by reference. Only the shared empty
                    // instance, or null, skips the listener block. That instance is passed when a
                    // stream's URL is not queried again.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        String name = info.getSongTitle();

                        // The song title from the stream goes under the item title after a blank
                        // line. For example, Radio and Song X become "Radio", two line separators,
                        // then "Song X".
                        if (name.length() > 0)
                        {
                            String header = item.title;
                            header += newline + newline + name;

                            trackInfoTitle = header;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Builds the listener summary as five lines. A nonzero status picks the
                        // online text, and the current, unique, peak and maximum listener counts
                        // and the bitrate are filled into string resources.
                        trackInfoShoutcast =
                            getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                            + newline +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info never fills artist, album or year. Clearing them hides those
                    // rows, so values left from a previous track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);

                    isNewError(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places: the bound service, the local playlist and the
     * preferences file. commit writes synchronously, so a getRepeatMode right after sees the new
     * value. A null or empty message skips the toast. The options menu uses that, while the repeat
     * button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String uiMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            String repeatModeName = repeatMode.name();
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatModeName);
                prefsEditor.commit();
            }
        }

        if (uiMessage == null || uiMessage.length() <= 0)
        {
            return;
        }

        if (uiMessage == null || uiMessage.length() <= 0)
        {
            return;
        }

        // The toast is made once with empty text and then re-texted, so repeated changes replace
        // the message in place.
        if (toast == null)
        {
            toast = android.widget.Toast.makeText(
                    this, "", android.widget.Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(uiMessage);
            toast.show();
        }
    }

    /**
     * Shuffle counterpart of setRepeatMode. It updates the service, the playlist and the
     * preferences, and shows a toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String uiMessage)
    {
        if (audioService != null)
        {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            String shuffleModeName = shuffleMode.name();
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_SHUFFLE_MODE, shuffleModeName);
                prefsEditor.commit();
            }
        }

        if (uiMessage == null || uiMessage.length() <= 0)
        {
            return;
        }

        if (toast == null)
        {
            toast = android.widget.Toast.makeText(
                    this, "", android.widget.Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(uiMessage);
            toast.show();
        }
    }

    /**
     * Shared OK/Cancel dialog for both permission flows. Both buttons go to one listener that
     * tells them apart by the which argument. Back or an outside tap calls the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Returns false for a null URL or for one equal to the stored error string, and true for any
     * other URL. onPrepareDialog uses it to decide whether to query a stream.
     */
    private boolean isNewError(String url)
    {
        return url != null && !url.equals(lastErrorHtml);
    }

    private static String formatTime(int milliSeconds)
    {
        return TimeFormatter.format(milliSeconds);
    }

    /**
     * First gate for setting a sound when the app may not write system settings. It records the
     * request and offers the system manage-write-settings screen for this package. Leaving that
     * screen lands in onActivityResult, which checks again and continues with
     * checkPermissionThenSet. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a new playlist to the bound service while keeping the service's position and playback
     * state. If the service has no playlist, the new one is simply set. If the service's playlist
     * matches neither the current one nor the new one, the method returns and the service keeps
     * what it has.
     */
    private void setBoundPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                // Called before any matching, once the service is known to hold a playlist.
                Playlist.prepare();

                AudioItem currentTrack = null;
                int position = -1;

                // If the service's playlist already matches this activity's playlist, no
                // re-positioning is done; only the playback state is copied below.
                if (!oldPlaylist.matches((Object) playlist))
                {
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Re-positions by track, not by index. For example, if the service plays index
                    // 3 and that track moved to index 5 in the new list, isSameTrack fails at 3,
                    // indexOf finds 5, and the new list's current index becomes 5.
                    position = oldPlaylist.getCurrentIndex();

                    if (position == -1 ||
                        !AudioItem.isSameTrack(
                            newPlaylist.getItem(position),
                            audioService.getCurrentItem()))
                    {
                        currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            position = newPlaylist.indexOf(currentTrack);

                            if (position == -1)
                            {
                                // No match for the item itself; try its URI.

                                position = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    // If no match was found, position stays -1 and the new list's own current
                    // index is left as it is.
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // This runs whenever the service had a playlist, including when it is the same
                // one. The service's playback state is copied across, so a reload does not lose the
                // playing state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // Every path that hands this activity's playlist to the service also sets playerType
            // to 1.
            audioService.playerType = 1;
        }
    }

    /**
     * Shows a status or error line in the track title view and remembers it in statusText. The
     * view is looked up again whenever the cached reference was cleared.
     */
    private void setStatusText(String status)
    {
        statusText = status;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }

    /**
     * Starts the track at the given adapter position through the bound service. The playlist
     * cursor moves first. The item is then fetched from the adapter, so the index is taken
     * relative to what the list shows. If the adapter, the item or the service is missing, nothing
     * is sent. If the service is not bound, the play intent is also used to bind it.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                // Manual plays turn off auto-advance on the service; the other play and stop paths
                // in this class do the same.
                audioService.setAutoAdvance(false);
                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(playIntent);

                // Cleared so the next setStatusText finds the title view again.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceStartRequested = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the track is not a live stream. Only then does it ask SetRingtoneService
     * to install the track, passing the item, the playlist's asset folder and the RingtoneManager
     * type. Each failed check shows a toast and stops.
     */
    private void setTrackAs(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex)
                    : null);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone needs a phone. Notification and alarm sounds are allowed on
                        // devices without telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(EXTRA_AUDIO_ITEM, item);
                            setRingtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            setRingtoneIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any type other than ringtone,
     * notification or alarm throws. setTrackAs is only ever called with those three types.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default: throw new IllegalArgumentException(
                "Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Builds the lower-case event name for analytics events, "soundboard_event".
     */
    private static String analyticsEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty shell
     * carrying the key, source, current modes and this class's name as id is stored with
     * Audio266242_PlaylistManager.setCurrentPlaylist before the EXPAND intent is sent. The intent
     * carries the four resource array ids and the file name, and asks for a save after expanding.
     * The refresh progress shows until PlaylistManagerReceiver handles the expanded or error
     * reply.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
            BuildConfig.APPLICATION_ID + ".Audio266242.PlaylistManager" + ".action.EXPAND",
            null, getApplicationContext(), Audio266242_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.key = "Audio266242/playlist_42";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio266242_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio266242_track_files);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio266242_track_titles);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio266242_track_descriptions);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio266242_track_types);
        expandIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, and then restores the saved scroll position. If a service is bound, it
     * also handles a pending auto-play request, or else a pending refresh, starting a track only
     * when the service is stopped or is paused on a different playlist.
     */
    private void refreshTrackList()
    {
        if (trackList == null) { return; }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio266242));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // Auto-play only starts a track when the service is stopped, or is paused on a
            // different playlist. A track already playing is not interrupted. The index is cleared
            // either way, so it fires at most once.
            if (autoPlayIndex >= 0)
            {
                boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                {
                    playTrack(autoPlayIndex);
                }

                // The auto-play index is cleared even when nothing was started, so the launch
                // request is never repeated later.
                autoPlayIndex = -1;
            }
            else if (refreshPending)
            {
                boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With neither auto-play nor a pending refresh, it returns before clearing
                // refreshPending, leaving that flag as it was.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Returns the saved repeat mode. loadRepeatMode returns a value whenever the preferences file
     * can be opened, because OFF is its default, so the playlist, service and OFF fallbacks are
     * reached only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Shuffle counterpart of getRepeatMode. The saved value wins, and SEQUENTIAL is both the
     * stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the stored constant name and converts it with valueOf. That throws
     * IllegalArgumentException if the stored string is not a RepeatMode name; setRepeatMode only
     * ever stores name().
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;

        if (sharedPrefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                sharedPrefs.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;

        if (sharedPrefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                sharedPrefs.getString(
                    PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveScrollPosition. It defaults to 0, and does nothing
     * before the layout manager exists.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt(AUDIO_LIST_POSITION, 0);

            if (trackLayoutManager != null)
            {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row. -1, returned when no row is fully visible or the
     * list is empty, is stored as 0.
     */
    private void saveScrollPosition()
    {
        if (trackLayoutManager != null)
        {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) { index = 0; }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(AUDIO_LIST_POSITION, index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * it. The prev/next buttons and AudioServiceReceiver depend on this test.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On Android 6.0 (API 23) and later, changing system sounds needs the special write-settings
     * grant, checked with Settings.System.canWrite. Older versions treat it as granted.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;

    }

    /**
     * Treats a missing TelephonyManager as having telephony. Only a phone type of NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshInProgress, so onCreateOptionsMenu calls back here once the item is found.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh item if present and always clears the deferred flag, so a later menu
     * creation does not show the progress again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Asks the playlist manager to write the current playlist to the shared file. The playlist
     * itself is handed over through setCurrentPlaylist, not as an extra.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent(
            BuildConfig.APPLICATION_ID + ".Audio266242.PlaylistManager" + ".action.SAVE",
            null, this, Audio266242_PlaylistManager.class);
        savePlaylistIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        Audio266242_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Negative positions, such as a row whose adapter position is unknown, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) { return; }

        playTrack(position);

        String event = analyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's long-press menu. Each entry's group id is the action and its item id is the
     * track position, which onContextItemSelected reads back. Invalid positions produce an empty
     * menu. The ringtone entry also needs telephony, matching the check in setTrackAs.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (!playlist.isValidIndex(position))
            {
                return;
            }

            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                String title = item.title;

                menu.setHeaderTitle(title);
            }
            else
            {
                // A null item at a valid index still gets a menu, with a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption)
            {
                if (hasTelephony())
                {
                    menu.add(
                        CONTEXT_MENU_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
                }
            }

            if (showNotificationOption)
            {
                menu.add(
                    CONTEXT_MENU_NOTIFICATION, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(
                    CONTEXT_MENU_ALARM, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
            {
                menu.add(
                    CONTEXT_MENU_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio266242_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names from a resource array, used by the parent activity class for up-navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If the grant is now held and a
     * request is pending, it moves on to the storage permission step with the saved group id and
     * track. If not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    int requestCode2 = pendingRequestCode;
                    int trackIndex = pendingTrackIndex;

                    if (requestCode2 != -1 && trackIndex != -1)
                    {
                        checkPermissionThenSet(requestCode2, trackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default: break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the screen's buttons by view id. Play, pause and stop send intents to the bound
     * service. Prev and next go through the service only when it plays this playlist; otherwise
     * they move the local cursor and redraw the list. The shuffle button toggles, and the repeat
     * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast each time.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) { return; }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                // Plays from the playlist's current index, or from 0 when there is no playlist.
                playIntent.putExtra(EXTRA_TRACK_INDEX,
                    playlist != null
                        ? playlist.getCurrentIndex()
                        : 0);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                startService(playIntent);

                String event = analyticsEventName();
                String label = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass());

                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());

                startService(stopIntent);

            }
        }
        else if (id == R.id.prev)
        {
            // When another playlist, or none, is playing, prev only moves this playlist's cursor,
            // so the highlighted row changes without touching playback.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(
                    audioService.getRewindAction(),
                    null, this, audioService.getClass());

                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();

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
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(
                    audioService.getSkipAction(),
                    null, this, audioService.getClass());

                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();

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
        else if (id == R.id.indicator_shuffle)
        {
            String message;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Any mode other than SEQUENTIAL counts as on, so the toggle always switches between
            // exactly these two values.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(shuffleMode, message);
        }
        else if (id == R.id.indicator_repeat)
        {
            String message;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                {
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }

                case ONE_TRACK:
                {
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }

                case ALL_TRACKS:
                {
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }

                default: break;
            }
        }
    }

    /**
     * Carries out a context menu choice, using the item id as the track position and the group id
     * as the action. Id -1 and unknown groups go to the superclass. Most cases check the playlist
     * and the item before acting and return true once handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info only records the item and opens the progress dialog. The fetch itself starts
        // in onPrepareDialog for that dialog.
        if (groupId == CONTEXT_MENU_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem detailsItem = playlist.getItem(position);

                if (detailsItem != null)
                {
                    pendingTrack = detailsItem;
                    showDialog(DLG_GET_TRACK_INFO);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case CONTEXT_MENU_RINGTONE:
            {
                if (showRingtoneOption)
                {
                    // Each sound type goes through the write-settings gate first and then the
                    // storage gate in checkPermissionThenSet, with this group id as the request
                    // code.
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(CONTEXT_MENU_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(CONTEXT_MENU_RINGTONE, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_NOTIFICATION:
            {
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(CONTEXT_MENU_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(CONTEXT_MENU_NOTIFICATION, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_ALARM:
            {
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(CONTEXT_MENU_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(CONTEXT_MENU_ALARM, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_SHARE:
            {
                if (showShareOption)
                {
                    Intent intent = null;
                    int resId;

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null)
                        {
                            String message = describeTrack(item2);

                            // The fallback names the app instead of a track when the described
                            // message is empty.
                            if (message.length() == 0)
                            {
                                String appName = ThemeHelper.getAppName(this, defaultColor);

                                message = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }

            // Downloads a cacheable, non-live track and plays it when done. It builds a
            // PendingIntent that asks AudioService to play this position. That intent also carries
            // the playlist id, the manager's action prefix, the title and a second PendingIntent
            // that reloads the saved playlist file. The play PendingIntent is handed to the cache
            // service, or sent to AudioCacheService with the autoplay extras when no cache service
            // is bound.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem queuedItem = playlist.getItem(position);

                    if (queuedItem != null && queuedItem.isCacheable() && !queuedItem.type.isLiveStream())
                    {
                        // Each of the two PendingIntents gets its own number from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = queuedItem.title;
                        Intent playIntent = new Intent(
                            BuildConfig.APPLICATION_ID + ".audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);

                        if (playlist != null)
                        {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        }

                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                            Audio266242_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }

                        Intent nextIntent = Audio266242_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);

                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(this, RequestCodes.next(), nextIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(queuedItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    BuildConfig.APPLICATION_ID + ".AudioCache" + ".action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra(EXTRA_FROM_URI, queuedItem.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);

                                startService(cacheIntent);
                            }

                            String event = analyticsEventName();
                            String label = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download only: queues the file in the bound cache service, or sends a DOWNLOAD
            // intent with autoplay false. Live streams and items that cannot be cached are
            // skipped.
            case CONTEXT_MENU_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem cachingItem = playlist.getItem(position);

                    if (cachingItem != null && cachingItem.isCacheable() && !cachingItem.type.isLiveStream())
                    {
                        Intent cacheIntent;

                        if (cacheService != null)
                        {
                            cacheService.downloadFile(cachingItem.uri);
                        }
                        else
                        {
                            cacheIntent = new Intent(
                                BuildConfig.APPLICATION_ID + ".AudioCache" + ".action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, cachingItem.uri);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs a bound cache service; without one the choice does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem cachingItem = playlist.getItem(position);

                    if (cachingItem != null)
                    {
                        cacheService.cancelDownload(cachingItem.uri);
                    }
                }

                break;
            }

            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY:
            {
                playTrack(position);

                String event = analyticsEventName();
                String label = getActivityTitleForAnalytics();

                break;
            }

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so long-pressing another row cannot pause what is playing.
            case CONTEXT_MENU_PAUSE:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case CONTEXT_MENU_STOP:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // When the row is the service's current track, the service is reset and the item's
            // cached size is set to 0. For any other row only the size is zeroed, which needs a
            // bound cache service. The list is redrawn only if one of these happened.
            case CONTEXT_MENU_CLEAR_QUEUE:
            {
                if (audioService != null && playlist != null)
                {
                    boolean shouldRefresh = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        audioService.reset();

                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }

                        shouldRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        shouldRefresh = true;
                    }

                    if (shouldRefresh)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached copy through the bound cache service, or with a DELETE intent to
            // AudioCacheService when none is bound.
            case CONTEXT_MENU_DELETE_CACHED:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null)
                    {
                        Intent deleteIntent;

                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                        else
                        {
                            deleteIntent = new Intent(
                                BuildConfig.APPLICATION_ID + ".AudioCache" + ".action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the list and restores the dialog, status and refresh state from the bundle. It reads
     * the auto-play request only on a fresh start. Then it picks how the playlist appears: a load
     * request when the arrays are expandable, a playlist built directly from the arrays otherwise,
     * or nothing new while the manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266242_activity_title);

        boolean trackInfoPending;

        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (defaultColor == -1)
        {
            defaultColor = ThemeHelper.getThemeColor(this);
        }

        if (savedInstanceState != null)
        {
            // The info dialog is treated as pending if it was showing or if a fetch was in
            // progress, since the saved pendingTrack is enough.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                trackInfoPending = true;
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
            {
                setStatusText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();

        // The AutoPlayTrack extra is only read when there is no saved state, so recreating the
        // activity does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is already busy, no second request is sent; its reply will reach the
        // receivers registered in onStart.
        if (!Audio266242_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio266242_track_types,
                R.array.Audio266242_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A 24-hour limit, 24 × 60 × 60 × 1000 = 86,400,000 ms, when no info dialog is
                // involved, and 0 otherwise.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending
                    ? 24L * 60L * 60L * 1000L
                    : 0L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Non-expandable arrays are turned into tracks here, on this thread, and shown at
                // once; no manager request or refresh item is needed.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.key = "Audio266242/playlist_42";
                expander = expander.addTracks(this, R.array.Audio266242_track_files, R.array.Audio266242_track_titles, R.array.Audio266242_track_descriptions, R.array.Audio266242_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else
        {
            // After recreation the saved flags are kept. On a fresh start they are worked out
            // again from the arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266242_track_types,
                    R.array.Audio266242_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio266242_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The creation-time rotation lets onPause tell a rotation apart from the user leaving.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            initialRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates trackInfoView and keeps it for
     * onPrepareDialog, and its OK and cancel handlers clear showingTrackInfo so it is not restored
     * later. The progress dialog's cancel handler cancels a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case DLG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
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
                    })
                    .create();

                break;
            }

            case DLG_GET_TRACK_INFO:
            {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If cancel arrives when no task exists, nothing is cleared and the dialog
                        // is not removed here.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Builds the options menu. The share item stays only when showShareAction is set, and the
     * refresh item only when needRefreshAction is set. A refresh progress requested before the
     * menu existed is shown now through showRefreshAction. The result comes from the parent
     * class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops playback when the activity is finally destroyed, but not when it is kept for a
     * configuration change. It also cancels a running info fetch and drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (audioService != null && !retainingConfig && audioService.isPlaying())
        {
            Intent stopIntent = new Intent(
                audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(stopIntent);
        }

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        int id = item.getItemId();

        switch (id)
        {
            // This entry always shows the no-current-track message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshTrackList can scroll
                // back to it when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                String event = analyticsEventName();
                String label = getActivityTitleForAnalytics();
                processed = true;

                break;
            }

            // Menu mode changes need a playlist and pass a null message, so they change the mode
            // without a toast.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;
            }

            // Shares what is playing. The service's title is used unless it is empty or the
            // no_track placeholder, with the URI added for web links. Without a service track it
            // describes the playlist's current item, and with no text at all it names the app.
            case R.id.share:
            {
                AudioItem shareItem = null;
                String message = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    shareItem = audioService.getCurrentItem();

                    if (shareItem != null && shareItem.isWebLink())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += shareItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrent());
                }

                if (message.length() == 0)
                {
                    String appName = ThemeHelper.getAppName(this, defaultColor);

                    message = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                processed = true;

                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                if (playlist != null)
                {
                    setShuffleMode(shuffleMode, null);
                    processed = true;
                }

                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                if (playlist != null)
                {
                    setShuffleMode(shuffleMode, null);
                    processed = true;
                }

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;

                break;
            }

            default: break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the activity pauses without a rotation change. For example, created in
     * rotation 0 and paused in rotation 0 means the user left, so playback stops; paused in
     * rotation 1 means a rotation, so it keeps playing. It then saves the scroll row and resets
     * retainingConfig, which onRetainCustomNonConfigurationInstance can set again before
     * onDestroy.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (audioService != null && audioService.isPlaying())
        {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (defaultDisplay != null)
            {
                int currentRotation = defaultDisplay.getRotation();

                // Stop playback unless the pause comes from a rotation.
                if (initialRotation == currentRotation)
                {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, hiding the heading, divider and text of
     * each row whose value is null or empty. For the progress dialog it starts the right fetch for
     * the pending track: stream metadata, embedded tags of an asset, or tags of a remote file.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DLG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        String title = trackInfoTitle;

                        // A missing title is replaced by the track_has_no_title text, so the title
                        // row is never blank.
                        if (title == null || title.length() <= 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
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

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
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
                                // The scroll is posted so it runs after the dialog is laid out; a
                                // saved offset applied earlier would have no content height to
                                // scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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

                break;
            }

            case DLG_GET_TRACK_INFO:
            {
                final AudioItem item = pendingTrack;

                if (item != null)
                {
                    // Live streams are queried for metadata only when their URL is not the stored
                    // error string. Otherwise TrackInfo2.empty() is passed at once, which
                    // showTrackInfo treats as no listener data.
                    if (item.type.isLiveStream())
                    {
                        if (isNewError(item.uri))
                        {
                            // A stream whose URL already failed is not queried again.

                            pendingTrack = item;

                            StreamInfoTask.MetadataCallback metadataCallback = new StreamInfoTask.MetadataCallback()
                            {
                                @Override
                                public void onMetadata(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String message, int errorCode)
                                {
                                    switch (errorCode)
                                    {
                                        // Only error codes -3 and -1 record the message; other
                                        // codes leave lastErrorHtml unchanged.
                                        case -3:
                                        case -1:
                                        {
                                            lastErrorHtml = message;
                                            break;
                                        }

                                        default: break;
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(metadataCallback);
                            pendingTask = task;
                            String url = item.uri;
                            task.execute(url);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else if (item.isAsset())
                    {
                        // Asset tracks are opened from the app's assets. The playlist folder is
                        // prefixed when set, so folder audio and uri a.mp3 open "audio/a.mp3".
                        pendingTrack = item;

                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // Fills the info fields from the tags and swaps the progress
                                // dialog for the info dialog. A null result shows the title and
                                // description with empty tag rows.
                                removeDialog(DLG_GET_TRACK_INFO);
                                pendingTrack = null;

                                trackInfoTitle = item.title;

                                if (trackInfo != null)
                                {
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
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
                                pendingTask = null;

                                showDialog(DLG_TRACK_INFO);
                            }
                        };

                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        pendingTask = task;

                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's title and description. The change is posted to the handler,
                            // so it runs after onPrepareDialog returns.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;

                            final Handler handler = this.handler;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DLG_GET_TRACK_INFO);
                                        pendingTrack = null;
                                        pendingTask = null;

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Anything else is treated as a remote file and its tags are fetched from
                        // the URI by RemoteInfoTask.
                        pendingTrack = item;

                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                removeDialog(DLG_GET_TRACK_INFO);
                                pendingTrack = null;

                                trackInfoTitle = item.title;

                                if (trackInfo != null)
                                {
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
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
                                pendingTask = null;

                                showDialog(DLG_TRACK_INFO);
                            }
                        };

                        RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
                        pendingTask = task;
                        String url = item.uri;
                        task.execute(url);
                    }
                }
                else
                {
                    // With no pending track the progress dialog is removed through the handler and
                    // a failure toast is shown.
                    final Handler handler = this.handler;

                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DLG_GET_TRACK_INFO);
                                Toast.makeText(Audio266242.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }

            default: break;
        }
    }

    /**
     * Checks the repeat submenu item matching the current mode. It defaults to off for OFF or any
     * mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu submenu = repeatModeItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        resId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        resId = R.id.repeat_mode_all;
                        break;
                    }

                    default: break;
                }

                MenuItem modeItem = submenu.findItem(resId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission prompt raised by checkPermissionThenSet. The request code is
     * the menu group id, and a grant sets the stored track as that sound type. The pending request
     * is cleared afterwards whatever the outcome. The pending fields are not in the bundle, so
     * after recreation the stored index would be -1.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case CONTEXT_MENU_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_MENU_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, it continues from the manager's stored status. EXPANDED
     * expands again, SAVED reloads the file with the 24-hour limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus playlistStatus =
                Audio266242_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24L * 60L * 60L * 1000L;

                loadPlaylist(maxAgeMillis);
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
     * Marks a configuration change in progress, so onDestroy does not stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh state under the same keys onCreate reads back. The info
     * scroll offset is read from the live view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrack != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }

        bundle.putString("LastBad7Html", lastErrorHtml);

        final boolean showingTrackInfo = this.showingTrackInfo;
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference and binds to SoundboardService, unless a bind is done or
     * already requested. The receiver for the playback service, the ringtone service and the
     * playlist manager broadcasts are each registered only if not already held, so repeated starts
     * without a stop do not register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            Intent playIntent = new Intent(
                BuildConfig.APPLICATION_ID + ".soundboard.action.START",
                null, this, SoundboardService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);

            // Binding with BIND_AUTO_CREATE creates the service if needed. playerConnection casts
            // the returned binder to ServiceBinder, so the bound service must return that type.
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);

            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache sync task is cancelled, the service unbound with the bind flags reset,
     * all three receivers unregistered and cleared, the cached views dropped and the refresh
     * progress hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio266242_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /**
     * A header color of -1 is ignored, keeping the previous swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int memberPosition)
    {
        if (headerColor != -1)
        {
            toolbarSwatch = headerColor;
        }
    }

    /**
     * Stops playback when the user leaves, for example with the home button, unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !retainingConfig && audioService.isPlaying())
        {
            Intent stopIntent = new Intent(
                audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playback service on bind. If the service holds no playlist or an empty one, it
     * is given this one. If it holds a matching one, the activity adopts the service's instance,
     * so both work on the same object. Then a pending auto-play or refresh starts at once; unlike
     * refreshTrackList, no check of stopped or paused state is made here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();

                if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                }
                else if (playlist.matches(serviceCurrentPlaylist))
                {
                    // Use the service's copy of the matching playlist.
                    playlist = serviceCurrentPlaylist;

                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceCurrentPlaylist);
                    }
                }

                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays as it was.
            serviceBound = false;
        }

    };

    /**
     * Receives the cache service. It selects the shared cache file and then calls mergeAndDelete
     * with this activity's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266242_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection also drops the playlist loader.
            playlistLoader = null;
        }

    };

    /**
     * Each tick flips the current-time label between visible and invisible. Nothing happens until
     * the label has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible
                    ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and the time label, then runs again a second
     * later while the service is playing. It stops rescheduling on its own once playback stops or
     * pauses. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            AudioService audioService = Audio266242.this.audioService;

            if (audioService != null)
            {
                SeekBar progressBar = Audio266242.this.progressBar;

                if (progressBar == null)
                {
                    return;
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1)
                {
                    progressBar.setProgress(currentPosition);

                    if (currentTimeView == null)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(formatTime(currentPosition));
                    }
                }
                else
                {
                    // The -1 is still passed to the seek bar; ProgressBar clamps setProgress to
                    // its range.
                    progressBar.setProgress(currentPosition);

                    if (currentTimeView == null)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Recognises the ringtone service's success and error broadcasts. The result stays inside this
     * method.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean tracked;

            if (ACTION_RINGTONE_SET.equals(action)) {
                tracked = true;
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
                tracked = true;
            } else {
                tracked = false;
            }
        }
    }

    /**
     * Reacts to playback service broadcasts, but only while the service plays this activity's
     * playlist; every other broadcast is ignored. A state change redraws the list, a position
     * change moves the seek bar and time label, and an error message replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) { return; }

            if (ACTION_STATE_CHANGED.equals(action))
            {
                String state = intent.getStringExtra(EXTRA_STATE);
                int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_POSITION_CHANGED.equals(action))
            {
                if (progressBar != null)
                {
                    final int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    progressBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                    {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(formatTime(seekPosition));
                    }
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
            }
            else if (ACTION_TRACK_CHANGED.equals(action))
            {
            }
            else if (ACTION_ERROR.equals(action))
            {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager replies. Loaded and expanded playlists are taken from the manager,
     * given the saved modes, handed to the service through setBoundPlaylist and shown. A loaded
     * one is also saved back. A failed load falls back to expanding, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                // Hand the loaded playlist to the service if it has none or plays this one.
                boolean needPlay = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Modes come from the preferences, so a reloaded playlist keeps the user's
                // settings rather than those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266242_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setBoundPlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();

                    if (needPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                // A load the manager could not complete falls back to rebuilding from the resource
                // arrays.
                Audio266242.this.expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                boolean needPlay = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266242_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setBoundPlaylist(playlist);
                    refreshTrackList();

                    if (needPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action))
            {
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action))
            {
                final String playlistStatusName = intent.getStringExtra(EXTRA_STATUS);

                if (playlistStatusName != null)
                {
                    // valueOf throws if the status extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default: break;
                    }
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
     * Reconciles the cache service's records with the playlist in the background and reports
     * whether anything changed. Pinned items whose file is gone, or whose caching is turned off,
     * are unpinned. Downloaded items are pinned or reset to NONE depending on their file. Queued
     * items start downloading when auto-download is on. Play-state records are brought in line
     * with the service's current track.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose fields are read. doInBackground dereferences it at once, so it must be
         * set before execute.
         */
        Audio266242 owner;

        @Override
        protected void onCancelled() {}

        @Override
        protected Object doInBackground(Object[] objects)
        {
            Playlist playlist = owner.playlist;
            boolean tracked = false;

            if (playlist != null && owner.cacheService != null)
            {
                AudioCacheService cacheService = owner.cacheService;
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = owner.audioService;

                if (audioService != null)
                {
                    boolean matchesPlaylist = owner.playlist
                        .matches(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current one, so the status updates below can only apply to this
                    // playlist.
                    AudioItem currentItem = (matchesPlaylist
                        ? audioService.getCurrentItem()
                        : AudioItem.empty());

                    // The cancellation flag is checked on every iteration, so cancelling in onStop
                    // ends the pass early.
                    for (int i = 0, n = owner.playlist.size();
                         i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);

                            if (cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                // With caching turned off, a pinned file counts as missing, so
                                // every pinned item gets unpinned.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists;

                                    if (keepDownloaded)
                                    {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File downloadedFile = new File(
                                                cacheService.getFilePath(cacheItem.fileName));
                                            fileExists = downloadedFile.exists();
                                        }
                                        else
                                        {
                                            fileExists = false;
                                        }
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }

                                    if (!fileExists)
                                    {
                                        cacheService.setItemPinned(uri, false);
                                        tracked = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists;

                                    if (keepDownloaded)
                                    {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File downloadedFile = new File(cacheService.getFilePath(cacheItem.fileName));
                                            fileExists = downloadedFile.exists();
                                        }
                                        else
                                        {
                                            fileExists = false;
                                        }
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }

                                    // A downloaded record with its file present is pinned; without
                                    // it the record goes back to NONE. Either way it counts as a
                                    // change.
                                    if (fileExists)
                                    {
                                        cacheService.setItemPinned(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    tracked = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!matchesPlaylist || !matchesCurrent)
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        tracked = true;
                                    }
                                }
                            }

                            // The current track's status is written even when the cache has no
                            // record for it yet.
                            if (matchesPlaylist && matchesCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    tracked = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    tracked = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service only pin and download reconciliation runs;
                    // play states are left alone.
                    for (int i = 0, n = owner.playlist.size();
                         i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.pinned)
                                {
                                    boolean fileExists;

                                    if (keepDownloaded)
                                    {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File downloadedFile = new File(cacheService.getFilePath(cacheItem.fileName));
                                            fileExists = downloadedFile.exists();
                                        }
                                        else
                                        {
                                            fileExists = false;
                                        }
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }

                                    if (!fileExists)
                                    {
                                        cacheService.setItemPinned(uri, false);
                                        tracked = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists;

                                    if (keepDownloaded)
                                    {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            File downloadedFile = new File(
                                                cacheService.getFilePath(cacheItem.fileName));
                                            fileExists = downloadedFile.exists();
                                        }
                                        else
                                        {
                                            fileExists = false;
                                        }
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }

                                    if (fileExists)
                                    {
                                        cacheService.setItemPinned(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    tracked = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.cacheService;
            }

            return tracked;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast holds; the list is redrawn
            // only if something changed and the task was not cancelled.
            boolean tracked = (Boolean) result;
            RecyclerView trackList;

            if (!isCancelled() && tracked && (trackList = owner.trackList) != null)
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
