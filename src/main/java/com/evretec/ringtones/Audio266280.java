/*
 * Lists a soundboard playlist in a RecyclerView and controls playback through a bound player
 * service, with a bound cache service for downloads and a playlist manager service reached by
 * intents. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by the manager, whose local broadcasts replace the playlist field and push it to the
 * service and the list. Context-menu group ids select actions, and ringtone requests resume
 * through permission and settings callbacks via pendingRequestCode and pendingPosition. Track
 * details are fetched by tasks started in onPrepareDialog. Binding and receivers are set up in
 * onStart and torn down in onStop.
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
 * Specialized activity class for playlists containing songs and other audio tracks,
 * both resources and remote files.
 */
public class Audio266280
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean loggingEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Inflated once when dialog 2 is first created; onPrepareDialog fills it on each showing and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description scroll view in the track info dialog, saved across
     * recreation and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. They are written by showTrackInfo for
     * streams, by the TrackInfoCallback or its IOException fallback for files, or restored from
     * the saved bundle; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel clears it;
     * onPrepareDialog leaves the view alone while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched while dialog 3 spins; it is saved as a parcelable so
     * that after recreation onCreate knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Written by the stream task's error callback and read by isNewErrorHtml; volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastErrorHtml;

    /**
     * Created in onCreate; the methods that reach the adapter through it assume onCreate has run.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the first fully visible row across visits.
     */
    protected LinearLayoutManager layoutManager;

    private PlaylistLoader playlistLoader;

    /**
     * Decides the onCreate path: when true the playlist comes from the manager service, onRestart
     * may reload it and onStop saves it; when false it is built directly from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Set only in onServiceConnected and cleared in onDestroy, so after an unexpected disconnect
     * it can still be non-null while serviceBound is false.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Set before bindService so a second onStart or playTrack does not bind again while the
     * connection callback is still pending; onStop clears it with serviceBound.
     */
    private boolean serviceStartRequested = false;

    /**
     * Each receiver is registered in onStart only when its field is null and is unregistered and
     * nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Replaced wholesale by the service's matching instance in onServiceConnected and by manager
     * broadcasts, so nothing should keep a stale reference to it.
     */
    private Playlist playlist;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share fallback uses
     * it to look up the app name.
     */
    int themeId = -1;

    private TextView currentTimeView;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView titleView;
    private int lastSeekPosition = -536870913;
    private int lastNowPlayingIndex = -536870913;

    /**
     * These four flags gate which entries onCreateItemContextMenu adds and are rechecked in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareActionEnabled = false;

    /**
     * Set when a configuration-change instance is retained and cleared in onPause; while it is
     * true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    /**
     * Last text put in the title view, kept so it can be saved and shown again after recreation.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and forgets refreshMenuItem.
     */
    private boolean refreshNeeded;

    /**
     * Ringtone type 1, 2 or 3 and the playlist position waiting on a permission or settings
     * screen; -1 in both means nothing is pending, and every exit path of the flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Asks for track 0 to start once both playlist and service exist; onCreate resets it, and
     * onServiceConnected or refreshPlaylistView consumes it.
     */
    private boolean pendingAutoStart;
    /**
     * One toast reused by the mode setters so a new message replaces the old one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Records that progress was requested before the menu existed, so onCreateOptionsMenu can
     * start the refresh animation late.
     */
    private boolean progressWhenReady;

    private int toolbarColor;

    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on that thread; dialog changes from task
     * callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation when the activity was created; onPause compares against it to tell a
     * rotation from a real leave.
     */
    private int displayRotation = -1;

    /**
     * Track to start automatically, read from the launch intent's AutoPlayTrack extra; -1 means
     * none. It is cleared once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Cancelled and dropped in onStop so its result never reaches a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String LAST_BAD_7_HTML = "LastBad7Html";
    static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceRef) {
            // The binder carries a reference to the service object, so the cast works only when
            // the service runs in this process and is an AudioService.
            playerService = (AudioService) ((ServiceBinder) serviceRef).serviceRef.get();
            serviceBound = true;

            // Nothing is handed to the service until the playlist exists; when the playlist
            // arrives later, the manager receiver does the handover instead.
            if (playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                // An idle service with no tracks simply takes this playlist, with auto-play off so
                // it does not start on its own.
                if (serviceList == null || serviceList.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    playerService.setAutoPlay(false);
                }
                else if (playlist.matches(serviceList)) {
                    // Adopting the service's instance keeps the current index and playback state
                    // shown in the list equal to what is actually playing. A service busy with a
                    // different playlist is left untouched.
                    playlist = serviceList;
                    playerService.playerType = 1;
                    playerService.setAutoPlay(false);
                    // Since the playlists match, refresh the view to match the service's playlist.
                    PlaylistAdapter rv = (PlaylistAdapter) recyclerView.getAdapter();
                    if (rv != null) {
                        rv.setPlaylist(serviceList);
                    }
                }
                // An explicit track wins over a plain auto-start; both flags are cleared so
                // refreshPlaylistView does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoStart = false;
                }
                else if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // playerService keeps its old value here; only the bound flag changes.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceRef) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceRef).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266280_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Loader state is tied to the cache connection and is dropped with it.
            playlistLoader = null;
        }
    };

    /**
     * Toggles the time label between visible and invisible on each tick. With titleBlinkVisible
     * starting false, the first tick hides the label and sets the flag to true, so the next tick
     * shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flip visibility for next iteration
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label, then reschedules itself one
     * second later only while the service reports playing. It stops on its own once playback
     * pauses or stops, or when the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService == null) return;
            if (seekBar == null) {
                return;
            }

            int seekPos = playerService.getPosition();
            // A position of -1 means none; the bar still receives -1 and the label is reset to
            // 0:00.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(formatTimeText(seekPos));
            }
            else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }
            // Continue running this every second
            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing. A title gets any non-empty artist, album and
     * year appended in parentheses, joined by commas, and web links also get their uri after a
     * space. For example, title Chime, artist A, album B and no year give "Chime (A, B)".
     */
    private String buildTrackLabel(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean showArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean showAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean showYear = year != null && year.length() > 0;
                // Each of the three parts is optional; the first one present follows the opening
                // parenthesis without a leading comma.
                if (showArtist || showAlbum || showYear) {
                    String label = title + " (";
                    if (showArtist) {
                        label += artist;
                        if (showAlbum) {
                            label += ", " + album;
                        }
                        if (showYear) {
                            label += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        label += album;
                        if (showYear) {
                            label += ", " + year;
                        }
                    }
                    else if (showYear) {
                        label += year;
                    }
                    title = label + ")";
                }
                if (item.isWebLink()) {
                    trackText = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    trackText = title;
                }
            }
            else {
                // With no title the raw uri is used; with no uri either the track text stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // Every path returns the listening_to format, so even a null item yields that string with
        // an empty track text.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Records the request first so any asynchronous branch can resume it. Without storage
     * permission it either explains and then requests or requests at once, and returns;
     * onRequestPermissionsResult finishes the job. With permission already granted it sets the
     * sound now and clears the pending state.
     */
    private void handleRingtonePermission(int type, int index) {
        pendingRequestCode = type;
        pendingPosition = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The request code passed on equals the ringtone type, which
            // onRequestPermissionsResult switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before asking again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266280.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // The negative button shares this listener, so any button
                                        // other than OK abandons the request.
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type);
            // The pending fields stay set here so onRequestPermissionsResult can use the stored
            // position.
            return;
        }
        // Types 1 to 3 mirror the context-menu group ids and map to the ringtone, notification and
        // alarm constants; any other value sets nothing but still clears the pending fields.
        switch (type) {
            case 1:
                setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent loadIntent = new Intent("com.evretec.ringtones.Audio266280.PlaylistManager.action.LOAD", null, this,
                Audio266280_PlaylistManager.class);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266280_playlist.json");
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called from the stream metadata callback. It clears the task and pending track at once, then
     * posts the dialog work to the handler, which closes the progress dialog, fills the stream
     * fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 track) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfo;
                    // empty() is compared by identity, so only that exact object, or null, yields
                    // a blank statistics section.
                    if (track != null && track != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A reported song title goes under the item title after a blank line, for
                        // example "Radio" then an empty line then "Song".
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + track.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Each line is a formatted resource joined by the platform line separator;
                        // a non-zero status counts as online.
                        trackInfo = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        trackInfo += getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + nl;
                        trackInfo += getString(R.string.metadata_peak_listeners, track.peakListeners) + nl;
                        trackInfo += getString(R.string.metadata_max_listeners, track.maxListeners) + nl;
                        trackInfo += getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }
                    trackInfoShoutcast = trackInfo;
                    // Streams supply no artist, album or year, so those sections are blanked and
                    // hidden by onPrepareDialog.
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
     * Applies the mode to the service and to the playlist, whichever exist, and stores its name so
     * getRepeatMode returns it later. The toast appears only for non-empty text; the options menu
     * passes null to change the mode silently.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save the current repeat mode to be restored when the activity restarts.
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Mirrors applyRepeatMode for shuffle, storing the mode name under SHUFFLE_MODE in the same
     * preferences file.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playerService != null) {
            playerService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; dismissing the
     * dialog any other way goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file at
     * the path the service resolves must exist.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * A null argument gives false; any other string counts as new unless it equals the last stored
     * error html.
     */
    private boolean isNewErrorHtml(final String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    private static String formatTimeText(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the request, then asks the user to open the system screen for granting write-settings
     * access to this app. That screen returns with request code 50, and onActivityResult resumes
     * from there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingPosition = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the player service, carrying over the current track
     * position when the service is already playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Without a bound service or a new list nothing happens.
        if (playerService != null && newList != null) {
            Playlist currentList = playerService.getPlaylist();
            if (currentList != null) {
                // The service's list is compared against the activity's current playlist first;
                // only when that fails is the new list tried.
                Playlist.prepare();
                if (!currentList.matches((Object) playlist)) {
                    // A service playing an unrelated playlist keeps it; the new list is not handed
                    // over.
                    if (!currentList.matches(newList)) {
                        return;
                    }
                    // The playlist loaded in the service that matches this playlist
                    // may actually be a different instance ahead or behind this instance.
                    int newIndex = currentList.getCurrentIndex();
                    // The service's index is kept only if the new list holds the same item there.
                    // Otherwise the playing item is searched for, first as an item and then by
                    // uri. For example, a track at index 3 that now sits at index 5 after
                    // re-expansion yields 5.
                    if (newIndex == -1 || !AudioItem.areSame(newList.getItem(newIndex), playerService.getCurrentItem())) {
                        AudioItem currentTrack = playerService.getCurrentItem();
                        if (currentTrack != null) {
                            newIndex = newList.indexOf(currentTrack);
                            if (newIndex == -1) {
                                newIndex = newList.indexOf(currentTrack.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // Playback state is copied whenever the service had a list, so the new list
                // reflects playing or paused as before.
                newList.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newList);
            playerService.playerType = 1;
        }
    }

    /**
     * The view is found lazily because onStop and playTrack null titleView; the text is kept in
     * statusText for saving even when no view is found.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    /**
     * Moves the playlist's current index, then looks up the track through the list adapter, so the
     * adapter must already be set. Without a track or a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (pa != null) {
            track = (AudioItem) pa.getItem(index);
        }
        if (track != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 1;
            playerService.setAutoPlay(false);
            // Starting the service with the track index, rather than only binding, lets playback
            // run beyond the binding's lifetime.
            Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(playIntent);

            // This is done to reset the title displayed
            titleView = null;
            // After a disconnect the service is restarted and bound again; the new connection runs
            // onServiceConnected.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone present for ringtones. The first failure shows a long toast and returns.
     * Otherwise SetRingtoneService gets the item, folder and type, and reports back through
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneForTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;

                if (selectedItem != null) {
                    if (selectedItem.source.isStream()) {
                        // Setting a live stream as a ringtone is not supported.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on any device.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager type constants are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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
        // Evaluates to "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist shell with name, modes and id but no tracks, and sends EXPAND
     * with the track resource arrays and file name. The manager saves after expanding. Its
     * PLAYLIST_EXPANDED or ERROR broadcast later replaces the playlist and stops the refresh
     * animation started here.
     */
    protected final void expandPlaylist() {
        Intent expandIntent = new Intent("com.evretec.ringtones.Audio266280.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266280_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266280/playlist_80";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The shell travels through the manager's static slot, since the intent carries only
        // resource ids and options.
        Audio266280_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266280_track_files);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266280_track_titles);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266280_track_descriptions);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266280_track_types);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266280_playlist.json");
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshMenuItem();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as both click and context-menu
            // listener; later calls only swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266280));
        }
        else {
            PlaylistAdapter rv = (PlaylistAdapter) recyclerView.getAdapter();
            if (rv != null) {
                rv.setPlaylist(playlist);
            }
        }

        // Scrolling happens after the data is set, so the saved row index refers to the new
        // contents.
        restoreListScroll();

        // Deferred auto-play runs here only when the service is stopped, or is paused on a
        // different playlist. If the service is playing, or paused on this playlist, the request
        // is dropped rather than interrupting it. Either way the request is cleared. If the
        // service is not bound yet, the request stays for onServiceConnected.
        if (playlist != null && playerService != null) {
            if (autoPlayTrackIndex >= 0) {
                // The match is taken against the service's current list each time, since a manager
                // broadcast may just have changed either side.
                boolean thisPlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !thisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoStart = false;
            }
            else if (pendingAutoStart) {
                boolean thisPlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !thisPlaylist)) {
                    playTrack(0);
                }
                pendingAutoStart = false;
            }
        }
    }

    /**
     * The stored preference wins. Because loadRepeatModePref substitutes OFF for a missing key,
     * the playlist, service and OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF. A stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        // As with repeat mode, valueOf throws if the stored name matches no ShuffleMode constant.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The label is looked up lazily and kept; when the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void restoreListScroll() {
        // Restore the list offset after restoring its contents.
        SharedPreferences scrollPrefs = getPreferences(Context.MODE_PRIVATE);
        if (scrollPrefs != null) {
            // With nothing saved yet, position 0 scrolls to the top.
            int listIndex = scrollPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        // Save the adapter position of the first completely visible list item.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for example when a single row is taller than the screen, gives
            // NO_POSITION (-1), which is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences scrollPrefs = getPreferences(Context.MODE_PRIVATE);
            if (scrollPrefs != null) {
                SharedPreferences.Editor scrollEdit = scrollPrefs.edit();
                if (scrollEdit != null) {
                    scrollEdit.putInt("listIndex", listIndex);
                    scrollEdit.commit();
                }
            }
        }
    }

    /**
     * True only when the service and playlist both exist and the service's list matches this one;
     * the receiver and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (playerService != null && playlist != null && playlist.matches(playerService.getPlaylist()));
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 no special grant exists, so writing is assumed allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE reports no cellular
        // phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. If the menu does not
     * exist yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            progressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            // Start loading animation as soon as the menu becomes available.
            progressWhenReady = true;
        }
    }

    /**
     * Clearing the flag as well keeps a later menu creation from restarting the animation.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The intent carries only the file name, so the playlist to save is placed in the manager's
     * static slot before the service is started.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.evretec.ringtones.Audio266280.PlaylistManager.action.SAVE", null, this,
                Audio266280_PlaylistManager.class);
        saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266280_playlist.json");
        Audio266280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an adapter NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id carries the playlist position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selection = playlist.getItem(position);
            if (selection != null) {
                menu.setHeaderTitle(selection.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setRingtoneForTrack.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266280_activity_title);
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
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. Its result code is ignored and the grant
        // is checked again directly, so it counts however the user left that screen.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    // Continuing through handleRingtonePermission may still ask for storage
                    // permission before the sound is set.
                    handleRingtonePermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View clicked) {
        if (clicked == null) return;
        int itemID = clicked.getId();

        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist; nothing happens while the service is unbound.
        if (itemID == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.playerType = 1;
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (itemID == R.id.pause) {
            if (playerService != null) {
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
            }
        } else if (itemID == R.id.stop) {
            if (playerService != null) {
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            }
        } else if (itemID == R.id.prev) {
            // While the service plays this playlist, prev and next are sent to it. Otherwise only
            // the local current index moves and the list is redrawn, with no playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(playerService.getRewindAction(), null, this, playerService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter rv = recyclerView.getAdapter();
                if (rv != null) {
                    rv.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (itemID == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(playerService.getSkipAction(), null, this, playerService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter rv = recyclerView.getAdapter();
                if (rv != null) {
                    rv.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (itemID == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String toastText;
            // Shuffle toggles between its two modes; anything other than SEQUENTIAL counts as on
            // and turns shuffle off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            applyShuffleMode(shuffleMode, toastText);
        } else if (itemID == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // each new mode.
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no playlist position, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;

        // Groups 1 to 3 check write-settings access first, then storage permission, before the
        // sound is set; the item id is passed on as the playlist position.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        handleRingtonePermission(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        handleRingtonePermission(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        handleRingtonePermission(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem nextItem = playlist.getItem(id);
                        if (nextItem != null) {
                            // The share text reuses buildTrackLabel, with the app name in the same
                            // format when the label is empty.
                            String shareText = buildTrackLabel(nextItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The track is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the fetch.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    // Only downloadable items that are not live streams can be cached; other items
                    // fall through to return true with no action.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        // A fresh request code per PendingIntent keeps each download's play intent
                        // separate. Intents differing only in extras would otherwise match an
                        // existing PendingIntent and keep its old extras.
                        int requestCode = RequestCodes.next();
                        final Playlist activityList = playlist;
                        final String title = audioItem.title;

                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (activityList != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", activityList.id);
                        }
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266280_PlaylistManager.getPrefsPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }

                        // Ask the service to load the playlist before playing.
                        Intent loadIntent = Audio266280_PlaylistManager.createLoadIntent(this, "Audio266280_playlist.json");
                        // The play intent carries a load request for the saved playlist file, so
                        // the service can obtain the playlist before playing.
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Playback of the track begins once the download has finished.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise it is started
                            // with a DOWNLOAD intent carrying the uri, the auto-play flag and the
                            // same play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                        // Same fallback as above, but with auto-play off and no play intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only while the cache service is bound; there is no intent
                // fallback.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups start the track at this position.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this playlist is loaded in the service and the
                // position is playable; the action itself applies to the service as a whole.
                if (playerService != null && playlist != null
                        && playlist.matches(playerService.getPlaylist()) && playlist.isPlayable(id)) {
                    playerService.playerType = 1;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;
            case 17:
                if (playerService != null && playlist != null
                        && playlist.matches(playerService.getPlaylist()) && playlist.isPlayable(id)) {
                    playerService.playerType = 1;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            case 18:
                if (playerService != null && playlist != null) {
                    boolean notifyChanged = false;
                    // Resetting the player happens only for this playlist; in both branches the
                    // item's cached size is set to 0 when the cache service is bound, and the list
                    // is redrawn if anything changed.
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isPlayable(id)) {
                        // Only clear the queue if this is the current player playlist
                        playerService.playerType = 1;
                        playerService.setAutoPlay(false);
                        playerService.reset();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        notifyChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(id), 0);
                        notifyChanged = true;
                    }
                    if (notifyChanged) {
                        RecyclerView.Adapter rv = recyclerView.getAdapter();
                        if (rv != null) {
                            rv.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    // Deletes the cached copy directly when bound, or through a DELETE intent
                    // otherwise.
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its checks led to no action.
        return true;
    }

    /**
      * Called when the activity is first created.
      */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266280_activity_title);

        // Create a RecyclerView with a LinearLayoutManager. This will contain the playlist.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean haveInfo;
        // haveInfo is true when the track info dialog was open or a fetch was pending; that later
        // lowers the playlist load's maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            haveInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                haveInfo = true;
            }
            // Each restored string may be null when it was never set, which onPrepareDialog treats
            // the same as empty.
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            haveInfo = false;
        }

        // Read any parameters that we received from the starting intent
        Intent trackIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // trigger auto-play again.
        if (trackIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = trackIntent.getIntExtra("AutoPlayTrack", -1);
            trackIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoStart = false;

        // When the manager is idle, an expandable playlist is requested from it, and otherwise
        // built here at once. While the manager is busy, the playlist arrives later by broadcast.
        if (!Audio266280_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266280_track_types,
                    R.array.Audio266280_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // On a fresh start both flags are false, so the maximum age is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms; with restored dialog state it is 0.
                loadPlaylistIfStale(!showingTrackInfo && !haveInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Load tracks from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266280/playlist_80";
                expander = expander.addTracks(
                        this,
                        R.array.Audio266280_track_files,
                        R.array.Audio266280_track_titles,
                        R.array.Audio266280_track_descriptions,
                        R.array.Audio266280_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The playlist exists before the service is bound, so onServiceConnected can hand
                // it over and start any auto-play track.
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            // Recreated activities keep their restored flags; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266280_track_types,
                        R.array.Audio266280_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Show a progress indicator while the playlist is being expanded.
            if (Audio266280_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // This rotation is the baseline onPause uses to tell rotation from leaving.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The track info dialog is created once and reused by later showDialog(2) calls;
            // onPrepareDialog refreshes its contents before each showing.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            // Cancelling the progress dialog stops the fetch. removeDialog makes the next
            // showDialog(3) build a new one, which runs onPrepareDialog again.
            case 3:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When enabled, the share action is shown in the toolbar with its icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while refresh is needed; a progress request made earlier is
        // replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenuItem();
            }
        }
        else {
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
        // Playback stops when the activity is destroyed for good, but not when an instance is
        // being retained for a configuration change.
        if (playerService != null && !retainingInstance && playerService.isPlaying()) {
            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        // Dropping the reference makes later null checks skip service calls.
        playerService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Re-expand the list from the current input files.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist these items stay unhandled and pass to the base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";

                // An active service supplies the text: its title unless it is empty or the
                // no_track placeholder, plus the uri of a web link. Otherwise the playlist's
                // current track is used, and the app name is the last fallback.
                if (playerService != null && playerService.isActive()) {
                    String nowPlaying = playerService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nextItem = playerService.getCurrentItem();
                    if (nextItem != null && nextItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nextItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrent());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                // Stop counts as handled even with no service bound.
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback stops on pause unless the rotation differs from onCreate's. For example,
        // created at ROTATION_0 and paused at ROTATION_90, the track keeps playing through the
        // rotation.
        if (playerService != null && playerService.isPlaying()) {
            // Stop playback unless the activity is only being rotated.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            }
        }
        saveListScroll();
        // Cleared on every pause, so a retained-instance flag from an earlier rotation does not
        // survive.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case 2:
                // Only fills the view while the info is meant to be shown and the view exists.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }

                // Each of the five sections (artist, album, year, stream stats, description) shows
                // its heading, rule and text only for a non-empty value, and hides all three
                // otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingRule = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                boolean showArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (showArtist) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                headingRule = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                boolean showAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (showAlbum) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                headingRule = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                boolean showYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (showYear) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingRule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                boolean showShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (showShoutcast) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                headingRule = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                boolean showDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (showDescription) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (headingRule != null) headingRule.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would have no content height to move
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (headingRule != null) headingRule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            case 3:
                final AudioItem pending = pendingTrack;
                // With no pending track the dialog is removed and an error toast shown through a
                // handler post, so neither happens inside the prepare call itself.
                if (pending == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                Toast.makeText(Audio266280.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else if (pending.source.isStream()) {
                    // A stream is queried only if its uri differs from lastErrorHtml; otherwise
                    // dialog 2 opens at once with empty stream info.
                    if (isNewErrorHtml(pending.uri)) {
                        pendingTrack = pending;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 track) {
                                showTrackInfo(pending, track);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 record the html; after other errors the
                                // next request queries the stream again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastErrorHtml = html;
                                }
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[] {pending.uri});
                    }
                    else {
                        showTrackInfo(pending, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrack = pending;
                    // The callback closes the progress dialog, fills artist, album and year from
                    // the result or blanks them on null, and then opens dialog 2.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo track) {
                            removeDialog(3);

                            pendingTrack = null;
                            trackInfoTitle = pending.title;

                            if (track != null) {
                                trackInfoArtist = track.artist;
                                trackInfoAlbum = track.album;
                                trackInfoYear = track.year;
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            infoTask = null;
                            showDialog(2);
                        }
                    };

                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fullSource = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path: folder
                            // sounds and uri bell.mp3 open sounds/bell.mp3, while an empty folder
                            // leaves the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                fullSource = folder + "/" + fullSource;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullSource)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the posted fallback still shows the
                            // item's title and description, without tag data.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        pendingTrack = null;
                                        infoTask = null;

                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are not assets have their details read by a remote task from
                        // the uri.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {pending.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The off entry is checked by default and is replaced only for ONE_TRACK or
                // ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(checkedId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 equal the ringtone types handleRingtonePermission used. An empty
        // results array, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists a last EXPANDED status re-expands from the resources and a
        // SAVED status reloads the file if older than one day; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio266280_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration change so onDestroy does not stop playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track is written only when a fetch is pending, so onCreate's null check tells
        // whether one was under way.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(LAST_BAD_7_HTML, lastErrorHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is stored only while the dialog shows; otherwise the key is
        // absent and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the now playing text that should be displayed in the title text view.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read the player type that was stored previously, if any
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts the service if needed; the result arrives in onServiceConnected, which is
        // where playback state is reconciled.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent play = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            play.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Receive updates about the status of the player.
            IntentFilter updateIntentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            updateIntentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            updateIntentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            updateIntentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            updateIntentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Local broadcasts reach only receivers in this process, and these three must be
                // unregistered in onStop.
                localBroadcastManager.registerReceiver(audioReceiver, updateIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Receive updates about whether a ringtone has been set.
            IntentFilter updateIntentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            updateIntentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, updateIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Receive updates about loading, saving and expanding the playlist.
            IntentFilter updateIntentFilter = new IntentFilter("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            updateIntentFilter.addAction("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            updateIntentFilter.addAction("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            updateIntentFilter.addAction("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            updateIntentFilter.addAction("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, updateIntentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is still busy, so a
        // later load finds a current file.
        if (playlistExpandable && !Audio266280_PlaylistManager.isBusy(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here pairs with binding in onStart; clearing serviceStartRequested lets the
        // next onStart bind again.
        if (serviceBound) {
            // No more callbacks to the player.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later lookups find the current layout, and the
        // progressUpdater stops rescheduling once seekBar is null.
        titleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    /**
     * Called when the activity's action bar swatch color has been determined.
     * @param actionBarColor : The new action bar color.
     * @param backgroundColor : The background color.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int backgroundColor) {
        // -1 means no colour was found, so the previous value stays.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Playback stops when the user leaves via Home or similar, except while an instance is
        // being retained.
        if (playerService != null && !retainingInstance && playerService.isPlaying()) {
            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receivingContext, Intent changeIntent) {
            String action = changeIntent.getAction();
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager about loading, saving and expanding the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receivingContext, Intent changeIntent) {
            String action = changeIntent.getAction();
            if ("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist: true when the service had none or was on this playlist.
                boolean updateService = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nextList = Audio266280_PlaylistManager.getCurrentPlaylist();
                if (nextList != null) {
                    playlist = nextList;
                    // The loaded list takes the user's current repeat and shuffle modes rather
                    // than those saved with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back to the file at once.
                    savePlaylistToFile();
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Saved playlist does not exist, so expand one from the resource arrays
                expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nextList = Audio266280_PlaylistManager.getCurrentPlaylist();
                if (nextList != null) {
                    playlist = nextList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Unlike the load branch there is no save here, because the EXPAND request
                    // already asked the manager to save after expanding.
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }

                // Update any indication that playlist loading has finished
                hideRefreshMenuItem();
            }
            else if ("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.evretec.ringtones.Audio266280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = changeIntent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Update any indication that playlist loading has finished
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receivingContext, Intent changeIntent) {
        }
    }

    /**
     * Receives a broadcast indicating that the state of the audio service has changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receivingContext, Intent updateIntent) {
            String action = updateIntent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change only redraws the list, whose rows show each track's state.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                updateIntent.getStringExtra("com.evretec.ringtones.extra.STATE");
                updateIntent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter rv = recyclerView.getAdapter();
                if (rv != null) {
                    rv.notifyDataSetChanged();
                }
            }
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and shows 0:00.
                    int seekPos = updateIntent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(formatTimeText(seekPos));
                }
            }
            else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = updateIntent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Show the error message in the title text view.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and the player's state
     * in the background, and returns whether anything changed so onPostExecute redraws the list.
     * The activity field must be set before execute, because doInBackground reads everything
     * through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio266280 activity;

        @Override
        protected final Boolean doInBackground(Void... ignoreMe) {
            boolean changed = false;

            // Check playlist against existing cache items
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean nowPlaying = activity.playlist.matches(activity.playerService.getPlaylist());
                    // When this playlist is not the one playing, AudioItem.empty() is the item
                    // compared against, so isSameAs decides singleItem for every track.
                    AudioItem currentItem = nowPlaying ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        final String uri = item.uri;
                        final boolean singleItem = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cached = activity.cacheService.getCacheItem(uri);
                            if (cached.pinned) {
                                // Remove the pinned flag if the cached file no longer exists.
                                if (!(keepCached && activity.cachedFileExists(cached.fileName))) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                // Set the pinned flag if the cached file still exists.
                                if (keepCached && activity.cachedFileExists(cached.fileName)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cached.state;

                            // Download queued items now if automatic caching is on.
                            if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!nowPlaying || !singleItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Update the state of the track that is currently playing from this playlist.
                        if (nowPlaying && singleItem) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.playerService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no player service only the pin and downloaded-file checks run; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cached = activity.cacheService.getCacheItem(uri);
                            if (cached.pinned) {
                                if (keepCached && activity.cachedFileExists(cached.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemPinned(uri, false);
                            }
                            else {
                                if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.cachedFileExists(cached.fileName)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread, and redraws only for an uncancelled run that changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter rv = activity.recyclerView.getAdapter();
                if (rv != null) {
                    rv.notifyDataSetChanged();
                }
            }
        }
    }
}
