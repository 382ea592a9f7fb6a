/*
 * Shows a soundboard list of audio tracks, plays them through a bound audio service, and lets the
 * user set a track as ringtone, notification or alarm sound. onCreate either asks the playlist
 * manager service to load or expand the playlist, with results arriving in
 * PlaylistManagerReceiver, or builds the list directly from resource arrays; refreshList then
 * pushes it into the RecyclerView adapter. onStart binds the audio service and registers three
 * local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. Setting
 * a sound runs context menu, write-settings check, storage permission and then startSetRingtone,
 * with pendingRequestCode and pendingPosition carrying the choice across dialogs and results.
 * Track details are fetched by a task that onPrepareDialog starts for DIALOG_PROGRESS, then shown
 * in DIALOG_TRACK_INFO from trackInfo fields that survive recreation through the saved-state
 * Bundle.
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
 * Acts as its own listener three ways: View clicks for the transport and mode buttons, row taps
 * from PlaylistAdapter routed to onItemClick, and long-press menus built in
 * onCreateItemContextMenu and answered in onContextItemSelected.
 */
public class Audio266271 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for permissions
     */
    private static final int REQUEST_RINGTONE_STORAGE = 1;
    /**
     * The three storage codes are passed to ActivityCompat.requestPermissions and switched on in
     * requestStorageAndSet and onRequestPermissionsResult to pick the ringtone type, so each must
     * stay distinct.
     */
    private static final int REQUEST_NOTIFICATION_STORAGE = 2;
    private static final int REQUEST_ALARM_STORAGE = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen, so its answer
     * arrives in onActivityResult rather than onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog by switching on them. They share values with the permission codes, but the two
     * sets go to different APIs.
     */
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean flagEnabled = true;

    // The following fields are saved across orientation changes:
    int themeResId = -1;
    /**
     * The trackInfo strings hold what DIALOG_TRACK_INFO displays. showTrackInfo or a
     * TrackInfoCallback fills them before showDialog, onSaveInstanceState writes them to the
     * Bundle, and onCreate reads them back, so the dialog can be rebuilt after recreation. A null
     * or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks update
     * dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int trackFlags = -536870913;
    private int trackMask = -536870913;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description; captured from the ScrollView in
     * onSaveInstanceState and reapplied in onPrepareDialog. Each new dialog resets it to 0.
     */
    int scrollY;
    /**
     * Non-null while track details are being fetched. It is saved as "GettingTrackInfo", and a
     * restored non-null value makes onCreate request the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch currently running; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from a task callback is visible to the UI thread; isNewBadHtml compares
     * live-stream URLs with it to decide whether StreamInfoTask runs again.
     */
    volatile String lastBadHtml;
    /**
     * True while DIALOG_TRACK_INFO is meant to be visible; the dialog's OK button and cancel
     * listener clear it, and a restored true value also forces a max age of 0 when onCreate loads
     * the playlist.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Switches for the context-menu actions: onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks it again before acting. shareInActionBar
     * decides whether the toolbar share item is kept at all.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    /**
     * Local broadcast manager for registering and unregistering the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the ServiceBinder in audioConnection; null before binding and after onDestroy,
     * which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheService stays null until cacheConnection connects; each cache action in
     * onContextItemSelected falls back to starting AudioCacheService with an Intent when it is
     * null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text put in the track title view, for example an error from the audio service; saved as
     * "StatusText" and shown again in onCreate.
     */
    private String statusText;

    /**
     * audioBound and bindRequested stop duplicate binds: onStart binds only when both are false,
     * playTrack binds only when not yet bound, and onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value holds only until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode and setShuffleMode, so quick repeated taps replace
     * the text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * These views are looked up lazily by their setters; onStop clears titleView and seekBar so
     * they are found again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Each tick shows or hides the current-time view according to blinkVisible and then flips the
     * flag, so successive ticks alternate between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * For configuration changes
     */
    private int initialRotation = -1;
    /**
     * True when the track resources need expanding through the playlist manager. It chooses
     * between loadPlaylist and a direct build in onCreate, is saved in the Bundle, and gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item; null until onCreateOptionsMenu runs or when refresh was removed,
     * in which case the refresh animation is deferred.
     */
    private android.view.MenuItem refreshItem;
    /**
     * For refresh button
     */
    private boolean startProgressWhenReady;
    /**
     * refreshNeeded keeps the refresh item in the options menu. startProgressWhenReady records a
     * refresh animation requested before the menu existed, so onCreateOptionsMenu can start it
     * once refreshItem is found.
     */
    private boolean refreshNeeded;

    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. audioConnection or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set while the activity is being recreated for a configuration change
     */
    private boolean configChanging;
    /**
     * Used with onRequestPermissionsResult(int, String[], int[])
     */
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which sound type and row the user chose while a
     * dialog, the settings screen or the permission prompt is open; -1 means nothing is pending,
     * and every completion or cancel path resets both.
     */
    private int pendingPosition = -1;
    /**
     * The playlist shown in the list. Load and expand broadcasts replace it, and audioConnection
     * swaps in the service's own instance when the two match.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * When true, refreshList or audioConnection plays track 0 and then clears it; onCreate starts
     * it as false.
     */
    private boolean pendingAutoPlay;
    private int toolbarSwatch;

    /**
     * On connect it takes the service from the binder's serviceRef, marks the cache bound, then
     * calls selectFile with "audio_cache.dat" before mergeAndDelete with this activity's own cache
     * file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266271_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the bound flag and playlistLoader on disconnect; the cacheService reference
            // itself is left as it was.
            playlistLoader = null;
        }
    };

    /**
     * Describes the item being played in terms the user understands; includes
     * the artist and album if it is known; uses the URL if there is no title.
     *
     * @param audioItem The selected audio item
     *
     * @return String with info about the item (or none)
     */
    private String describeItem(AudioItem audioItem) {
        // Builds the text for a share message: the title with artist, album and year in
        // parentheses, followed by the URL for remote items, or just the URL when there is no
        // title. A null item, or one with neither title nor URL, gives the listening_to string
        // formatted with an empty value.
        String listenTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // If there are artist and album info, append them in parens
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts that are present go into the parentheses, comma-separated.
                // Example: title "Bell", artist "Ann", no album, year "1999" gives "Bell (Ann,
                // 1999)"; album only gives "Bell (Best)".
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
                    } else // must have just year
                    {
                        title += year;
                    }
                    title += ")";
                }
                // If it's a remote item, append its URL
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                listenTo = title;
            } else {
                // Without a title the URL is used on its own; if that is also empty the
                // placeholder stays empty.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    listenTo = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, listenTo);
    }

    /**
     * Requests storage permission if needed, then sets the sound.
     *
     * @param requestCode The request code
     * @param position The position of the item in the list
     */
    private void requestStorageAndSet(int requestCode, final int position) {
        // Save the parameters so they are available in the dialog
        pendingRequestCode = requestCode;
        // The pending values are stored first, because the rationale dialog's button handler and
        // onRequestPermissionsResult read them later instead of these parameters.
        pendingPosition = position;
        int readPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three outcomes: when permission is already granted the sound is set at once; when the
        // system says a rationale is due, the explanatory dialog asks first; otherwise the
        // permission prompt is shown directly.
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission using the stored pendingRequestCode;
                                // Cancel, or any other button, forgets the pending choice.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266271.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // The answer comes back in onRequestPermissionsResult with this code, which then
                // uses pendingPosition to find the row.
                ActivityCompat.requestPermissions(Audio266271.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code does nothing but
            // still clears the pending values below.
            switch (requestCode) {
                case REQUEST_RINGTONE_STORAGE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_STORAGE:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_STORAGE:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

            }
            // Cleared only on the granted path; the other branches leave the values for the dialog
            // handler or the permission result.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Dispatches a request to load the playlist from local storage and/or
     * an asset file
     *
     * @param maxAgeMillis maximum age of the playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the playlist from the JSON file if it is no
        // older than maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
        // PlaylistManagerReceiver, and the latter triggers expandPlaylist.
        Intent intent = new Intent("com.evretec.ringtones.Audio266271.PlaylistManager.action.LOAD", null, this,
                Audio266271_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266271_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Displays details about the selected audio track
     *
     * @param audioItem Selected audio item
     * @param info      Shoutcast info about the item
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        // The pending fetch is cleared immediately, so onSaveInstanceState no longer records it;
        // the dialog work itself is posted to the handler so it runs on the UI thread even when
        // called from a task callback.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String properties = "";
                    // Compares against the shared empty instance by reference. With real data the
                    // title becomes the item title, a blank line and the song title, for example
                    // "Radio One", "", "Live Show"; an empty song title keeps just the item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        // Display info we have about shoutcast
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? audioItem.title + newLine + newLine + info.getSongTitle()
                                : audioItem.title;
                        // A non-zero status reads as online and zero as offline; the listener
                        // counts and bitrate follow, one per line, in the shoutcast section.
                        String status = getString((info.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        properties = (status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = properties;
                    // Artist, album and year are blanked so those sections are hidden; only title,
                    // shoutcast and description are shown for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, whichever exist, and persists it under
     * "REPEAT_MODE" in the shared preference file that loadRepeatMode reads. commit writes
     * synchronously, so a following read sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save repeat mode for the next run of the program.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A toast appears only for a non-empty message; the options-menu paths pass null and
        // change the mode silently.
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same pattern as setRepeatMode for the shuffle mode, stored under "SHUFFLE_MODE" and read
     * back by loadShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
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
     * Shows a dialog with a permission request
     *
     * @param dialogMsg The message to display
     * @param onClick The listener for dialog button choices
     * @param cancelListener The listener for if user cancels dialog
     */
    private void showPermissionDialog(String dialogMsg,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener cancelListener) {

        // One click listener handles both buttons, which it tells apart by the which argument;
        // dismissing with back or an outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(dialogMsg).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Determines whether or not the given URL differs from the last one that gave bad HTML
     *
     * @param html The URL to check
     *
     * @return True/false
     */
    private boolean isNewBadHtml(String html) {
        // A null URL counts as not new, so no stream fetch starts for it; any other URL is new
        // unless it equals the last recorded value.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Sets the track title in the standard Soundboard screen.
     *
     * @param title The title to display
     */
    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text is still saved in the Bundle
        // when the view is not present.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows a dialog, and if "Yes" is chosen, goes to the Settings screen
     * to grant permission to write settings.
     *
     * @param requestCode The request code
     * @param position The position
     */
    private void requestWriteSettings(int requestCode, final int position) {
        // The pending values are stored before the dialog because the write-settings screen
        // returns through onActivityResult, which resumes with them.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings page for this package; the
                                // result comes back with REQUEST_WRITE_SETTINGS.
                                grantIntent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Brings the audio service's playlist in line with a newly loaded playlist
     *
     * @param newPlaylist The newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, keeping the playing position where possible. If the
        // service's list matches the playlist field, only the playback state is copied. If it
        // matches neither that field nor newPlaylist, the method returns and the service keeps its
        // own list. If the service has no list, newPlaylist is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when newPlaylist holds the same track there.
                    // Otherwise it searches newPlaylist for the current item, first by item and
                    // then by URL. Example: the service plays index 3 but that track sits at index
                    // 5 in the new list, so 5 is chosen.
                    int playingTrack = audioPlaylist.getCurrentIndex();
                    if (playingTrack == -1 ||
                            !AudioItem.isSameTrack(
                                    newPlaylist.getItem(playingTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingTrack = newPlaylist.indexOf(currentItem);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // Copy the playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every place in this class that hands the service a playlist also sets playerType to
            // 1; keep the two together.
            audioService.playerType = 1;
        }
    }

    /**
     * Plays a track, given index in playlist
     *
     * @param index The index of the item to play
     */
    private void playTrack(int index) {
        // The playlist index is set first, whether or not playback can start. Playback needs both
        // an adapter item at that index and a connected service; otherwise nothing more happens.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Auto-advance is turned off, so the service plays only the chosen track rather
                // than moving on through the list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoAdvance(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                // Playback is started through startService with the track index, so the service
                // keeps running on its own terms, not only while bound.
                startService(intent);
                // Dropped so the next setTrackTitle looks the view up again.
                titleView = null;
                if (!audioBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Starts the service that sets the ringtone, notification sound or alarm sound.
     *
     * @param position The position
     * @param type The kind of ringtone - i.e., ringtone, notification, alarm
     */
    private void startSetRingtone(int position, int type) {
        // First, see if we can write to storage.
        boolean external = isExternalStorageMounted();
        // Checks run in a fixed order, each ending with a toast on failure: external storage
        // mounted, a playlist present, a valid row, not a live stream, and, for the ringtone type
        // only, a device with telephony. Only then does SetRingtoneService receive the item, the
        // playlist folder and the type.
        if (external) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio266271.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio266271.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(Audio266271.this,
                            SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    // The service reports back with RINGTONE_SET or ERROR broadcasts, which
                    // SetRingtoneReceiver is registered for in onStart.
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(Audio266271.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio266271.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio266271.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a name of the file type -- used in messages.
     *
     * @param ringtoneType The type of sound
     */
    private String ringtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display strings; any other value throws
        // IllegalArgumentException, so callers pass only those three.
        int resId = -1;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Creates event name
     *
     * @return Based on activity type
     */
    private static String getEventName() {
        // Always returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from resources and save it
     */
    private void expandPlaylist() {
        // Seeds the manager with a playlist built here without tracks, carrying name, source, the
        // current modes and this class name as id. The Intent passes the resource ids of the file,
        // title, description and type arrays for the manager to expand. Because
        // SAVE_AFTER_EXPANDING is true, the manager also saves the file, and the result comes back
        // as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.evretec.ringtones.Audio266271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266271_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio266271/playlist_71";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.playlistId = getClass().getName();
        Audio266271_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266271_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266271_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266271_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266271_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266271_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now, or defers it until the options menu exists.
        startRefreshAnimation();
    }

    /**
     * Refreshes the recycler view and plays selected track (or first track)
     * in updated list if necessary
     */
    private void refreshList() {
        // On first call it creates the adapter around the playlist; afterwards it swaps the
        // playlist into the existing adapter, then scrolls back to the saved position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio266271));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay needs both a playlist and a bound service; if either is missing,
        // audioConnection handles it later. A pending autoPlayTrack wins over pendingAutoPlay and
        // is cleared once tried.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(loadedPlaylist);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSamePlaylist). A paused service holding this same list is not restarted.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(loadedPlaylist);
                if (audioService.isStreaming() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // Without any pending autoplay the method ends here and leaves pendingAutoPlay as
                // it was.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Prefers the stored mode; the playlist, the service and finally OFF are used only when
     * loadRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode currentRepeatMode() {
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

    /**
     * Same lookup order as currentRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * When no mode was stored it returns OFF. Enum valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Load the saved repeat mode.
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatName);
        }
        return null;
    }

    /**
     * When no mode was stored it returns SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleName = prefs.getString("SHUFFLE_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return null;
    }

    /**
     * Sets the current time text.
     *
     * @param text The time
     */
    private void setCurrentTimeText(String text) {
        // Looked up on first use and cached; if the layout has no such view, the text is silently
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // Uses the activity's own preference file, separate from the file that holds the play
        // modes; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the position of the first completely visible list item.
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example an empty list, and that is stored as 0 so restoreListPosition gets a valid
        // index.
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return True if the audio service is using this playlist
     */
    private boolean isPlaylistPlaying() {
        // True only when the service's playlist matches this one. Prev, next and
        // AudioServiceReceiver use it to avoid driving, or reacting to, a service that is playing
        // another list.
        return this.audioService != null
                && playlist != null
                && playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Determines whether or not we can write system settings
     */
    private boolean canWriteSettings() {
        // Write-settings permission exists only from Android M onward, so earlier versions always
        // report true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this)
                : true;
    }

    /**
     * @return True if the device has telephony (or it can't be determined)
     */
    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks devices without a phone radio; a missing TelephonyManager is
        // treated as having telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * @return True if the external storage is ready for r/w
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh item exists its action view is expanded at once; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean doLater = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            doLater = true;
        }
        startProgressWhenReady = doLater;
    }

    /**
     * Clears the deferred flag as well, so a menu created later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The Intent carries only the file name, so the playlist is handed over through
     * setLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266271.PlaylistManager.action.SAVE", null, this,
                Audio266271_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266271_playlist.json");
        Audio266271_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Retrieve and save reference to the service object
         * @param className The name of the component
         * @param binder The binder for the activity
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the service either receives this playlist, if its own is null or empty,
            // or, if its list matches, becomes the source: its instance replaces the local one and
            // the adapter, so current index and state come from the service. A non-matching list
            // in the service is left untouched.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    // If it's just starting up, give it the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                } else {
                    boolean matches = playlist.matches(loadedPlaylist);
                    if (matches) {
                        // Use playlist from AudioService instead of locally loaded
                        playlist = loadedPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                // A pending autoPlayTrack is played first and both autoplay markers are cleared;
                // otherwise pendingAutoPlay plays track 0.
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; otherwise the tapped row is played.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the row index, which onContextItemSelected reads back. The ringtone
        // entry is offered only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    /**
     * Updates the seek bar and current time while playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Shows the service position on the seek bar and as text, using "0:00" when the position
        // is -1, and reschedules itself every 1000 ms only while the service reports playing.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266271_activity_title);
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
        // Reads the parent class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled. Permission is decided by querying
        // canWriteSettings again, not from resultCode; if granted and a choice is pending, the
        // flow continues to the storage step, otherwise the choice is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestStorageAndSet(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;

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
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands over the playlist every time, then starts the service at the
                        // playlist's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int playingIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playingIndex);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service is playing this list, prev and next go to the service;
                // otherwise only the playlist's current index moves and the rows are redrawn, with
                // nothing played.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getRewindAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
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
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and shows
                // the matching toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    String msg;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        msg = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, msg);
                    break;

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    switch (repeatMode) {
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
                    break;

            }
        }
    }

    /**
     * Responds to the context menu
     *
     * @param item The selected item
     *
     * @return True/false
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the row index set when the menu was built, and the group id selects
        // the action; an id of -1 goes straight to the superclass.
        boolean result = false;
        final int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Each sound type first needs write-settings access; when that is granted,
                // requestStorageAndSet takes over, otherwise requestWriteSettings shows its dialog
                // and resumes later.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        boolean setting = canWriteSettings();
                        if (setting) {
                            requestStorageAndSet(REQUEST_RINGTONE_STORAGE, index);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_STORAGE, index);
                        }
                    }
                    break;

                case 2: // Notification Sound
                    if (notificationEnabled) {
                        boolean setting = canWriteSettings();
                        if (setting) {
                            requestStorageAndSet(REQUEST_NOTIFICATION_STORAGE, index);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_STORAGE, index);
                        }
                    }
                    break;

                case 3: // Alarm Sound
                    if (alarmEnabled) {
                        boolean setting = canWriteSettings();
                        if (setting) {
                            requestStorageAndSet(REQUEST_ALARM_STORAGE, index);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_STORAGE, index);
                        }
                    }
                    break;

                // Shares a plain-text line describing the item through ACTION_SEND; the app name
                // is the fallback text when the description is empty.
                case 4: // Share
                    if (shareEnabled) {
                        intent = null;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listenTo = describeItem(audioItem);
                                if (listenTo.length() == 0) {
                                    // Just tell where the track came from
                                    String name = ThemeHelper.getAppName(this, this.themeResId);
                                    listenTo = getString(R.string.listening_to, name);
                                }

                                // Send intent to share what we are listening to
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listenTo);
                            } else {
                                Toast.makeText(Audio266271.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio266271.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live item and plays it when the download finishes.
                // The play Intent carries the row, player type, playlist id, manager prefix, title
                // and a second PendingIntent that reloads the playlist; each PendingIntent gets
                // its own request code from RequestCodes.next so the two stay distinct.
                case 11: // Download file and play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                int autoPlayIndex = RequestCodes.next();
                                PendingIntent autoPlayIntent = null;
                                Playlist thisPlaylist = playlist;
                                String url = audioItem.url;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                                if (thisPlaylist != null) {
                                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
                                            thisPlaylist.playlistId);
                                }
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio266271_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio266271_PlaylistManager.createLoadIntent(this,
                                        "Audio266271_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                        this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);

                                autoPlayIntent = PendingIntent.getService(
                                        this, autoPlayIndex, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // A connected cache service is called directly; otherwise
                                    // AudioCacheService is started with a DOWNLOAD Intent carrying
                                    // the URL and the auto-play PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(url, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", url);
                                        downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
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
                    }
                    break;

                // Same download as above without auto-play; live or non-cacheable items are
                // skipped silently.
                case 12: // Download file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                // If cache service, use it to download file
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.url);
                                } else {
                                    // There's no cache service, so send an Intent to start it.
                                    Intent downloadIntent = new Intent(
                                            "com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a connected cache service; there is no Intent fallback here.
                case 13: // Cancel download
                    // Only done when there is a cache service.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both entries play the row immediately through playTrack.
                case 14: // Play next
                case 15: // Play now
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is playing this list and the row is
                // playable; auto-advance is turned off first.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // If the service plays this list and the row is playable, its playback is reset as
                // well. In both cases a connected cache service records size 0 for the row's URI
                // and the rows are redrawn.
                case 18: // Clear from cache
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            audioService.resetPlayback();

                            // Be sure cache service knows we've cleared the file...
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            // Be sure cache service knows we've cleared the file...
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break; // case 18: clear from cache

                // Deletes the cached file through the service, or through a DELETE Intent when the
                // service is not connected.
                case 19: // Remove file from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                // There's no cache service, so send an Intent to start it.
                                Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break; // case 19: Remove file from cache

                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for trackInfoItem.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        // result is true whenever a case above broke out of the switch, so only an id of -1
        // reaches the superclass here.
        return result ? true : super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266271_activity_title);
        // The list view and its layout manager are set up before any playlist arrives, since
        // refreshList returns early without a RecyclerView.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme color is computed only once per instance.
        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeColor(this);
        }

        boolean loadShoutcastInfo = false;
        // Restores the track-info dialog state, status text and menu flags after recreation; a
        // saved trackInfoItem means a fetch was still in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Track info that was still being fetched
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            loadShoutcastInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // e.g., status/error message
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The autoplay extra is read only on a fresh start, so recreation does not replay the
        // track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already busy, no second load is started. On a fresh start
        // expandability is still computed for the menu, and the spinner is shown when the manager
        // is expanding.
        boolean expanding = Audio266271_PlaylistManager.isLoading(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266271_track_types,
                    R.array.Audio266271_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to a day old is
                // reused; the age drops to 0 while track info is showing or being fetched.
                long maxAgeMillis = 24L * 60L * 60L * 1000L; // 24h
                if (showingTrackInfo || loadShoutcastInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio266271/playlist_71";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio266271_track_files, R.array.Audio266271_track_titles,
                        R.array.Audio266271_track_descriptions, R.array.Audio266271_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266271_track_types,
                        R.array.Audio266271_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio266271_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        int audioVolumeControl = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(audioVolumeControl);

        AdManager.loadContentAd(Audio266271.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The starting rotation lets onPause tell a rotation from actually leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The track-info view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position; OK and cancel both clear
        // showingTrackInfo.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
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

            case DIALOG_PROGRESS:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog, so the
                // next showDialog builds a fresh one; with no task running the cancel does nothing
                // extra.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The share item is kept, pinned to the action bar with an icon, only when
        // shareInActionBar; otherwise it is removed.
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        boolean result = false;
        if (shareInActionBar) {
            android.view.MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only when refresh is wanted, and a spinner requested earlier
        // starts now; otherwise the item is removed and the reference cleared.
        if (refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, result);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio266271.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stop playback unless the activity is only being recreated
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this,
                    audioService.getClass());
            startService(intent);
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
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The mode items act only when a playlist exists; otherwise result becomes false and the
        // superclass gets the item.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // Send intent to share what we are listening to
                String listenTo = "";
                // Prefers the service's track title, ignoring the no_track placeholder, and
                // appends the URL for a remote item; with no service track it describes the
                // playlist's current item, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    // Try to get current track from the AudioService first
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listenTo = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (listenTo.length() > 0) {
                                listenTo += " ";
                            }
                            listenTo += item2.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Try to get current track from the Playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    listenTo = describeItem(audioItem);
                }
                if (listenTo.length() == 0) {
                    // Just tell where the track came from
                    String name = ThemeHelper.getAppName(this, this.themeResId);
                    listenTo = getString(R.string.listening_to, name);
                }
                Intent audioIntent = new Intent(Intent.ACTION_SEND);
                audioIntent.setType("text/plain");
                audioIntent.putExtra(Intent.EXTRA_TEXT, listenTo);
                startActivity(audioIntent);
                break;

            // The list position is saved first so refreshList can scroll back after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                result = false;
        }
        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Playback stops here unless the screen rotation has changed since onCreate. Example:
        // starting at rotation 0 and turning to 1 keeps playing; leaving the screen while still at
        // 0 stops it.
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            // Stop audio only if the screen was not rotated
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int secondRotation = display.getRotation();
                if (initialRotation == secondRotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListPosition();
        // Reset here so a flag set by an earlier configuration change does not stop onDestroy or
        // onUserLeaveHint from stopping playback later.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Rebuilds the track-info dialog each time it is shown; every section's heading, divider
        // and text become visible when the value is non-empty and GONE otherwise.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist info
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show label and textView
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide label and textView
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album info
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show label and textView
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide label and textView
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year info
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show label and textView
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide label and textView
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show label and textView
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide label and textView
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show label and textView
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll description to where it was prior to config change
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide label and textView
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Three fetch paths: live streams use StreamInfoTask, assets use AssetInfoTask on the
            // opened file descriptor, and other items use RemoteInfoTask; each result ends in
            // showing DIALOG_TRACK_INFO.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream URL equal to the recorded lastBadHtml skips the network and shows
                    // the dialog with empty info.
                    if (isNewBadHtml(item.url)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String message, int error) {
                                // Don't retry this URL after these errors
                                if (error == -3 || error == -1) {
                                    lastBadHtml = message;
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

                    // Create a callback which when triggered will show dialog box
                    // with useful information.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        // Runs when the metadata task finishes: the spinner goes away and the
                        // title, artist, album, year and description fill the dialog; null track
                        // info shows only title and description.
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(DIALOG_PROGRESS);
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
                            scrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {

                        // Get metadata from asset file
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String folder = (playlist != null) ? playlist.folder : null;
                            String url = item.url;
                            // The playlist folder, when set, prefixes the asset path. Example:
                            // folder "sounds" and url "bell.mp3" open "sounds/bell.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the dialog is still shown, posted to
                            // the UI thread, with just the title and description.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Get metadata from remote file
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to describe, the spinner is removed and a toast reports that track
                // info is unavailable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio266271.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Checks the repeat submenu entry that matches the current mode; OFF is the default for
        // any other value.
        android.view.SubMenu subMenu;
        android.view.MenuItem menuItem;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first grant result is examined; an empty result array counts as denied. The
        // pending choice is cleared on every path, including codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are reloaded: EXPANDED status expands again, SAVED loads with
        // a 24-hour max age, and other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio266271_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24L * 60L * 60L * 1000L; // 24h
                loadPlaylist(maxAgeMillis);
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
        // Runs only when the activity is being recreated for a configuration change, before
        // onDestroy, so the flag keeps onDestroy and onUserLeaveHint from stopping playback.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // trackInfoItem is saved only while a fetch is pending, and the description's scroll
        // offset is read from the live view only while the dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Remember how far the description was scrolled
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // e.g., status/error message
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds with the soundboard START action unless already bound or binding; audioConnection
        // then supplies the service. Each receiver is registered only when its field is null,
        // matching the unregister-and-null steps in onStop.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(
                    "com.evretec.ringtones.Audio266271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists and only when the manager is not already
        // saving.
        boolean status = Audio266271_PlaylistManager.isSaving(this);
        if (playlistExpandable && !status) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both binding flags so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        // Cached views are dropped and the spinner stopped, which also clears any deferred start.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int statusSwatch, int toolbarSwatch) {
        // A value of -1 means no swatch and leaves the stored value unchanged.
        if (statusSwatch != -1) {
            this.toolbarSwatch = statusSwatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop audio if the app was left normally
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this,
                    audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache entries for every playlist item: pinned files whose
     * file is missing, or with caching off, are unpinned; downloaded files are pinned when present
     * and reset to NONE otherwise; queued files download when auto-download is on. It returns
     * whether anything changed, and activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio266271 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean pinTracks = CacheSettings.isCacheEnabled();
                final boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean matches = this.activity.playlist.matches(
                            this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the empty item, and
                    // every current-track step below is also guarded by matches.
                    AudioItem currentItem = (matches)
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int searchCount = this.activity.playlist.size();
                    for (int i = 0; i < searchCount; i++) {
                        // Checked on each item so cancel(true) in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentTrack = audioItem.matches(currentItem);

                            // Sync files with cache
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {

                                    // If the file is pinned, check that it is still valid.
                                    boolean validPath = false;
                                    if (pinTracks) {
                                        validPath = hasFilePath(activity.cacheService, cacheItem.fileName);
                                    }
                                    if (!validPath) {

                                        // Unpin file
                                        this.activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validPath = false;
                                    if (pinTracks) {
                                        validPath = hasFilePath(activity.cacheService, cacheItem.fileName);
                                    }
                                    if (validPath) {
                                        // Path is valid, so pin it.
                                        this.activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueuedFiles && state == CacheItem.CacheState.QUEUED) {

                                    // Start download of queued file
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        this.activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // current is turned into STOPPED.
                                    boolean displayProgress =
                                            (state == CacheItem.CacheState.PLAYING ||
                                                    state == CacheItem.CacheState.STREAMING);
                                    if (displayProgress) {
                                        // Stop progress display since item is no longer current
                                        if (!matches || !isCurrentTrack) {
                                            this.activity.cacheService.setItemStatus(url,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Make the cache state of the current item match the player state
                            if (matches && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    this.activity.cacheService.setItemStatus(url, state);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the pinning and downloaded checks run; no player
                    // states are set.
                    int searchCount = this.activity.playlist.size();
                    for (int i = 0; i < searchCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            // Sync files with cache
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {

                                    // If the file is pinned, check that it is still valid.
                                    boolean validPath = false;
                                    if (pinTracks) {
                                        validPath = hasFilePath(activity.cacheService, cacheItem.fileName);
                                    }
                                    if (!validPath) {

                                        // Unpin file
                                        this.activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validPath = false;
                                    if (pinTracks) {
                                        validPath = hasFilePath(activity.cacheService, cacheItem.fileName);
                                    }
                                    if (validPath) {
                                        // Path is valid, so pin it.
                                        this.activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        /**
         * Determines whether or not a cached file exists at the path used by the cache service.
         *
         * @param cacheService The audio cache service
         * @param filename The cached file name
         *
         * @return True/false
         */
        private boolean hasFilePath(AudioCacheService cacheService, String filename) {
            // False for a null service or a null or empty name; otherwise it checks that a file
            // exists at the path the cache service reports.
            return (cacheService != null
                    && filename != null && filename.length() > 0
                    && new File(cacheService.getFilePath(filename)).exists());
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled and the background pass
            // reported a change.
            if (!isCancelled()) {
                if ((Boolean) result) {
                    if (this.activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the RINGTONE_SET and ERROR broadcasts registered in onStart and compares
            // the action with each.
            String action = intent.getAction();
            boolean successful = "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!successful) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this list. STATE_CHANGED
            // redraws the rows, POSITION_CHANGED moves the seek bar and time text when a seek bar
            // is present, and ERROR shows the message as the track title; the other registered
            // actions change nothing here.
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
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
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String statusMsg = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (statusMsg != null) {
                    setTrackTitle(statusMsg);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a loaded playlist, audioMatches is computed before the playlist field is
            // replaced, so it compares the service with the old list; a service without a list
            // counts as matching.
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean audioMatches = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    audioMatches = (audioPlaylist == null) ? true :
                            audioPlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio266271_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes, is synced into the service, shown,
                    // and saved so the file holds these modes; a matching service is then given
                    // the list again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Save the playlist with defaults from Activity
                    savePlaylist();
                    if (audioMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist was found, so expand it from the resources
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266271.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a loaded playlist, without saving, since expandPlaylist
                // already asked the manager to save after expanding; the spinner stops afterwards.
                boolean audioMatches = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    audioMatches = (audioPlaylist == null) ? true :
                            audioPlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio266271_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (audioMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266271.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING stops the spinner.
                String statusStr = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop progress spinner
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
