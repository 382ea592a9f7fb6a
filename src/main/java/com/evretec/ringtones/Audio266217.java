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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, which is why refreshList passes this three
 * times when it creates the adapter.
 */
public class Audio266217 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean startupFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //================================================================================================================
    private AudioService audioService;
    /**
     * connected becomes true only inside onServiceConnected, while connecting is set just before
     * each bindService call so onStart does not start a second bind while one is pending; onStop
     * clears both after unbinding.
     */
    private boolean connected = false;
    private boolean connecting = false;
    /**
     * Reconciles the activity's playlist with whatever the audio service already holds as soon as
     * the bind completes, then performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef, and the cast assumes that the
            // bound service is an AudioService.
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            connected = true;
            Playlist audioServicePlaylist;

            // If the playlist has not arrived yet, the service is left as it is; the autoplay
            // request stays set and refreshList performs it once PlaylistManagerReceiver supplies
            // the playlist.
            if (playlist == null || audioService == null)
                return;

            audioServicePlaylist = audioService.getPlaylist();

            // An idle service with no tracks simply receives this playlist; player type 1 with
            // auto-advance off is the same setting every play path in this activity gives the
            // service.
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoAdvance(false);
            }
            else if (playlist.isSame(audioServicePlaylist))
            {
                playlist = audioServicePlaylist;
                audioService.playerType = 1;
                audioService.setAutoAdvance(false);

                // update the adapter with the service's playlist
                PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(audioServicePlaylist);
                }
            }

            // this happens if we chose an item in the list to start with
            if (autoPlayIndex >= 0)
            {
                playTrack(autoPlayIndex);

                // reset, disable autoplay
                autoPlayIndex = -1;
                autoplayPending = false;
            }
            else if (autoplayPending)
            {
                playTrack(0);
                autoplayPending = false;
            }
        }

        // Only the connected flag is cleared; audioService and connecting keep their values.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            connected = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * When the cache service is bound it switches to the shared cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio266217_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping the service also drops playlistLoader.
            playlistLoader = null;
        }
    };


    //================================================================================================================
    // FIELDS

    String trackInfoTitle;
    /**
     * The trackInfo strings hold what the track info dialog (id 2) shows; they are filled by
     * showTrackInfo or the TrackInfoCallback in onPrepareDialog, saved in onSaveInstanceState and
     * read back in onCreate so the open dialog survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; it is parcelled
     * into the saved state, and a non-null value on recreation makes onCreate treat the tracks as
     * already loaded.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask infoTask;

    /*package*/ volatile String lastErrorHtml;

    /**
     * May be replaced by the service's own instance in audioConnection or by the manager's
     * instance in PlaylistManagerReceiver, so other code must not hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * Reassigned from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the track resources must be expanded by the playlist manager; it decides in
     * onCreate whether to load the saved playlist, in onRestart whether to reload or re-expand,
     * and in onStop whether to save.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayIndex is waiting, the first track is played once both playlist and
     * service are present; onCreate clears it on every creation.
     */
    private boolean autoplayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the theme color has not been looked up yet; onCreate fills it and share texts use
     * it to find the app name.
     */
    int themeId = -1;
    /**
     * Kind 1, 2 or 3 of a pending system-sound request, with -1 meaning none; it also serves as
     * the permission request code so onRequestPermissionsResult can tell the kinds apart.
     */
    private int pendingPermissionKind = -1;
    /**
     * Row of the pending system-sound request, -1 when none; it is read back after the permission
     * or settings round trip.
     */
    private int pendingTrackIndex = -1;

    private PlaylistLoader playlistLoader;
    private String statusText;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private View trackInfoView;

    boolean trackInfoShowing;
    int trackInfoScrollY;

    private Toast toast = null;
    private MenuItem refreshMenuItem;

    private int savedSystemUiFlags = -536870913;
    private int defaultSystemUiFlags = -536870913;

    /**
     * Set when an animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it, and the value is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true while the playlist
     * comes from the manager service.
     */
    private boolean refreshNeeded;
    private int toolbarColor;

    /**
     * These switches gate both which context-menu entries are added and whether
     * onContextItemSelected acts on them; ringtone, notification and alarm are on, share is off.
     */
    private boolean ringtoneMenuEnabled =  true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareOnActionBar = false;

    /**
     * Flipped on each blink tick; the value tells which visibility the next tick applies.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posting to it moves callbacks from the info
     * tasks onto the UI thread before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing once playlist and service are both ready, or -1 for none.
     */
    private int autoPlayIndex = -1;

    /**
     * Each receiver is registered with the local broadcast manager in onStart and set back to null
     * when onStop unregisters it, so a null value means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    // toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressSeekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // The service reports -1 when it has no position; the seek bar then receives
                    // -1 and the time shows 0:00.
                    if (position != -1)
                    {
                        progressSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //================================================================================================================
    // HELPER METHODS


    private String describeTrack(AudioItem track)
    {
        String trackInfo = "";

        if (track != null)
        {

            if (track != null && track.title != null &&
                track.title.length() > 0)
            {
                String title = track.title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the parts are joined with a comma and space.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (track.isWebLink())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += track.uri;
                }

                trackInfo = title;
            }
            else if (track != null && track.uri != null &&
                track.uri.length() > 0)
            {
                trackInfo = track.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Stores kind and index before anything else, because the permission result, the rationale
     * dialog callbacks and onActivityResult all read them back later. With storage permission
     * already granted it maps kind 1, 2 or 3 to the RingtoneManager type and calls
     * setAsSystemSound at once; any other kind does nothing but clear the pending state.
     */
    private void saveWithPermission(int kind, int index)
    {
        // check if the permission is already granted
        pendingPermissionKind = kind;
        pendingTrackIndex = index;
        boolean permissionGranted = (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!permissionGranted)
        {
            // if Android recommends showing a rationale, do so here
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // We decided not to request the permission, so cancel
                                    // the action.
                                    pendingPermissionKind = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Time to request the permission
                                    ActivityCompat.requestPermissions(Audio266217.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionKind);
                                    break;
                                // Any button other than OK or Cancel is treated as a cancel.
                                default:
                                    pendingPermissionKind = -1;
                                    pendingTrackIndex = -1;
                                    break;

                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // We decided not to request the permission, so cancel
                            // the action.
                            pendingPermissionKind = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No need to show a rationale, just request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    kind);
            }
        }
        else
        {
            // Permission has already been granted, so just call setAsSystemSound.
            int type = 0;

            // request kinds: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (kind)
            {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSystemSound(index, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSystemSound(index, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSystemSound(index, type);
                    break;
            }

            pendingPermissionKind = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAge goes in as
     * MAX_AGE_MILLISECS, and the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.evretec.ringtones.Audio266217.PlaylistManager.action.LOAD",
            null, this, Audio266217_PlaylistManager.class);

        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266217_playlist.json");

        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Clears the pending fetch and then posts the dialog work to the handler, so the stream
     * metadata callback may call it from any thread. The progress dialog is removed, the info
     * fields are filled for a stream and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // dialog 3: getting track info
                    removeDialog(3);

                    String shoutcast = "";

                    // The empty sentinel is compared by reference, so only that exact instance or
                    // null skips the listener statistics and shows the plain title.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // When the stream reports a song, it is shown below the station title
                        // after a blank line.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline +
                                info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status reads as online; the listener counts and bitrate follow
                        // on separate lines.
                        shoutcast = getString((info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners)) + newline +
                            getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) + newline +
                            getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) + newline +
                            getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info has no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // dialog 2: track info
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the repeat mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE, where loadRepeatModePref reads it back with valueOf. The toast is created once
     * and reused, so quick repeated taps replace its text instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode call already sees the new
                // value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            if (msg != null && msg.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same flow as setRepeatMode for the shuffle mode, stored under SHUFFLE_MODE in the same
     * preferences file.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setShuffleMode(mode);
        }

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("SHUFFLE_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    // Create and show an dialog notifying the reader that a permission is needed.
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, so callers must switch on the button constant;
        // dismissing with back goes to the cancel listener instead.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }


    // True if this error url differs from the one that failed last.
    // @param errorHtml Html from the last error
    // @return True if the url is not null and differs from the last failed one.
    private boolean isNewErrorHtml(String errorHtml)
    {
        // Callers pass track uris, and lastErrorHtml holds the uri of the last stream whose info
        // fetch failed with code -3 or -1. A null argument gives false; a null lastErrorHtml makes
        // any non-null argument count as new.
        boolean result = false;

        if (errorHtml != null)
        {
            if (!errorHtml.equals(lastErrorHtml))
            {
                result = true;
            }
        }

        return result;
    }

    // True if the cached file for the given path exists on disk.
    private boolean isFileExists(String path)
    {
        // False whenever the cache service is not bound or the path is empty; otherwise the cache
        // service turns the cached file name into a full path before the disk check.
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Keeps the request in the pending fields and explains why WRITE_SETTINGS is needed; OK opens
     * the system screen for this package with request code 50, and onActivityResult retries the
     * request when the user returns with the permission.
     */
    private void promptWriteSettings(int kind, int index)
    {
        pendingPermissionKind = kind;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // We decided not to grant WRITE_SETTINGS, so cancel the action.
                            pendingPermissionKind = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Time to grant WRITE_SETTINGS to us. The user has to go
                            // to the settings activity.
                            Intent writeSettingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.evretec.ringtones"));
                            startActivityForResult(writeSettingsIntent, 50);
                            break;
                        default:
                            pendingPermissionKind = -1;
                            pendingTrackIndex = -1;
                            break;

                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // We decided not to grant WRITE_SETTINGS, so cancel the action.
                    pendingPermissionKind = -1;
                    pendingTrackIndex = -1;
                }
            };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * statusText keeps the text so onSaveInstanceState can restore it; the title view is looked up
     * lazily because playTrack and onStop set titleView to null.
     */
    private void showStatus(String text)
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
     * Looks the time view up on first use and keeps it for the progress updates.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist. When the service already has
        // a playlist, the service's current track is carried over to the new one before handing it
        // over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // If the service's playlist does not match the activity's playlist and is not the
                // same as the new one either, the service is playing something unrelated and keeps
                // it.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSame(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only when the new playlist has the service's
                    // current item at that position; otherwise the item is searched by identity
                    // and then by uri. Example: service at index 4 playing a track that sits at
                    // index 2 in the new playlist gives index 2.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is carried over only when the service already had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Marks the row as current, then takes the item from the adapter rather than from the playlist
     * and starts playback with a PLAY intent that carries the index. recyclerView must already be
     * set, which onCreate does. Without a service only the current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        final AudioItem trackItem = listAdapter != null ? (AudioItem)listAdapter.getItem(index) : null;

        if (trackItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoAdvance(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Audio266217.this, audioService.getClass());
                playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Forces showStatus to look the title view up again on its next call.
                titleView = null;

                // Binding here also covers a play started before the onStart bind finished.
                if (!connected)
                {
                    connecting = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }


    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and telephony for a ringtone; each refusal is a long toast naming the sound
     * type. When all pass, SetRingtoneService gets the item as a Parcelable, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsSystemSound(int index, int type)
    {
        AudioItem selectedItem = null;

        if (!isExternalStorageMounted())
        {
            final Toast toast = Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                selectedItem = playlist.getItem(index);
            }

            if (selectedItem != null)
            {
                final boolean isLiveStream = selectedItem.type.isLiveStream();

                if (isLiveStream)
                {
                    // Put up a toast nofitying live streams can't be set
                    final Toast toast = Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                // Notification and alarm sounds pass this check on devices without telephony; only
                // the ringtone needs it.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // Ringtones are not able to be set without telephony
                    final Toast toast = Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                // item is Parcelable
                setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM",
                    selectedItem);
                setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);

                setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE",
                    type);
                startService(setRingtoneIntent);
            }
            else
            {
                final Toast toast = Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            final Toast toast = Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names; any other value
     * throws IllegalArgumentException, and every caller in this activity passes one of the three.
     */
    private String getSoundTypeName(int type)
    {
        int strRes;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(strRes);
    }

    private static String getEventName()
    {
        // Evaluates to soundboard_event; toLowerCase uses the default locale.
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with this screen's name, id and the stored modes, and parks
     * it in the manager's static slot before starting the service. The intent names the four
     * parallel resource arrays to fill it from and asks the manager to save the file afterwards.
     * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.evretec.ringtones.Audio266217.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio266217_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266217/playlist_17";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio266217_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266217_track_files);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266217_track_titles);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266217_track_descriptions);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266217_track_types);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266217_playlist.json");
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, so row views are
     * not rebuilt; then restores the saved scroll and performs any pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio266217);

            recyclerView.setAdapter(listAdapter);
        }
        else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                // Autoplay starts only when the service is stopped, or paused on another playlist;
                // a paused session on this playlist is left alone, yet the request is still
                // cleared so it cannot fire later.
                boolean mustPlay = (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistPlaying()));

                if (mustPlay)
                {
                    playTrack(autoPlayIndex);
                }

                // reset, disable autoplay
                autoPlayIndex = -1;
                autoplayPending = false;
            }
            else if (autoplayPending)
            {
                boolean mustPlay = (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistPlaying()));

                if (mustPlay)
                {
                    playTrack(0);
                }

                // reset, disable autoplay
                autoplayPending = false;
            }
        }
    }

    /**
     * The stored preference wins; loadShuffleModePref returns SEQUENTIAL for a missing key, so the
     * playlist and service fallbacks run only when the preferences object itself is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = loadShuffleModePref();


        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Same order as getShuffleMode: stored preference, then the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = loadRepeatModePref();

        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    // return the user's saved value previously set with setRepeatMode
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    // A missing key yields SEQUENTIAL.
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            String modeName = prefs.getString("SHUFFLE_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException when the stored name matches no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to the first row, and
     * scrolls there.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int itemNumber = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(itemNumber);
            }
        }
    }

    // Saves the current position in the list, so it can be returned to later
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible, NO_POSITION is stored as row 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition(),
                item = (pos != RecyclerView.NO_POSITION ? pos : 0);
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", item);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is currently
     * playing or not; prev, next and the service receiver use this to decide whether the service
     * or the local list should react.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null &&
            playlist.isSame(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // On Android Marshmallow and up, the user has to grant WRITE_SETTINGS
        // on a per-application basis.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as having telephony, so only a reported PHONE_TYPE_NONE
     * hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null ||
            telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // called once the toolbar color swatch is available
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleOnColor)
    {
        // A swatch of -1 leaves the previous toolbar color in place.
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    //================================================================================================================
    // REFRESH ANIMATION AND SAVING

    private void startRefreshAnimation()
    {
        // The flag is cleared only when the animation actually starts; otherwise it stays set so
        // onCreateOptionsMenu can start it later.
        refreshAnimating = true;

        // If the refresh menu item is not yet available, the animation will be started
        // later, when the refresh menu item is created for the toolbar.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through the manager's
     * static current-playlist slot, which must be set before the service starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.evretec.ringtones.Audio266217.PlaylistManager.action.SAVE", null, this,
            Audio266217_PlaylistManager.class);

        saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266217_playlist.json");

        Audio266217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    //================================================================================================================
    // CONTEXT MENU
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuPosition)
    {

        // Rows outside the playlist get no context menu at all.
        if (playlist == null || !playlist.isValidIndex(menuPosition))
        {
            return;
        }

        AudioItem track = playlist.getItem(menuPosition);

        if (track != null)
        {
            menu.setHeaderTitle(track.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Not available on WiFi-only tablets
        if (ringtoneMenuEnabled && hasTelephony())
        {
            // The group id encodes the action kind and the item id the row, which
            // onContextItemSelected decodes; the groups 1 to 3 match the kinds used by
            // saveWithPermission.
            menu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2, menuPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio266217_activity_title);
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
        // Asks the shared checker whether a parent activity can be reached for the material style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //================================================================================================================
    // ACTIVITY METHODS


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // 50: returning from the WRITE_SETTINGS screen
        if (requestCode == 50)
        {
            // Request code 50 is the one promptWriteSettings uses; the retry goes through
            // saveWithPermission, which may still ask for storage permission.
            if (canWriteSettings())
            {
                if (pendingPermissionKind != -1 && pendingTrackIndex != -1)
                {
                    // Now that we have WRITE_SETTINGS, try the operation again
                    saveWithPermission(pendingPermissionKind, pendingTrackIndex);
                }
            }
            else
            {
                // The user didn't grant the WRITE_SETTINGS permission, so cancel the
                // operation.
                pendingPermissionKind = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * click listener for the player buttons and indicators
     */
    @Override
    public void onClick(View view)
    {
        // Each button sends the matching action to the audio service; prev and next move only the
        // local selection when the service is on another playlist.
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The play button hands this playlist to the service and starts at its current
                    // row, or at row 0 when no playlist exists.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio266217.this,
                        audioService.getClass());
                    playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio266217.this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio266217.this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays another playlist, prev only moves this screen's selection
                // and redraws the rows without starting playback.
                if (isPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio266217.this,
                        audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio266217.this,
                        audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffle;
                String msg;

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a
                // toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffle, msg);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle repeat mode forward in order from off to repeat one track
                // to repeat all tracks when clicked. Off -> One Track -> All Tracks.
                Playlist.RepeatMode repeat = getRepeatMode();
                String msg;

                switch (repeat)
                {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat, msg);
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, msg);
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, msg);
                        break;
                }


            }
        }

    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set by onCreateItemContextMenu, and the group id chooses the
        // action. Groups 1 to 3 are the same kinds that saveWithPermission uses.
        final int index = item.getItemId();

        // An item id of -1 carries no row, so the base class handles it.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // show the track info
            case 6:
                // Showing dialog 3 starts the actual fetch in onPrepareDialog, which reads
                // pendingItem.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            // set as ringtone
            case 1:

                if (ringtoneMenuEnabled)
                {
                    // WRITE_SETTINGS is checked first; storage permission is checked afterwards
                    // inside saveWithPermission.
                    if (canWriteSettings())
                    {
                        saveWithPermission(1, index);
                    }
                    else
                    {
                        promptWriteSettings(1, index);
                    }
                }
                break;
            // set as notification sound
            case 2:

                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(2, index);
                    }
                    else
                    {
                        promptWriteSettings(2, index);
                    }
                }
                break;
            // set as alarm sound
            case 3:

                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(3, index);
                    }
                    else
                    {
                        promptWriteSettings(3, index);
                    }
                }
                break;
            // share
            case 4:

                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);

                        if (track != null)
                        {
                            String trackDescription;
                            trackDescription = describeTrack(track);

                            // Falls back to the app name when the track yields no text.
                            if (trackDescription.length() == 0)
                            {
                                trackDescription = getString(R.string.listening_to,
                                    ThemeHelper.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // download, then play
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null && track.isDownloadable() &&
                        !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play intent and the playlist load intent are kept apart from each
                        // other and from earlier requests.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = track.title;
                        // The cache service fires this PLAY intent when the download completes; it
                        // names the playlist by id and includes a pending load intent so the
                        // service can reload the saved playlist file if needed.
                        final Intent playServiceIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                            null, this, AudioService.class);
                        playServiceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                        playServiceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                        if (currentPlaylist != null)
                        {
                            playServiceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }

                        playServiceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio266217_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playServiceIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio266217_PlaylistManager.createLoadIntent(this,
                            "Audio266217_playlist.json");
                        playServiceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent autoplayPendingIntent =
                            PendingIntent.getService(this, requestCode,
                                playServiceIntent, 0);

                        if (autoplayPendingIntent != null)
                        {
                            // A bound cache service downloads directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.uri, false,
                                    true, autoplayPendingIntent);
                            }
                            else
                            {

                                Intent downloadIntent =
                                    new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                    track.uri);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                    autoplayPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // download
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);

                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (track != null && track.isDownloadable() &&
                        !track.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(track.uri);
                        }
                        else
                        {

                            Intent downloadIntent =
                                new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                track.uri);
                            // No autoplay after download
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // play
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // pause
            case 16:
            {
                // Pause acts only when the service is on this playlist and the chosen row is its
                // current one.
                if (audioService != null && playlist != null &&
                    playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio266217.this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            // stop
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, Audio266217.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18:
            {
                // For the service's current row the player is reset as well; in both cases the
                // cache entry size is set to 0 and the rows redraw so the new state shows.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        audioService.reset();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            // delete the cached file
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        // Deletes through the bound cache service when available, else by starting
                        // it with a DELETE intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                        else
                        {
                            Intent deleteIntent =
                                new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        // recyclerView is looked up only after super.onCreate, so the layout is expected to exist
        // by then.
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266217_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean tracksLoaded = false;

        if (themeId == -1)
        {
            themeId = ThemeHelper.getThemeColor(this);
        }

        // Restores the info dialog fields and refresh state; tracksLoaded becomes true when the
        // info dialog was showing or an info fetch was pending, which makes the load below pass 0
        // instead of one day as its maximum age.
        if (savedState != null)
        {
            trackInfoShowing = savedState.getBoolean("ShowingTrackInfo");
            tracksLoaded = trackInfoShowing;
            lastErrorHtml = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                tracksLoaded = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");

            if (statusText != null)
            {
                showStatus(statusText);
            }

            refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        // The AutoPlayTrack extra is read only on first creation, so a rotation does not replay
        // it.
        if (intent != null && savedState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoplayPending = false;

        // When the manager is already loading, no second load is started; its broadcast will
        // deliver the playlist.
        if (!Audio266217_PlaylistManager.isLoading(this))
        {
            // check whether the playlist resources have to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266217_track_types,
                R.array.Audio266217_track_files);

            if (playlistExpandable)
            {
                // load the saved playlist file
                refreshNeeded = true;
                // Example: a fresh start gives DAY_IN_MILLIS, while recreation with the info
                // dialog open gives 0.
                long maxAge = (!trackInfoShowing && !tracksLoaded ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAge);
            }
            else
            {
                // build the playlist from the String resources to populate the list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio266217/playlist_17";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio266217_track_files,
                    R.array.Audio266217_track_titles,
                    R.array.Audio266217_track_descriptions,
                    R.array.Audio266217_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        }
        else
        {
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266217_track_types,
                    R.array.Audio266217_track_files);
                // Only first creation decides refreshNeeded here; on recreation it came from the
                // saved state.
                refreshNeeded = playlistExpandable;
            }

            if (Audio266217_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // force the volume slider to play music volume because by default the volume
        // buttons will control ringtone volume some of the time
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display an advertisement
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The rotation at creation is the reference onPause compares with.
        final Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (disp != null)
        {
            displayRotation = disp.getRotation();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 2 shows the collected track info and dialog 3 is the progress dialog shown while
        // it is fetched; both are managed dialogs whose contents are filled in onPrepareDialog.
        switch (id)
        {
            // track info
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            trackInfoShowing = false;
                        }
                    }).create();
                break;
            // getting track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next
                // showDialog(3) creates a fresh dialog and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is shown on the action bar only when shareOnActionBar is set; otherwise
        // it is removed from the menu.
        if (shareOnActionBar)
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

        // only add the refresh menu if processing is not completed
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the menu to the base class with its own three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Playback stops when the activity is destroyed for good; a retained instance, as during a
        // configuration change, keeps it running.
        if (audioService != null)
        {
            if (!retainingInstance && audioService.isPlaying())
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio266217.this,
                    audioService.getClass());
                startService(stopIntent);
            }
        }

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Repeat and shuffle entries act only when a playlist exists; otherwise they fall through
        // to the base class.
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);

                    handled = true;
                }
                break;
            case R.id.share:
            {
                String trackInfo = "";

                // Prefers the title the service reports as now playing, skipping the placeholder
                // no_track text, and appends the link for web items; without an active service the
                // playlist's current row is described instead.
                if (audioService != null && audioService.isActive())
                {
                    // get the currently playing track
                    String title = audioService.getNowPlayingTitle();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        trackInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isWebLink())
                    {
                        // add the link in, but only when sharing
                        if (trackInfo.length() > 0)
                        {
                            trackInfo += " ";
                        }

                        trackInfo += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    trackInfo = describeTrack(track);
                }

                if (trackInfo.length() == 0)
                {
                    trackInfo = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio266217.this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    setShuffleMode(shuffle, null);

                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    setShuffleMode(shuffle, null);

                    handled = true;
                }
                break;
            }
            case R.id.refresh:
                // Saving the scroll first lets refreshList return to the same row after the
                // expanded playlist arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops playback when the screen goes to the background but not when the display rotated
        // since creation. Example: created in rotation 0 and paused after turning to rotation 1
        // keeps playing, while leaving in rotation 0 stops it.
        if (audioService != null && audioService.isPlaying())
        {
            final Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (disp != null)
            {
                // only stop playback when switching activities or leaving the app, not when
                // rotating
                if (displayRotation == disp.getRotation())
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio266217.this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveListScroll();
        // Cleared here so a later leave hint or destroy that is not a configuration change stops
        // playback.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // track info
        if (id == 2)
        {
            // Each section (artist, album, year, listener statistics, description) shows its
            // heading, divider and text only when its string is non-empty, and is hidden with GONE
            // otherwise.
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.VISIBLE);

                    if (trackText != null)
                    {
                        trackText.setText(trackInfoArtist);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.GONE);
                    if (trackText != null) trackText.setVisibility(View.GONE);
                }

                trackHeading = trackInfoView.findViewById(R.id.album_heading);
                trackHeadingLine = trackInfoView.findViewById(R.id.album_line);
                trackText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.VISIBLE);

                    if (trackText != null)
                    {
                        trackText.setText(trackInfoAlbum);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.GONE);
                    if (trackText != null) trackText.setVisibility(View.GONE);
                }

                trackHeading = trackInfoView.findViewById(R.id.year_heading);
                trackHeadingLine = trackInfoView.findViewById(R.id.year_line);
                trackText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.VISIBLE);

                    if (trackText != null)
                    {
                        trackText.setText(trackInfoYear);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.GONE);
                    if (trackText != null) trackText.setVisibility(View.GONE);
                }

                trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.VISIBLE);

                    if (trackText != null)
                    {
                        trackText.setText(trackInfoShoutcast);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.GONE);
                    if (trackText != null) trackText.setVisibility(View.GONE);
                }

                trackHeading = trackInfoView.findViewById(R.id.description_heading);
                trackHeadingLine = trackInfoView.findViewById(R.id.description_line);
                trackText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.VISIBLE);

                    if (trackText != null)
                    {
                        trackText.setText(trackInfoDescription);
                        trackText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(
                            R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the saved scroll offset is applied after the description
                            // has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackHeadingLine != null) trackHeadingLine.setVisibility(View.GONE);
                    if (trackText != null) trackText.setVisibility(View.GONE);
                }
            }
        }
        // getting track info
        else if (id == 3)
        {
            // Runs each time dialog 3 is shown and starts the fetch that matches the item: stream
            // server info for live streams, tags from a bundled asset, or tags from a remote file.
            final AudioItem pending = pendingItem;

            if (pending != null)
            {
                if (pending.type.isLiveStream())
                {
                    // For a live stream, ask the stream server for its info unless
                    // this url failed the last time.
                    final boolean isNewHtml = isNewErrorHtml(pending.uri);

                    // A stream whose uri failed last time is not queried again; its dialog shows
                    // the title and description only.
                    if (isNewHtml)
                    {
                        pendingItem = pending;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback()
                        {
                            @Override
                            public final void onMetadata(TrackInfo2 info)
                            {
                                showTrackInfo(pending, info);
                            }

                            @Override
                            public final void onError(String uri, int errorCode)
                            {
                                // Only error codes -3 and -1 record the uri, so other failures are
                                // retried on the next request.
                                if (errorCode == -3 || errorCode == -1)
                                {
                                    lastErrorHtml = uri;
                                }
                             }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{pending.uri});
                    }
                    else
                    {
                        showTrackInfo(pending, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Read the track info from the audio file's tags.
                    pendingItem = pending;

                    // Runs when tag reading completes: closes the progress dialog, copies the tags
                    // (blank when none were read) and opens the info dialog.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo)
                        {
                            removeDialog(3);
                            pendingItem = null;

                            trackInfoTitle = pending.title;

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
                            trackInfoDescription = pending.description;

                            trackInfoScrollY = 0;

                            trackInfoShowing = true;
                            infoTask = null;
                            showDialog(2);
                        }
                    };

                    if (pending.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try
                        {
                            String fileName = pending.uri;
                            String subdirectory = playlist != null ? playlist.folder : null;
                            // Example: folder sounds and file bell.mp3 open sounds/bell.mp3;
                            // without a folder the file name is opened as it is.
                            String assetFile = (subdirectory != null && !"".equals(subdirectory) ?
                                (subdirectory + "/" + fileName) : fileName);
                            AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the info dialog still opens with
                            // the title and description, posted to the handler like the other
                            // dialog updates.
                            ioe.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        pendingItem = null;
                                        infoTask = null;
                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);

                        infoTask = task;
                        task.execute(new String[]{pending.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending item the progress dialog is removed and a toast reports that
                // no info is available.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);

                        final Toast toast = Toast.makeText(Audio266217.this,
                            R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the repeat submenu entry that matches the stored repeat mode each time the menu
        // is about to show.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeat)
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

                MenuItem item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a permission request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the kinds saveWithPermission used; the row comes from
        // pendingTrackIndex, stored before the request was made.
        switch (requestCode)
        {
            // ringtone
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int index = pendingTrackIndex;
                    setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            // notification sound
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int index = pendingTrackIndex;
                    setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            // alarm sound
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int index = pendingTrackIndex;
                    setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every outcome, granted or not.
        pendingPermissionKind = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();


        // Expandable playlists are refreshed when the screen returns: an EXPANDED status expands
        // again and a SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.reset();
            // check the playlist state
            PlaylistStatus status = Audio266217_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();

            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Runs only when the activity is being recreated with a retained instance, before
        // onDestroy, so onDestroy sees the flag and keeps playing.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and the playlist state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The key names here must match those read in onCreate.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollInfoView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollInfoView != null)
            {
                // The scroll offset is read from the live dialog view, so the restored dialog
                // opens at the same place.
                trackInfoScrollY = scrollInfoView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The play intents in this activity pass player type 1 as a literal.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to SoundboardService, which audioConnection then treats as an AudioService;
        // connecting stays true until onStop clears it.
        if (!connected && !connecting)
        {
            connecting = true;
            Intent serviceStartIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                SoundboardService.class);
            serviceStartIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through the local broadcast manager, so only broadcasts sent inside this
        // app's process reach them; the null checks prevent registering twice.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio266217.AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio266217.SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.evretec.ringtones.Audio266217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evretec.ringtones.Audio266217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evretec.ringtones.Audio266217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evretec.ringtones.Audio266217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evretec.ringtones.Audio266217.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio266217.PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The expanded playlist is saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio266217_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when connected; a bind still in progress is left as it is.
        if (connected)
        {
            unbindService(audioConnection);
            connected = false;
            connecting = false;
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

        // Dropping the cached views forces fresh lookups after a restart.
        titleView = null;
        progressSeekBar = null;
        // set this here in case the activity is stopped completely
        stopRefreshAnimation();
    }

    /**
     * Stops playback when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Stops playback when the user navigates away, for example with the Home button, unless
        // the instance is being retained.
        if (audioService != null && !retainingInstance &&
            audioService.isPlaying())
        {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio266217.this,
                audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void setContentView()
    {
        // Sets audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
    }


    //================================================================================================================
    // INNER CLASSES


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {}

        @Override
        public void onReceive(Context context, Intent intent)
        {}
    }


    // Handles changes in the audio service's state
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is on this screen's playlist, so
            // another screen's playback cannot update this list.
            if (!isPlaylistPlaying())
            {
                return;
            }

            // A state change redraws all rows so their play and pause indicators follow the
            // service; other registered actions without a branch here have no effect.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressSeekBar != null)
                {
                    // Seek positions are in milliseconds and feed both the seek bar and the time
                    // text.
                    final int nPositionMillisecsSeek = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);

                    progressSeekBar.setProgress(nPositionMillisecsSeek);
                    setCurrentTime(TimeFormatter.format(nPositionMillisecsSeek));
                }
            }
            else if ("com.evretec.ringtones.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    showStatus(message);
                }
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // autoplay is computed before playlist is replaced, so it compares the service's
                // playlist with the previous one; a service with no playlist also counts.
                boolean autoplay = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist currentPlaylist = Audio266217_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    // Adopts the manager's loaded playlist, applies the stored repeat and shuffle
                    // modes, passes it to the service, redraws and saves it back.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.ringtones.Audio266217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Either the playlist hasn't been saved or it's too old to reuse.
                expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoplay = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist currentPlaylist = Audio266217_PlaylistManager.getCurrentPlaylist();

                // Same as the loaded case, without saving, since expandPlaylist already asked the
                // manager to save after expanding.
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.evretec.ringtones.Audio266217.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String extraStatus = intent.getStringExtra(
                    "com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (extraStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);

                    switch (status)
                    {
                        // Only an expansion error stops the refresh animation; other errors leave
                        // it running.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Brings the cache state of every playlist item in line with the files on disk
     * and with what the audio service is currently playing. Returns true if any
     * cache state changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        CacheSyncTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Reads activity fields from a background thread while the UI thread may change them.
            final Playlist currentPlaylist = playlist;
            boolean result = false;

            if (currentPlaylist != null && audioCacheService != null)
            {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    final boolean isInPlaylist = playlist.isSame(audioService.getPlaylist());
                    final AudioItem currentItem =
                        (isInPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    String uri;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    final int playlistSize = playlist.size();
                    boolean cacheRemoved = false;
                    AudioItem playlistItem;
                    boolean isCurrentItem;

                    // isCancelled is checked on each pass, so cancelling the task in onStop ends
                    // the loop early.
                    for (int i = 0; i < playlistSize; ++i)
                    {
                        if (isCancelled()) break;
                        playlistItem = playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            uri = playlistItem.uri;
                            isCurrentItem = playlistItem.matches(currentItem);

                            if (audioCacheService.hasItem(uri))
                            {
                                cacheItem = audioCacheService.getCacheItem(uri);

                                // A pinned item whose file is gone, or whose cache is disabled, is
                                // unpinned.
                                if (cacheItem.pinned)
                                {
                                    if (!(cacheEnabled && isFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setItemPinned(uri, false);
                                        cacheRemoved = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled &&
                                        isFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setItemPinned(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheRemoved = true;
                                }

                                cacheState = cacheItem.state;

                                // With auto-download on, queued downloadable items that are not
                                // live streams start downloading.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else
                                {
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING))
                                    {
                                        // An item marked playing or streaming that the service is
                                        // not actually playing is set back to STOPPED.
                                        if (!(isInPlaylist && isCurrentItem))
                                        {
                                            // clear state, audio service is not playing this item
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            cacheRemoved = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item takes the state the service reports:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isInPlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheRemoved = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheRemoved = true;
                                }
                            }
                        }
                    }

                    result = cacheRemoved;
                }
                else
                {
                    // The audio service isn't connected, so only check the downloaded files.
                    String uri;
                    // Without a service, only the pinned and downloaded checks run; play states
                    // are left as they are.
                    CacheItem cacheItem;
                    final int playlistSize = playlist.size();
                    boolean cacheRemoved = false;

                    AudioItem playlistItem;
                    for (int i = 0; i < playlistSize; ++i)
                    {
                        if (isCancelled()) break;
                        playlistItem = playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            uri = playlistItem.uri;

                            if (audioCacheService.hasItem(uri))
                            {
                                cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned)
                                {
                                    if (!(cacheEnabled && isFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setItemPinned(uri, false);
                                        cacheRemoved = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && isFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setItemPinned(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheRemoved = true;
                                }
                            }
                        }
                    }

                    result = cacheRemoved;
                }
            }

            return (result);
        }


        @Override
        protected final void onCancelled()
        {
        }

        /**
         * called on UI thread after completion
         */
        @Override
        protected final void onPostExecute(Boolean update)
        {
            // Redraws the rows only when some cache state changed and the task was not cancelled.
            if (!isCancelled() && update && recyclerView != null)
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
