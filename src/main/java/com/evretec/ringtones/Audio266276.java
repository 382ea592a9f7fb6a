/*
 * Runs a soundboard-style screen that lists audio tracks from a Playlist, plays them through a
 * bound player service and lets the user set a track as ringtone, notification or alarm sound. The
 * playlist is either built at once from four resource arrays or loaded and expanded by
 * Audio266276_PlaylistManager. The manager reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new `playlist`, which is shown through PlaylistAdapter and
 * handed to the service. Playback is driven by intents to the service, and its progress comes back
 * through AudioServiceReceiver. Setting a sound first passes the write-settings and
 * storage-permission checks, carrying the request in pendingRingtoneType and pendingItemIndex
 * until SetRingtoneService is started. Track details are fetched by background tasks behind dialog
 * ids 3 and 2.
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

import com.evretec.ringtones.CacheItem.CacheState;
import com.evretec.ringtones.Playlist.AdvanceReason;
import com.evretec.ringtones.Playlist.PlaylistExpander;
import com.evretec.ringtones.Playlist.PlaylistSource;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;
import com.evretec.ringtones.PlaylistAdapter.ContextMenuListener;
import com.evretec.ringtones.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport and indicator buttons, row-tap listener and row
 * context-menu source for its own PlaylistAdapter. Binding and receiver registration happen in
 * onStart and are undone in onStop, so service and broadcast state is only live while the activity
 * is started.
 */
public class Audio266276 extends AndromoActivity
    implements View.OnClickListener,
               ItemClickListener,
               ContextMenuListener {

    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * theme.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean autoPlayEnabled = true;

    /**
     * Filled in by playerConnection once the bind completes and nulled in onDestroy; before that
     * every caller checks it for null and quietly does nothing.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound becomes true only inside onServiceConnected, while serviceStarting is raised
     * before bindService is called, so onStart will not bind a second time while a bind is still
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The three receiver fields are non-null only between onStart and onStop; the null checks in
     * onStart keep each receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheConnection connects; cache actions fall back to starting AudioCacheService
     * with an intent whenever this is still null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Cancelled with interruption and dropped in onStop so a pass over the cache does not outlive
     * the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;


    private boolean pendingAutoPlay;
    /**
     * Raised by onRetainCustomNonConfigurationInstance and lowered again in onPause, so it is true
     * only while the activity is being torn down for a configuration change; onUserLeaveHint and
     * onDestroy leave playback running in that case.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should start but the menu item did not exist yet;
     * onCreateOptionsMenu consumes it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; it is saved so a recreated
     * activity can redisplay the same details.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;

    /**
     * The list the screen shows; it is replaced when the playlist manager broadcasts a loaded or
     * expanded list, or by the service's own instance when the two match.
     */
    private Playlist playlist;

    /**
     * -1 means no request is waiting. The values 1, 2 and 3 stand for ringtone, notification and
     * alarm and also serve as the permission request codes that onRequestPermissionsResult
     * switches on.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * The row whose details dialog 3 is fetching; it is saved as a parcelable under
     * "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    private PlaylistLoader playlistLoader;
    private int toolbarColor;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    /**
     * Created once and reused, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    @SuppressWarnings("FieldCanBeLocal")
    private int defaultFlagsA = 0xdfffffff;
    @SuppressWarnings("FieldCanBeLocal")
    private int defaultFlagsB = 0xdfffffff;

    /**
     * With shareMenuEnabled false, onCreateItemContextMenu never adds the group 4 entry and
     * onContextItemSelected breaks out of that case at once.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * -1 until onCreate reads the theme colour index; the share paths pass it to
     * ThemeHelper.getAppName for the fallback text.
     */
    int themeIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareActionVisible = false;

    /**
     * Last text put into the track title view, kept so onSaveInstanceState can store it and
     * onCreate can restore it.
     */
    private String statusText;
    private TextView currentTimeView;
    private boolean timeVisible = false;
    /**
     * Created on the thread that builds the activity; async callbacks post dialog work through it
     * instead of touching dialogs directly.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
     * the user leaving.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * -1 means none, and it is reset to -1 once playback has been attempted.
     */
    private int autoPlayTrack = -1;

    /**
     * These fields feed dialog 2; onPrepareDialog hides each section whose value is null or empty,
     * and all of them are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * The running details task; it is cleared when results arrive, when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Declared volatile so that a write from a task callback is visible to other threads reading
     * it.
     */
    volatile String lastErrorHtml;

    /**
     * Builds the share text for one item: the title, then any of artist, album and year in
     * parentheses separated by commas, then the url for remote items. With title "Bell", no
     * artist, album "Chimes" and year "2001" it yields "Bell (Chimes, 2001)". An item without a
     * title falls back to its url, and a null item leaves an empty string; the result is always
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String s = title;
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum){
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.isRemote()) {
                    String link = item.url;
                    // s starts with a non-empty title here, so the url is always separated from it
                    // by a space.
                    if (s.length() > 0) {
                        link = " " + link;
                    }
                    s += link;
                }
                text = s;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the type code is
     * mapped straight to a RingtoneManager type and the pending fields are cleared. Otherwise a
     * permission request is made, after a rationale dialog when the platform asks for one. Its
     * request code is the type code itself, so onRequestPermissionsResult can tell the three kinds
     * apart and read pendingItemIndex afterwards.
     */
    private void requestRingtoneSet(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRingtoneType still holds this call's type here, so
                                    // the request code equals the type just as in the direct
                                    // request below.
                                    ActivityCompat.requestPermissions(
                                        Audio266276.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // A negative button, or any other button value, drops the
                                    // request so a later permission result cannot act on a stale
                                    // row.
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    Audio266276.this,
                    new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    ringtoneType);

            }
        } else {
            // A code outside 1 to 3 sets nothing, but the pending fields are still cleared below.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio266276_PlaylistManager to load the saved playlist file, handing over the age limit
     * in milliseconds unchanged. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.evretec.ringtones.Audio266276.PlaylistManager.action.LOAD",
            null,
            this,
            Audio266276_PlaylistManager.class);

        intent.putExtra(
            "com.evretec.ringtones.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        intent.putExtra(
            "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }

    /**
     * Turns stream metadata into the fields of dialog 2. All dialog work is posted through
     * handler, so the progress dialog is removed and the details dialog is shown on the handler's
     * thread whatever thread the callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The shared TrackInfo2.empty() placeholder is compared by identity and
                    // treated like null, so it yields only the item's own title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators and the song title; without one it is the item title alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                  item.title + eol + eol
                                + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; the listener counts and the
                        // bitrate follow on separate lines.
                        int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast =
                  getString(resId) + eol
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so values left over from a previous
                    // file-based lookup do not appear under a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.url);
                }
            };
            handler.post(r);
        }
    }


    /**
     * Applies the mode to the service and the playlist, persists it under "REPEAT_MODE", and shows
     * the message only when it is non-empty. Menu entries pass null and stay silent, while the
     * repeat indicator passes a message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
            "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String value = repeatMode.name();
                editor.putString(key, value);
                // commit writes synchronously, so currentRepeatMode, which reads the preference
                // back, sees the new value at once.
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
     * Same flow as setRepeatMode, for the "SHUFFLE_MODE" key in the same preferences file.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playerService != null) {
            playerService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSharedPreferences(
            "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String key = "SHUFFLE_MODE";
                String value = shuffleMode.name();
                editor.putString(key, value);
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
     * Both buttons share one listener, which tells them apart by the `which` value; dismissing
     * with back or outside touch goes to the cancel listener instead.
     */
    private void showChoiceDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml; a null argument always gives
     * false.
     */
    private boolean isNewErrorHtml(String errorHtml) {
        boolean isNew = false;
        if (errorHtml != null && !errorHtml.equals(lastErrorHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * False while the cache service is not connected or the name is null or empty; otherwise asks
     * the cache service for the full path and checks that the file exists.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null
            && filename != null
            && filename.length() > 0
            && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Used when the app may not write system settings. It stores the request and, on OK, opens the
     * system write-settings screen for this package with request code 50. onActivityResult checks
     * the permission again and continues through requestRingtoneSet.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;
        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.evretec.ringtones"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    // Hands the given playlist to the player service, keeping the service's current track where possible.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            // With no playlist in the service, the new one is handed over without carrying any
            // position.
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service plays a list that matches neither the old nor the new one, it
                // belongs to another screen and is left untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the new list has the same item there.
                    // Otherwise the service's current item is searched for, first as an item and
                    // then by url. For example, if the service is on index 4 playing url X and X
                    // now sits at index 2, the new list's current index becomes 2.
                    if (currentIndex == -1
                        || !AudioItem.areSame(newPlaylist.getItem(currentIndex), playerService.getCurrentItem())) {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // it matched the old list.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 1;
        }
    }

    /**
     * Stores the text so it survives recreation, then looks up the title view lazily; playTrack
     * and onStop clear titleView so the next call finds the view again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * When the player binds: a service with no playlist or an empty one receives ours. If its list
     * matches ours, the service's instance is adopted so the rows show its position and state. A
     * non-matching list is left alone. Afterwards a launch track or a pending auto-play is started
     * once.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    playerService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    playerService.playerType = 1;
                    playerService.setAutoStart(false);
                    // The adapter has to be pointed at the adopted instance, or it would keep
                    // drawing the old object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack has priority over pendingAutoPlay; both are cleared so the play
                // happens only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is lowered; playerService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect, records the cache service and calls selectFile and then mergeAndDelete on it, in
     * that order.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266276_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A lost cache connection also drops the playlist loader.
            playlistLoader = null;
        }
    };

    /**
     * Moves the playlist cursor first, so the service and the list agree on the current row. It
     * then reads the row's item through the adapter and sends the service a play intent carrying
     * TRACK_INDEX. Nothing is sent without both an item and a service; the cursor move still
     * happens.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 1;
            playerService.setAutoStart(false);
            String action = playerService.getPlayAction();
            Class<?> serviceClass = playerService.getClass();
            Intent intent = new Intent(action, null, this, serviceClass);
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so the next setStatusText looks the title view up again.
            titleView = null;

            // If not yet bound, the same play intent is used to bind, so the connection callback
            // will fire once the service is up.
            if (!serviceBound) {
                serviceStarting = true;
                int flags = Context.BIND_AUTO_CREATE;
                bindService(intent, playerConnection, flags);
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, that there is a playlist, that the index is
     * valid, that the item is not a live stream, and that a ringtone is only set on a device with
     * a phone radio. It then hands item, playlist folder and type to SetRingtoneService. Each
     * failure shows its own long toast; for example, a device whose phone type is NONE may still
     * set an alarm sound but is refused a ringtone.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(
                            this,
                            message,
                            Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Class<?> serviceClass = SetRingtoneService.class;
                        Intent intent = new Intent(this, serviceClass);
                        intent.putExtra(
                            "com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM",
                            item);
                        intent.putExtra(
                            "com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its localised noun for messages; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Acts only while the service is playing this screen's playlist, so broadcasts about another
     * list never touch these rows. STATE_CHANGED redraws every row, POSITION_CHANGED moves the
     * seek bar and time text, and ERROR shows the message as status text. The other registered
     * actions fall through without effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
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
                    // A missing extra counts as position 0, which TimeFormatter turns into the
                    // time text.
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String text = TimeFormatter.format(position);
                        currentTimeView.setText(text);
                    }
                }
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's two result broadcasts and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Neither broadcast triggers any action here.
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An expander carrying only name,
     * source, the current modes and this class's name as id is published through
     * Audio266276_PlaylistManager.setCurrentPlaylist before the EXPAND intent is sent. The result
     * is then saved to the playlist file. The refresh progress stays on until the
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Class<?> expanderClass = Audio266276_PlaylistManager.class;
        Intent intent = new Intent(
            "com.evretec.ringtones.Audio266276.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            expanderClass);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = PLAYLIST_KEY;
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.playlistId = getClass().getName();
        Audio266276_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        String filename = PLAYLIST_FILENAME;
        intent.putExtra(
                "com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored modes, sync it with the service and refresh the list.
     * LOADED also saves it back, while EXPANDED hides the refresh progress. NOT_LOADED falls back
     * to expanding from resources, and ERROR with status ERROR_EXPANDING hides the progress. The
     * registered PLAYLIST_SAVED action has no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service with the old
                // list: true when the service has no playlist or was on the old one, and then it
                // is moved onto the new list.
                boolean makePlaylistCurrent = (playerService != null
                    && (playerService.getPlaylist() == null
                    || playerService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio266276_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat choices override whatever modes the loaded
                    // list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (makePlaylistCurrent) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean makePlaylistCurrent = (playerService != null
                        && (playerService.getPlaylist() == null
                        || playerService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio266276_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (makePlaylistCurrent) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.evretec.ringtones.Audio266276.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra =
                    intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                    // constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                    switch (playlistStatus) {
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

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the saved scroll position. With a service connected it honours a pending auto-play.
     * The track starts when the service is stopped, or when it is paused on a different list. For
     * example, if the service is paused on this same list, nothing plays, but autoPlayTrack is
     * still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int resource = R.layout.audio_list_row_audio266276;
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, resource);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter is set so the saved index applies to the new rows.
        restoreListScroll();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean newPlaylist = !playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped()
                    || (playerService.isPaused() && newPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean newPlaylist = !playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped()
                    || (playerService.isPaused() && newPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }


    /**
     * Precedence is stored preference, then playlist, then service, then OFF. loadRepeatMode
     * returns a mode whenever the preferences object exists, because the lookup defaults to OFF,
     * so the fallbacks apply only when getSharedPreferences returns null.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as currentRepeatMode, ending with SEQUENTIAL.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences =
            getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences =
            getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls
     * straight to that row.
     */
    private void restoreListScroll() {
        final String LIST_INDEX = "listIndex";
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            final String LIST_INDEX = "listIndex";
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and it holds a playlist matching this screen's list.
     */
    private boolean isCurrentPlaylistActive() {
        return playerService != null
            && playlist != null
            && playlist.matches(playerService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        return isMounted;
    }

    /**
     * Assumes a phone radio unless TelephonyManager is available and reports PHONE_TYPE_NONE.
     */
    private boolean hasCellular() {
        boolean hasCellular = true;
        String service = Context.TELEPHONY_SERVICE;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(service));
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellular = false;
            }
        }
        return hasCellular;
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the check reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Shows progress by expanding the refresh item's action view; before the menu exists, it
     * records the wish in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean progressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes the current playlist to the manager before starting SAVE, so the service call
     * finds the list to write under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Class<?> expanderClass = Audio266276_PlaylistManager.class;
        Intent intent = new Intent(
            "com.evretec.ringtones.Audio266276.PlaylistManager.action.SAVE",
            null,
            this,
            expanderClass);
        String filename = PLAYLIST_FILENAME;
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        Audio266276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Copies the service's position into the seek bar and time text, then reposts itself after
     * 1000 ms while the service keeps playing. A position of -1 shows "0:00". The loop ends when
     * playback stops, the service is gone or seekBar is null.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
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
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for a row with no position, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        String event = "Soundboard".toLowerCase() + "_event";
        return event;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, then gets the playlist. If the
     * manager is idle and the list is expandable, a load is requested. If it is idle and not
     * expandable, the list is built from resource arrays and shown at once. If the manager is
     * busy, only the expandable flag and refresh progress are restored. The launch intent's
     * auto-play track is read only on a fresh start, so recreation does not replay it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266276_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeColor(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight lookup also counts as pending track info even if the dialog flag
            // was false.
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        if (!Audio266276_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes DAY_IN_MILLIS (86,400,000 ms); with the track info dialog
                // showing or pending, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = PLAYLIST_KEY;
                PlaylistExpander resourceExpander = expander.addTracks(this, FILES_RES_ID,
                    TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
                resourceExpander.source = PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags get the same value, and only on a fresh start, since a restored state
                // already carries them.
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
            }
            if (Audio266276_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Recorded so onPause can tell a rotation apart from the user leaving the screen.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Stops playback when it pauses with the rotation it started in; a rotation brings a different
     * rotation value, so the track keeps playing. For example, starting at rotation 0 and pausing
     * at 1 keeps the sound, while pausing at 0 stops it. The list position is saved and
     * retainingInstance is reset each time.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (playerService != null && playerService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    String action = playerService.getStopAction();
                    Class<?> serviceClass = playerService.getClass();
                    startService(new Intent(action, null, this, serviceClass));
                }
            }
        }

        saveListScroll();
        retainingInstance = false;

    }

    /**
     * Stops playback when the user leaves by choice, such as with Home, unless the activity is
     * being kept for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {

        if (playerService != null
            && !retainingInstance
            && playerService.isPlaying()) {
            String action = playerService.getStopAction();
            Class<?> serviceClass = playerService.getClass();

            startService(new Intent(action, null, this, serviceClass));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The goto item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.stop: {
                if (playerService != null) {
                    String action = playerService.getStopAction();
                    Class<?> serviceClass = playerService.getClass();
                    startService(new Intent(action, null, this, serviceClass));
                }
                processed = true;
                break;
            }

            // Menu mode changes pass a null message, so no toast appears, and they count as
            // handled only when a playlist exists.
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    processed = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";

                // Share text priority: the service's track title, unless empty or equal to the
                // no_track string, plus the url for remote items; else the playlist's current item
                // through describeItem; else the app name.
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getTrackTitle();
                    if (title == null
                        || title.length() <= 0
                        || title.equals(getString(R.string.no_track))) {
                        text = "";
                    } else {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = playerService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        String link = current.url;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += link;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)  {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                processed = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the rebuild so the refreshed list can return
                // to it.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
        }

        // Items not handled here go to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the share item only when shareActionVisible is set, and the refresh item only when
     * needRefreshAction is set. The kept refresh item is captured in refreshMenuItem, and progress
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // Returns the base class's three-argument onCreateOptionsMenu with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching the current mode; OFF, or any mode without its own
     * case, leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem selected = null;
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = currentRepeatMode();
                int selectedItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                selected = subMenu.findItem(selectedItem);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Id 2 builds the track info dialog around the inflated audio_track_info view, and OK or
     * cancel lowers showingTrackInfo. Id 3 builds an indeterminate progress dialog whose cancel
     * stops the running task with interruption and removes the dialog, so the next showDialog(3)
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For id 2, fills the details view: each section's heading, line and text are shown only when
     * its value is non-empty. For id 3, starts fetching details for pendingTrackItem. Live streams
     * use StreamInfoTask, asset files AssetInfoTask and other files RemoteInfoTask. A stream whose
     * url is not new by isNewErrorHtml skips the fetch and shows empty metadata. With no pending
     * item a toast is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String info = trackInfoTitle;
                    // An empty or null title is replaced by the track_has_no_title string.
                    if (info == null || info.length() <= 0) {
                        info = getString(R.string.track_has_no_title);
                    }
                    textView.setText(info);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the view is laid out; before
                            // layout there would be nothing to scroll to.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                final AudioItem pending = item;

                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(pending.url)) {
                        pendingTrackItem = pending;

                        StreamInfoTask task = null;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 info) {
                                showTrackInfo(pending, info);
                            }

                            @Override
                            public void onError(String html, int result) {
                                // Only result codes -3 and -1 record the html in lastErrorHtml;
                                // other failures leave it unchanged.
                                if (result == -3 || result == -1) {
                                    lastErrorHtml = html;
                                }
                            }
                        };
                        task = new StreamInfoTask(callback);
                        currentInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = pending;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The result replaces every details field and then switches from the
                            // progress dialog to the details dialog; a null info blanks artist,
                            // album and year.
                            removeDialog(3);
                            pendingTrackItem = null;
                            trackInfoTitle = pending.title;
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
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            currentInfoTask = null;
                            showDialog(2);
                        }
                    };
                    if (pending.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentInfoTask = task;
                        try {
                            String itemUrl = pending.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String url = itemUrl;
                            // With folder "sounds" and url "bell.mp3" the asset path becomes
                            // "sounds/bell.mp3"; a null or empty folder uses the url as it is.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + itemUrl;
                            }
                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posted rather than run inline because this code runs while
                                // dialog 3 is being prepared; deferring lets showDialog(3) finish
                                // before the dialog is removed and replaced by one showing only
                                // title and description.
                                final Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingTrackItem = null;
                                        currentInfoTask = null;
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
                                };
                                handler.post(r);
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        currentInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed on a later pass and the
                // user is told the details are unavailable.
                if (handler != null) {
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio266276.this,
                                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    };
                    handler.post(r);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = com.evretec.ringtones.R.string.Audio266276_activity_title;
        String title = getString(resId);
        return title;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        String[] array =
            getResources().getStringArray(com.evretec.ringtones.R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String theme = "material";
        boolean reachable = parentChecker.isReachable(this, theme);
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen; the result code is ignored and
     * the permission is checked again. When granted and a request is pending, it continues through
     * requestRingtoneSet, which may still ask for storage access. Otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1
                        && pendingItemIndex != -1) {
                        requestRingtoneSet(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play hands this screen's list to the service
     * and plays its current index, or 0 without a playlist. Prev and next go through the service
     * only when it is playing this list; otherwise they just move the local cursor and redraw.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            String action;
            Class<?> serviceClass;
            int vid = view.getId();
            if (vid == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    action = playerService.getPlayAction();
                    serviceClass = playerService.getClass();
                    Intent intent = new Intent(action, null, this, serviceClass);
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (playerService != null) {
                    action = playerService.getPauseAction();
                    serviceClass = playerService.getClass();
                    startService(new Intent(action, null, this, serviceClass));
                }
            } else if (vid == R.id.stop) {
                if (playerService != null) {
                    action = playerService.getStopAction();
                    serviceClass = playerService.getClass();
                    startService(new Intent(action, null, this, serviceClass));
                }
            } else if (vid == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    action = playerService.getRewindAction();
                    serviceClass = playerService.getClass();
                    startService(new Intent(action, null, this, serviceClass));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    action = playerService.getSkipAction();
                    serviceClass = playerService.getClass();
                    startService(new Intent(action, null, this, serviceClass));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle) {
                ShuffleMode mode = currentShuffleMode();
                ShuffleMode nextMode;
                int resId;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    resId = R.string.audio_shuffle_is_on;
                    nextMode = ShuffleMode.SHUFFLE;
                } else {
                    resId = R.string.audio_shuffle_is_off;
                    nextMode = ShuffleMode.SEQUENTIAL;
                }
                String message = getString(resId);
                setShuffleMode(nextMode, message);
            } else if (vid == R.id.indicator_repeat) {
                RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1 to 3 are the type codes from requestRingtoneSet; a grant sets the sound for
     * pendingItemIndex, while a denial does nothing. The pending fields are cleared afterwards for
     * every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only for expandable playlists: per the manager's stored status, an EXPANDED list is rebuilt
     * and a SAVED list is reloaded with a one-day limit (86,400,000 ms). Any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio266276_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDayMillis = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(oneDayMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called between onStop and onDestroy on a configuration change, so the flag is still true
     * when onDestroy decides whether to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores every key onCreate reads back. The details scroll offset is captured from the live
     * view only while the dialog is showing; otherwise the key is left out and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to SoundboardService with its START action and player type 1
     * unless already bound or binding, and registers the three local receivers. Their actions
     * cover player events, ringtone results and playlist manager results.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            String action = "com.evretec.ringtones.soundboard.action.START";
            Intent intent = new Intent(
                action,
                null,
                Audio266276.this,
                SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            int flags = Context.BIND_AUTO_CREATE;
            bindService(intent, playerConnection, flags);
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
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266276.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds the player and unregisters every receiver. It then drops view references
     * and hides the refresh progress, so onStart can register and bind again cleanly.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio266276_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int id) {

        // -1 means no colour was found, so the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Stops playback unless the activity is only being recreated, cancels any details lookup and
     * drops the service reference before the base class finishes teardown.
     */
    @Override
    public void onDestroy() {
        if (playerService != null && !retainingInstance && playerService.isPlaying()) {
            String action = playerService.getStopAction();
            Class<?> serviceClass = playerService.getClass();

            startService(new Intent(action, null, this, serviceClass));
        }
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each entry's group id is the action code (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id is the row position, so onContextItemSelected can recover both. The ringtone
     * entry appears only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasCellular()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id. Groups 1 to 3 go through
     * requestRingtoneSet, or requestWriteSettingsThenSet when system settings may not be written.
     * The other groups share, show details, download, cancel, play, pause, stop, reset or delete
     * the cached file for that row. Unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (!shareMenuEnabled) {
                        break;
                    }
                    Intent sendIntent = null;
                    AudioItem chosen = null;
                    if (playlist != null) {
                        chosen = playlist.getItem(position);
                        if (chosen != null) {
                            String text = describeItem(chosen);
                            if (text.length() == 0) {
                                text =
                                    getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(position);
                        if (item0 != null) {
                            // Dialog 3's preparation reads pendingTrackItem, so it must be set
                            // before showDialog.
                            pendingTrackItem = item0;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(position);
                        if (item0 != null
                                && item0.isDownloadable()
                                && !item0.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code; with flags 0 a
                            // matching earlier PendingIntent would be reused with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item0.title;
                            Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266276_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio266276_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A connected cache service is asked directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // url, autoplay true and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item0.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item0.url);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                  this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(position);
                        if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item0.url);
                            } else {
                                String action = "com.evretec.ringtones.AudioCache.action.DOWNLOAD";
                                Context appContext = getApplicationContext();
                                Class<?> cacheClass = AudioCacheService.class;
                                Intent intent = new Intent(action, null, appContext, cacheClass);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item0.url);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item0 = playlist.getItem(position);
                        if (item0 != null) {
                            cacheService.cancelDownload(item0.url);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop reach the service only when it is playing this list and the row
                // is playable.
                case 16: {
                    if (playerService != null
                        && playlist != null
                        && playlist.matches(playerService.getPlaylist())
                        && playlist.isPlayable(position)) {

                        playerService.playerType = 1;
                        playerService.setAutoStart(false);
                        String action = playerService.getPauseAction();
                        Class<?> serviceClass = playerService.getClass();
                        Intent intent = new Intent(action, null, this, serviceClass);
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (playerService != null
                        && playlist != null
                        && playlist.matches(playerService.getPlaylist())
                        && playlist.isPlayable(position)) {

                        playerService.playerType = 1;
                        playerService.setAutoStart(false);
                        String action = playerService.getStopAction();
                        Class<?> serviceClass = playerService.getClass();
                        Intent intent = new Intent(action, null, this, serviceClass);
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    if (playerService != null && playlist != null) {
                        boolean changed = false;
                        // When the service plays this list, it is reset and the row's cached size
                        // set to 0; otherwise only the size is cleared, and only if the cache
                        // service is connected.
                        if (playlist.matches(playerService.getPlaylist())
                            && playlist.isPlayable(position)) {
                            playerService.playerType = 1;
                            playerService.setAutoStart(false);

                            playerService.reset();

                            if (cacheService != null) {
                                String url = playlist.getUri(position);
                                cacheService.setItemSize(url, 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            String url = playlist.getUri(position);
                            cacheService.setItemSize(url, 0);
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
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(position);
                        if (item0 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item0.url);
                            } else {
                                String action = "com.evretec.ringtones.AudioCache.action.DELETE";
                                Context appContext = getApplicationContext();
                                Class<?> cacheClass = AudioCacheService.class;
                                Intent intent = new Intent(action, null, appContext, cacheClass);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item0.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Brings the cache records of every playlist row in line with the files and the player in the
     * background, and redraws the list if anything changed. The activity field must be set before
     * execute, since every access goes through it. Pinned rows are unpinned when auto-caching is
     * off or the file is gone. Downloaded rows are pinned when their file exists, or reset to
     * NONE. Queued rows download when auto-download is on, and a stale PLAYING or STREAMING row
     * becomes STOPPED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266276 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changes = false;

            if (currentPlaylist != null && activity.cacheService != null) {

                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // If the playerService is running, synchronize its playlist with the cache
                // service's database to determine what changed.
                if (activity.playerService != null) {
                    boolean playlistMatch = activity.playlist.matches(
                        activity.playerService.getPlaylist());
                    // With the service on another list, the empty item is used so no row counts as
                    // the current track.
                    AudioItem currentTrack = playlistMatch
                        ? activity.playerService.getCurrentItem()
                        : AudioItem.empty();

                    int n = activity.playlist.size();
                    // Checking isCancelled on each pass lets cancel in onStop end the loop early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (!(autoCacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(key, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (autoCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!playlistMatch || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(key, CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistMatch && isCurrentTrack) {
                                CacheState state;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    state = CacheState.PAUSED;
                                } else {
                                    // A stopped player leaves the record as it is and moves to the
                                    // next row.
                                    continue;
                                }
                                activity.cacheService.setItemStatus(key, state);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cache entries are checked against the files.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    boolean assumeCached = autoCacheEnabled
                                        && activity.cachedFileExists(cacheItem.fileName);
                                    if (!assumeCached) {
                                        activity.cacheService.setItemPinned(key, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean assumeCached = autoCacheEnabled
                                        && activity.cachedFileExists(cacheItem.fileName);
                                    if (assumeCached) {
                                        activity.cacheService.setItemPinned(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changes;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; nothing is redrawn if the task was
            // cancelled or the view is gone.
            Boolean haveChanges = (Boolean) result;
            if (!isCancelled()
                && haveChanges
                && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Playlist file name used for every load, save and expand request to the manager.
     */
    static final String PLAYLIST_FILENAME = "Audio266276_playlist.json";
    /**
     * Name given to every expander built here.
     */
    static final String PLAYLIST_KEY = "Audio266276/playlist_76";
    /**
     * The four resource arrays are passed together to PlaylistExpander.addTracks and in every
     * EXPAND intent.
     */
    static final int FILES_RES_ID = R.array.Audio266276_track_files;
    static final int TITLES_RES_ID = R.array.Audio266276_track_titles;
    static final int DESCRIPTIONS_RES_ID = R.array.Audio266276_track_descriptions;
    static final int TRACK_TYPES_RES_ID = R.array.Audio266276_track_types;

    /**
     * Each tick flips currentTimeView between visible and invisible; timeVisible holds the state
     * for the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
}
