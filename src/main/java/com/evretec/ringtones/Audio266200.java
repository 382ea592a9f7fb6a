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

public class Audio266200 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultVisible = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the theme color has not been resolved yet: onCreate fills it from ThemeHelper only
     * while it is still -1, and the share fallbacks pass it to ThemeHelper.getAppName.
     */
    int accentColor = -1;
    /**
     * These trackInfo fields hold the text that onPrepareDialog puts into dialog 2.
     * onSaveInstanceState writes them all and onCreate reads them back, so the dialog shows the
     * same content after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown and cleared when a
     * result arrives or the fetch is cancelled. It is saved as "GettingTrackInfo" so onCreate can
     * tell that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info task (stream, asset or remote). It is cancelled when progress dialog 3 is
     * cancelled and in onDestroy, and cleared once a result has been shown.
     */
    TrackInfoTask metadataTask;
    /**
     * The last stream URL whose info request failed with one of the two error codes checked in
     * onError; isNewHtml refuses that URL so it is not queried again. It is volatile so that a
     * write from the stream task's error callback is visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need the playlist manager. It gates the manager reload
     * in onRestart and the save in onStop, and it survives recreation through the
     * "PlaylistIsExpandable" key.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected and refreshList start track 0 once both a playlist and a
     * service exist. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. onDestroy and
     * onUserLeaveHint stop playback only while it is false, so playback is not stopped during a
     * configuration change.
     */
    private boolean retainingConfig;
    /**
     * The options-menu refresh item, expanded while the manager expands the playlist. It is null
     * when needRefresh is false or before the menu has been created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu expands it later and then clears the flag through showRefreshAction.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is on screen. Its OK and cancel handlers clear it, and onCreate uses it
     * to pass a zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private String statusText;
    /**
     * -1 means nothing is pending. Otherwise the field holds request code 1, 2 or 3, which
     * ensureStoragePermission maps to ringtone type 1, 2 or 4; pendingPosition holds the playlist
     * index the request is for.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int savedFlags = -536870913;
    private int savedMask = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceStarted is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = false;
    private boolean shareEnabled = false;
    private boolean cacheBound;
    private boolean blinkVisible = false;
    protected LinearLayoutManager layoutManager;
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate. onPause compares the current rotation with it to
     * tell a rotation apart from the user leaving.
     */
    private int rotation = -1;
    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is
     * consumed once, by whichever of onServiceConnected or refreshList first runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    /**
     * Binds the playback service and brings its playlist in line with the one this activity shows.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; any other binder type fails this cast.
            Audio266200.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio266200.this.serviceBound = true;
            if (Audio266200.this.playlist != null && Audio266200.this.audioService != null) {
                Playlist playlist = Audio266200.this.audioService.getPlaylist();
                // An empty or missing service playlist is replaced with ours. If the service
                // already holds a matching playlist, the activity adopts the service's instance,
                // so the adapter shows the service's current track. A different playlist is left
                // playing untouched.
                if (playlist == null || playlist.size() == 0) {
                    Audio266200.this.audioService.setPlaylist(Audio266200.this.playlist);
                    Audio266200.this.audioService.playerType = 1;
                    Audio266200.this.audioService.setAutoPlay(false);
                } else if (Audio266200.this.playlist.matches(playlist)) {
                    Audio266200.this.playlist = playlist;
                    Audio266200.this.audioService.playerType = 1;
                    Audio266200.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio266200.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending auto-play index takes precedence over refreshPending, and both are
                // cleared so the start happens only once.
                if (Audio266200.this.autoPlayTrack >= 0) {
                    Audio266200.this.playTrack(Audio266200.this.autoPlayTrack);
                    Audio266200.this.autoPlayTrack = -1;
                    Audio266200.this.refreshPending = false;
                } else if (Audio266200.this.refreshPending) {
                    Audio266200.this.playTrack(0);
                    Audio266200.this.refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared; audioService keeps its reference, which is why
            // playTrack checks serviceBound before rebinding.
            Audio266200.this.serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On connect it selects the shared "audio_cache.dat" file
     * and calls mergeAndDelete with the per-activity "Audio266200_cache.dat" file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio266200.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio266200.this.cacheBound = true;
            Audio266200.this.audioCacheService.selectFile("audio_cache.dat");
            Audio266200.this.audioCacheService.mergeAndDelete("Audio266200_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio266200.this.cacheBound = false;
            Audio266200.this.playlistLoader = null;
        }
    };
    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time label
     * alternates between visible and invisible on successive runs.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio266200.this.currentTimeView != null) {
                Audio266200.this.currentTimeView.setVisibility(Audio266200.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio266200.this.blinkVisible = !Audio266200.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service position, then reposts itself every
     * 1000 ms, but only while the service reports that it is playing. A position of -1 is shown as
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio266200.this.audioService != null && Audio266200.this.seekBar != null) {
                int position = Audio266200.this.audioService.getPosition();
                if (position != -1) {
                    Audio266200.this.seekBar.setProgress(position);
                    Audio266200.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio266200.this.seekBar.setProgress(position);
                    Audio266200.this.setCurrentTimeText("0:00");
                }
                if (Audio266200.this.audioService.isPlaying()) {
                    Audio266200.this.seekBar.postDelayed(Audio266200.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out the parts that are empty,
     * and appends the URI for web links. For example, title "Song", artist "A", album empty and
     * year "2001" give "Song (A, 2001)". With no title, the URI alone is used; a null item leaves
     * an empty description. The result is always passed through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            title = title + year;
                        }
                    } else {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    title = title + ")";
                }
                // For a web link the URI is appended after a space, for example "Song (A) "
                // followed by the item's URI.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                description = title;
            }
        }
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Records the request first so that the asynchronous paths (rationale dialog, system
     * permission prompt) can finish it later. When permission is already granted, the ringtone is
     * set at once and the pending state is cleared. Otherwise the result comes back in
     * onRequestPermissionsResult, which reads pendingPosition.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks for permission again using the stored pendingRequestCode.
            // Cancel, any other button, or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio266200.this.pendingRequestCode = -1;
                                Audio266200.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio266200.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio266200.this.pendingRequestCode);
                                return;
                            default:
                                Audio266200.this.pendingRequestCode = -1;
                                Audio266200.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio266200.this.pendingRequestCode = -1;
                        Audio266200.this.pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // Returns without clearing the pending fields, because the permission callback still
            // needs them.
            return;
        }
        // Request code 3 maps to type 4, the value that ringtoneTypeLabel treats as the alarm
        // sound; codes 1 and 2 pass through unchanged.
        switch (requestCode) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge along. The
     * answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266200.PlaylistManager.action.LOAD", (Uri) null, this, Audio266200_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266200_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once, then does the dialog work on the handler. The
     * handler was created with the activity, so the dialog calls run on the UI thread even if the
     * stream callback does not.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio266200.this.removeDialog(3);
                    String text = "";
                    // Metadata is compared by reference with what TrackInfo2.empty() returns. In
                    // that case, or when it is null, only the item title is shown and the stream
                    // section stays empty.
                    if (metadata == null || metadata == TrackInfo2.empty()) {
                        Audio266200.this.trackInfoTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // The song title is added below the item title after two line breaks, for
                        // example "Radio X", a blank line, then "Now Song".
                        if (metadata.getSongTitle().length() > 0) {
                            text = lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        Audio266200.this.trackInfoTitle = audioItem.title + text;
                        // A non-zero status is reported as online. The text after it lists the
                        // current and unique listeners, the peak and maximum listeners, and the
                        // bitrate, one per line.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        int currentListeners = metadata.currentListeners;
                        int uniqueListeners = metadata.uniqueListeners;
                        int peakListeners = metadata.peakListeners;
                        int maxListeners = metadata.maxListeners;
                        String listenersText = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(currentListeners), Integer.valueOf(uniqueListeners)});
                        StringBuilder sb = new StringBuilder();
                        sb.append(status);
                        sb.append(listenersText);
                        sb.append(lineSeparator);
                        String peakText = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(peakListeners)});
                        sb.append(peakText);
                        sb.append(lineSeparator);
                        String maxText = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(maxListeners)});
                        sb.append(maxText);
                        sb.append(lineSeparator);
                        text = sb.toString() + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }
                    // The artist, album and year fields are cleared because stream metadata does
                    // not fill them, which hides those sections in onPrepareDialog.
                    Audio266200.this.trackInfoShoutcast = text;
                    Audio266200.this.trackInfoArtist = "";
                    Audio266200.this.trackInfoAlbum = "";
                    Audio266200.this.trackInfoYear = "";
                    Audio266200.this.trackInfoDescription = audioItem.description;
                    Audio266200.this.trackInfoScrollY = 0;
                    Audio266200.this.showingTrackInfo = true;
                    Audio266200.this.showDialog(2);
                    Audio266200.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * From API 23 (M), changing system ringtones needs the user-granted write-settings permission.
     * Below that level this always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
     * manager counts as having phone service. It is used to hide and refuse the ringtone option on
     * devices without a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        boolean noPhone = true;
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            noPhone = false;
        }
        return !noPhone;
    }

    /**
     * Compares with the literal "mounted", the string Environment uses for mounted external
     * storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Returns false for a null URL and for the last URL that failed, so a known-bad stream is
     * shown with empty info instead of being queried again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /** Returns whether the given cache file name resolves to an existing file. */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the request and asks the user to grant write-settings. OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes through
     * ensureStoragePermission. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio266200.this.pendingRequestCode = -1;
                        Audio266200.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the system screen open for this app's entry.
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        Audio266200.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio266200.this.pendingRequestCode = -1;
                        Audio266200.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio266200.this.pendingRequestCode = -1;
                Audio266200.this.pendingPosition = -1;
            }
        });
    }

    /** Hands the given playlist to the audio service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist there is nothing to sync. Otherwise the service
        // always receives the new playlist at the end, unless its current playlist matches neither
        // the old nor the new one, in which case it is left alone.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.matches((Object) this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Tries the service's current index first, and falls back to searching by item
                    // and then by URI when the item at that index differs. For example, if the
                    // service is at index 3 playing X and X is now at index 5, the search yields
                    // 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the playback state over so the replacement playlist resumes where the
                // old one was. When the service had no playlist, nothing is carried over.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Looks up the time view only on first use and caches it; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). The value goes
     * under "listIndex" in this activity's private preferences, where restoreScrollPosition reads
     * it.
     */
    private void saveScrollPosition() {
        int position;
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                position = 0;
            } else {
                position = findFirstCompletelyVisibleItemPosition;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    // commit writes synchronously, so the value is stored before expandPlaylist or
                    // the pause continues.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists it by enum name
     * under "REPEAT_MODE" so getRepeatMode restores it. A null or empty message skips the toast;
     * menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // A single Toast is reused, so repeated taps replace its text instead of queuing new
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Same steps as setRepeatMode, but for shuffle, stored under "SHUFFLE_MODE" in the same
     * preferences file.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.audioService != null) {
            this.audioService.setShuffleMode(shuffleMode);
        }
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("SHUFFLE_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Marks the position as current in the playlist, then reads the row's item through the
     * adapter. Nothing plays unless that item exists and the service reference is set. The play
     * intent carries TRACK_INDEX and goes to the service's own class.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view forces the next showStatusText to look it up again.
            this.titleView = null;
            // The service reference can outlive the connection, since onServiceDisconnected clears
            // only serviceBound. In that case the same play intent is used to bind again, and
            // onServiceConnected restores the link.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks are made in this order: mounted storage, a playlist, a valid index, not a live
     * stream, and phone service when type is 1. Each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 1, 2 and 4 to their display labels. Any other value throws, so callers must pass only
     * those three types.
     */
    private String ringtoneTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lower-cases "Soundboard" and gives "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist carrying the name, source, modes and id as the manager's current
     * playlist, then starts the EXPAND action with the four resource array ids. The manager saves
     * after expanding, and the refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266200.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Audio266200_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio266200/playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio266200_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266200_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266200_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266200_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266200_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266200_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps in the playlist, then restores the
     * saved scroll row. With both a playlist and a service, any pending auto-play or refresh start
     * happens here.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio266200));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so music that is already playing is not interrupted. autoPlayTrack is
                // cleared either way.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.refreshPending) {
                    return;
                } else {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * The stored preference wins. loadShuffleMode returns SEQUENTIAL by default whenever the
     * preferences exist, so the playlist, service and SEQUENTIAL fallbacks apply only when
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
        if (loadRepeatMode == null) {
            if (this.playlist != null) {
                loadRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                loadRepeatMode = this.audioService.getRepeatMode();
            } else {
                loadRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadRepeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode constant name.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveScrollPosition, or to row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * True only when the service is connected and playing a playlist that matches ours. It decides
     * whether prev/next go to the service and whether AudioServiceReceiver reacts at all.
     */
    private boolean isCurrentPlaylistActive() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        return this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent starts, so the service saves that object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266200.PlaylistManager.action.SAVE", (Uri) null, this, Audio266200_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266200_playlist.json");
        Audio266200_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * If the menu item does not exist yet, progressStarted stays true, and onCreateOptionsMenu
     * expands the item once it has been inflated.
     */
    private void showRefreshAction() {
        this.progressStarted = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStarted = false;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStarted = false;
    }

    /**
     * Handles the transport and mode buttons. Play sends the playlist's current index, or 0
     * without a playlist. Pause and stop go to the service only when it is connected.
     */
    @Override
    public void onClick(View view) {
        String message;
        Playlist.ShuffleMode shuffleMode;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next are sent to it. Otherwise
                // only the local selection moves and the rows are redrawn, without starting
                // playback.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(this.audioService.getRewindAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(this.audioService.getSkipAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and confirms the new state with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                // toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. The ringtone entry is added only on devices with phone
     * service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.contextRingtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes straight to super. Handled groups return true even when their
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (this.contextRingtoneEnabled) {
                            // Write-settings is checked before storage. Without it, the request is
                            // parked and resumed from onActivityResult.
                            if (canWriteSettings()) {
                                ensureStoragePermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (this.contextNotificationEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (this.contextAlarmEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (this.contextShareEnabled) {
                            // Shares the description built by describeItem, falling back to the
                            // app name when it is empty. The intent is started only when an item
                            // was found.
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String describeItem = describeItem(selected);
                                    if (describeItem.length() == 0) {
                                        describeItem = getString(R.string.listening_to, new Object[]{ThemeHelper.getAppName(this, this.accentColor)});
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", describeItem);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            // Only remote, non-live items can be downloaded.
                            if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                // Two separate RequestCodes.next() values keep the load
                                // PendingIntent and the play PendingIntent distinct, since
                                // PendingIntents for the same target and request code are treated
                                // as the same one.
                                int requestCode = RequestCodes.next();
                                Playlist current = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                                if (current != null) {
                                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", current.id);
                                }
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266200_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio266200_PlaylistManager.createLoadIntent(this, "Audio266200_playlist.json");
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A connected cache service gets the play PendingIntent
                                    // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true
                                    // carries the same PendingIntent to AudioCacheService.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(selected.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download without auto-play, through the connected cache service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(selected.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                this.audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both start playback of the chosen row.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when the service is on this playlist and the row
                        // is its current track, so a row menu cannot pause or stop a different
                        // playlist.
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Resets the player when the row is the current track, and sets the cached
                        // size of the row's URI to 0 when the cache service is connected. The rows
                        // are redrawn only when one of these happened.
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                this.audioService.reset();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the cached file through the connected cache service, or
                        // otherwise with a DELETE intent to AudioCacheService.
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(selected.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266200_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request 50 comes from requestWriteSettingsPermission. If permission is now granted and a
     * request is parked, it continues with the storage step; otherwise the parked request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores the saved state, and then either builds the playlist directly or
     * asks the manager service for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasPendingTrackInfo;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266200_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeHelper.getThemeColor(this);
        }
        // On recreation, the track-info fields, status text, spinner state and expandable flag are
        // restored. A saved pendingItem counts as pending track info, just like an open dialog 2.
        if (savedInstanceState != null) {
            hasPendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasPendingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasPendingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasPendingTrackInfo = false;
        }
        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so recreation does not trigger
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // When the manager is not already busy, expandable playlists are loaded from the saved
        // JSON with a max age of one day (DAY_IN_MILLIS, 86,400,000 ms), or 0 while track info is
        // pending or shown. Other playlists are built from the resource arrays and shown at once.
        if (!Audio266200_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266200_track_types, R.array.Audio266200_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !hasPendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio266200/playlist_0";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio266200_track_files, R.array.Audio266200_track_titles, R.array.Audio266200_track_descriptions, R.array.Audio266200_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                this.playlist = tracks.build();
                refreshList();
            }
        } else {
            // While the manager is busy, no new request is made. The flags are recomputed only on
            // a fresh start, and the spinner is shown if an expansion is in progress.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266200_track_types, R.array.Audio266200_track_files);
            }
            if (Audio266200_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation so onPause can tell a rotation from leaving.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 stores its inflated view in trackInfoView, where onPrepareDialog fills it. Dialog 3
     * is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio266200.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio266200.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running task and discards the
                        // pending item.
                        if (Audio266200.this.metadataTask != null) {
                            Audio266200.this.metadataTask.cancel(true);
                            Audio266200.this.metadataTask = null;
                            Audio266200.this.pendingItem = null;
                            Audio266200.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is shown as an action with an icon when sharing is enabled and removed
     * otherwise. The refresh item is kept only when needRefresh is true, and a spinner requested
     * earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless this destroy is part of a configuration change, then cancels any info
     * fetch and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row and re-expands the playlist from resources. The mode items act
     * only with a playlist. Share and stop are always reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // While the service is active, the share text is its now-playing text, unless that
                // is the no_track text, plus the URI of a web-link item. Otherwise it is the
                // description of the playlist's current item. Empty text falls back to the app
                // name.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[]{ThemeHelper.getAppName(this, this.accentColor)}) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the rotation matches the one recorded in onCreate, which treats the
     * pause as the user leaving. A changed rotation is taken as a rotation, and playback
     * continues. The scroll row is saved and retainingConfig is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null && this.rotation == defaultDisplay.getRotation()) {
                startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }
        }
        saveScrollPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and prepares dialog 3 by starting its fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced with track_has_no_title. Each section after it is
                    // shown with its heading and line only when its text is non-empty, and is
                    // otherwise set to GONE.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it takes
                        // effect after the description has been laid out.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio266200.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams are queried with StreamInfoTask unless their URL failed before, in
                // which case empty info is shown straight away.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackInfo2 metadata) {
                                Audio266200.this.showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // Only these two error codes mark the URL as bad; other errors
                                // leave it free for another attempt.
                                if (errorCode == -3 || errorCode == -1) {
                                    Audio266200.this.lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // A shared callback for asset and remote files. It closes the progress dialog,
                // fills artist, album and year, or blanks them on null info, and opens dialog 2.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        Audio266200.this.removeDialog(3);
                        Audio266200.this.pendingItem = null;
                        Audio266200.this.trackInfoTitle = audioItem.title;
                        if (trackInfo != null) {
                            Audio266200.this.trackInfoArtist = trackInfo.artist;
                            Audio266200.this.trackInfoAlbum = trackInfo.album;
                            Audio266200.this.trackInfoYear = trackInfo.year;
                        } else {
                            Audio266200.this.trackInfoArtist = "";
                            Audio266200.this.trackInfoAlbum = "";
                            Audio266200.this.trackInfoYear = "";
                        }
                        Audio266200.this.trackInfoShoutcast = "";
                        Audio266200.this.trackInfoDescription = audioItem.description;
                        Audio266200.this.trackInfoScrollY = 0;
                        Audio266200.this.showingTrackInfo = true;
                        Audio266200.this.metadataTask = null;
                        Audio266200.this.showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.metadataTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        // Asset paths are prefixed with the playlist folder when one is set. For
                        // example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio266200.this.removeDialog(3);
                                    Audio266200.this.pendingItem = null;
                                    Audio266200.this.metadataTask = null;
                                    Audio266200.this.trackInfoTitle = audioItem.title;
                                    Audio266200.this.trackInfoArtist = "";
                                    Audio266200.this.trackInfoAlbum = "";
                                    Audio266200.this.trackInfoYear = "";
                                    Audio266200.this.trackInfoShoutcast = "";
                                    Audio266200.this.trackInfoDescription = audioItem.description;
                                    Audio266200.this.trackInfoScrollY = 0;
                                    Audio266200.this.showingTrackInfo = true;
                                    Audio266200.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                this.metadataTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item, for example after the fetch state was cleared, the progress
            // dialog is removed and an error toast is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio266200.this.removeDialog(3);
                        Toast.makeText(Audio266200.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode, with OFF as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to types 1, 2 and 4, as in ensureStoragePermission. The pending state is
     * cleared whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * For expandable playlists, the manager status decides what to do: EXPANDED re-expands from
     * resources, SAVED reloads from JSON with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            switch (Audio266200_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    return;
                case SAVED:
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                    break;
                default:
                    break;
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

    /**
     * Called during a configuration change, so the flag stops onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the live scroll offset of dialog 2 only while it is showing, and stores all dialog,
     * spinner and status state under the keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        View findViewById;
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null && (findViewById = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = findViewById.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to SoundboardService with the START action once per start. Each receiver is registered
     * only when its field is null, which keeps them from being registered twice; onStop clears the
     * fields again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", (Uri) null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, stops the cache task,
     * unbinds, and unregisters all three receivers. The cached views are cleared because they may
     * belong to a stale layout.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio266200_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Stops playback when the user leaves the app, except during a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the playlist manager's broadcasts into updates of the playlist, the list and the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                // Evaluated before the playlist is replaced, so it compares the service with the
                // old playlist. A service without a playlist also qualifies.
                if (Audio266200.this.audioService != null && (Audio266200.this.audioService.getPlaylist() == null || Audio266200.this.audioService.getPlaylist().matches(Audio266200.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio266200.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio266200.this.getShuffleMode();
                // The loaded playlist comes from the manager's static current playlist, and the
                // saved repeat and shuffle modes are applied over its own.
                Playlist currentPlaylist = Audio266200_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio266200.this.playlist = currentPlaylist;
                    Audio266200.this.playlist.repeatMode = repeatMode;
                    Audio266200.this.playlist.shuffleMode = shuffleMode;
                    Audio266200.this.syncServicePlaylist(Audio266200.this.playlist);
                    Audio266200.this.refreshList();
                    Audio266200.this.savePlaylist();
                    if (updateService) {
                        Audio266200.this.audioService.setPlaylist(Audio266200.this.playlist);
                        Audio266200.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                Audio266200.this.expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (Audio266200.this.audioService != null && (Audio266200.this.audioService.getPlaylist() == null || Audio266200.this.audioService.getPlaylist().matches(Audio266200.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio266200.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio266200.this.getShuffleMode();
                Playlist currentPlaylist = Audio266200_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio266200.this.playlist = currentPlaylist;
                    Audio266200.this.playlist.repeatMode = repeatMode;
                    Audio266200.this.playlist.shuffleMode = shuffleMode;
                    Audio266200.this.syncServicePlaylist(Audio266200.this.playlist);
                    Audio266200.this.refreshList();
                    if (updateService) {
                        Audio266200.this.audioService.setPlaylist(Audio266200.this.playlist);
                        Audio266200.this.audioService.playerType = 1;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist.
                Audio266200.this.hideRefreshAction();
            } else if ("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.evretec.ringtones.Audio266200.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // PlaylistStatus.valueOf throws if the status name is not a constant; only
                        // ERROR_EXPANDING hides the spinner.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Audio266200.this.hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. A state change redraws
     * the rows, a position change updates the seek bar and time, and an error message replaces the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio266200.this.isCurrentPlaylistActive()) {
                if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                    int type = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Audio266200.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio266200.this.seekBar != null) {
                        int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                        Audio266200.this.seekBar.setProgress(position);
                        Audio266200.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else {
                    if (!"com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                            String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                            if (message != null) {
                                Audio266200.this.showStatusText(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the cache files and the player state. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio266200 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a background thread and returns whether any cache state changed. Pinned items
         * lose their pin when caching is off or the file is gone. Unpinned DOWNLOADED items are
         * pinned when their file exists, and set to NONE otherwise.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistActive = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When this playlist is not the service's, isCurrent is compared against
                    // AudioItem.empty(), and the status updates below also require playlistActive.
                    AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download allowed, QUEUED remote non-live items are
                                // downloaded. A PLAYING or STREAMING state on an item that is not
                                // the service's current track is set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other player state
                            // leaves it unchanged.
                            if (playlistActive && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setItemStatus(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the pin and downloaded states are
                    // reconciled; play states are left as they are.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task finished uncancelled and something changed.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
