/*
 * A soundboard screen that lists a playlist of audio tracks, plays them through a bound audio
 * service, and lets the user turn any track into a ringtone, notification sound or alarm sound.
 * The playlist is either built at once from resource arrays or loaded and expanded in the
 * background by a playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state flows the other way through AudioServiceReceiver, and a
 * cache service tracks downloads of remote tracks. onStart binds the service and registers the
 * receivers, and onStop undoes both, so every service call here is guarded against a null or
 * unbound service. The shared state is the playlist, the audioService reference and the pending
 * permission request and track pair, which several dialogs and callbacks read and reset.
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
 * The activity is its own click listener, item click listener and context menu listener;
 * setupAdapter passes it three times into the PlaylistAdapter, so row taps and row long presses
 * come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio266235 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this screen and is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The value -1 marks "not resolved yet"; onCreate replaces it with the theme color only while
     * it is still -1, and the share paths pass it to ThemeHelper.getAppName.
     */
    int accentColor = -1;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * scroll view and onPrepareDialog re-applies it once the description row is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by the info callbacks just before showDialog(2), survive
     * restarts through the saved instance state, and are read by onPrepareDialog; a null or empty
     * value hides that row of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose details are being looked up while the progress dialog (id 3) is up; it is
     * saved as a parcelable, and a non-null value after a restart forces an immediate playlist
     * reload in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by every path that shows the result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value written by the stream lookup's error callback on any thread is
     * visible to the main thread that compares against it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open; cleared by its OK button and its
     * cancel listener, saved across restarts, and also forces a zero-age playlist reload in
     * onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The request code and track position are always set and reset as a pair, with -1 meaning
     * nothing pending; they carry the user's choice across the permission dialog and the system
     * settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart, so the initial value only holds before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private String statusText;
    private Toast toast = null;
    private int lastToolbarColor = -536870913;
    private int lastAccentColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarting marks a bind
     * already requested; onStart binds only when both are false, which keeps a second bind from
     * going out before the first connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; share starts false, so the share entry is not offered unless
     * the flag changes.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareOnActionBar = false;
    private boolean titleVisible = false;
    private boolean cacheBound;
    /**
     * True when the track list has to be built by the playlist manager; it keeps the refresh
     * action, makes onStop save the playlist and makes onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Consumed at most once: onServiceConnected or setupAdapter plays track 0 and then clears it.
     * onCreate sets it to false on every creation.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Records that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it later; it is also saved across restarts.
     */
    private boolean progressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
     * onUserLeaveHint can tell a configuration change from a real exit and keep playing across it.
     */
    private boolean configChanging;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoader playlistLoader;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private Audio266235.AudioLoadTask loadTask;
    private View trackInfoView;
    /**
     * Created with the constructor on the main thread, so runnables posted here run on the UI
     * thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Each tick flips currentTimeView between visible and invisible and then inverts titleVisible,
     * so consecutive ticks make the elapsed time blink.
     */
    private BlinkTimer timeTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio266235.this.currentTimeView != null) {
                Audio266235.this.currentTimeView.setVisibility(Audio266235.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                Audio266235.this.titleVisible = !Audio266235.this.titleVisible;
            }

        }
    });
    /**
     * Polls the service for its position and redraws the seek bar and elapsed time; it re-posts
     * itself every 1000 ms only while the service is playing, so the loop ends by itself on pause
     * or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio266235.this.audioService != null && Audio266235.this.seekBar != null) {
                int progress = Audio266235.this.audioService.getCurrentPosition();
                // A position of -1 means the service has none to report; the bar is still set and
                // the time text falls back to "0:00" rather than formatting -1.
                if (progress != -1) {
                    Audio266235.this.seekBar.setProgress(progress);
                    if (Audio266235.this.currentTimeView == null) {
                        Audio266235.this.currentTimeView = Audio266235.this.findViewById(com.evretec.ringtones.R.id.time_current);
                    }

                    if (Audio266235.this.currentTimeView != null) {
                        Audio266235.this.currentTimeView.setText(TimeFormatter.format(progress));
                    }
                } else {
                    Audio266235.this.seekBar.setProgress(progress);
                    if (Audio266235.this.currentTimeView == null) {
                        Audio266235.this.currentTimeView = Audio266235.this.findViewById(com.evretec.ringtones.R.id.time_current);
                    }

                    if (Audio266235.this.currentTimeView != null) {
                        Audio266235.this.currentTimeView.setText("0:00");
                    }
                }

                // Rescheduling on the seek bar view ties the callback to that view; when the
                // service is not playing nothing is posted and polling stops.
                if (Audio266235.this.audioService.isPlaying()) {
                    Audio266235.this.seekBar.postDelayed(this, 1000L);
                }
            }

        }
    };
    /**
     * Captured once in onCreate and compared in onPause; a different rotation at pause time means
     * the pause comes from a rotation.
     */
    private int initialRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is taken only on
     * a fresh start and reset to -1 once it has been played or considered.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when the bind from onStart or playTrack completes, and reconciles the activity's
     * playlist with whatever the service already holds before any auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio266235.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio266235.this.serviceBound = true;
            // When the playlist has not arrived yet nothing is synced here; setupAdapter does the
            // auto-play once PlaylistManagerReceiver delivers the list.
            if (Audio266235.this.playlist != null && Audio266235.this.audioService != null) {
                Playlist oldPlaylist = Audio266235.this.audioService.getPlaylist();
                // If the service already holds a non-empty list, the activity adopts the service's
                // instance only when it is the same playlist, so the current index and playback
                // state carry over; a different playlist is left in the service untouched.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (Audio266235.this.playlist.isSamePlaylist(oldPlaylist)) {
                        Audio266235.this.playlist = oldPlaylist;
                        Audio266235.this.audioService.playerType = 1;
                        Audio266235.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio266235.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, simply receives the activity's
                    // playlist.
                    Audio266235.this.audioService.setPlaylist(Audio266235.this.playlist);
                    Audio266235.this.audioService.playerType = 1;
                    Audio266235.this.audioService.setAutoPlay(false);
                }

                // An explicit auto-play index wins over first-track auto-play; both flags are
                // cleared so a later reconnect does not start playback again.
                if (Audio266235.this.autoPlayTrack >= 0) {
                    Audio266235.this.playTrack(Audio266235.this.autoPlayTrack);
                    Audio266235.this.autoPlayTrack = -1;
                    Audio266235.this.autoPlayFirstTrack = false;
                } else if (Audio266235.this.autoPlayFirstTrack) {
                    Audio266235.this.playTrack(0);
                    Audio266235.this.autoPlayFirstTrack = false;
                }

            }
        }

        // Only the bound flag is reset here; the audioService reference stays set until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio266235.this.serviceBound = false;
        }
    };
    /**
     * Connection to the download cache service, which the download, cancel, reset and delete
     * context menu actions and AudioLoadTask use when it is bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio266235.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio266235.this.cacheBound = true;
            // selectFile is called before mergeAndDelete, so the service has its cache file chosen
            // before it is given this screen's own cache file name.
            Audio266235.this.audioCacheService.selectFile("audio_cache.dat");
            Audio266235.this.audioCacheService.mergeAndDelete("Audio266235_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio266235.this.cacheBound = false;
            // A lost cache connection also drops playlistLoader.
            Audio266235.this.playlistLoader = null;
        }
    };

    public Audio266235() {
    }

    /**
     * RecyclerView reports -1 for a row with no adapter position, so negative positions are
     * ignored instead of reaching the playlist.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Selects the track, hands the playlist to the service and starts it with the play action and
     * index. The item comes from the adapter, so a position the adapter cannot resolve, or a
     * service not yet connected, plays nothing and leaves only the playlist index moved.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // getAdapter can be null before setupAdapter has run.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            // Both the action and the target class are taken from the service instance, so the
            // intent reaches the class that is actually bound.
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            this.startService(serviceIntent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            this.titleView = null;
            // startService keeps the service running on its own; the extra bind re-attaches the
            // activity when the connection was lost after a disconnect.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the row position; onContextItemSelected reads both back. Invalid positions get no
     * menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(com.evretec.ringtones.R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio, since setAsSound refuses
            // ringtones on devices without telephony.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, com.evretec.ringtones.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, com.evretec.ringtones.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, com.evretec.ringtones.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, com.evretec.ringtones.R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Expands the refresh item's action view, which shows the spinner, and clears the deferred
     * request once the item exists.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressVisible = false;
        } else {
            // The menu item is not ready yet; start the spinner once the options menu is created.
            this.progressVisible = true;
        }

    }

    /**
     * Collapses the spinner if the menu item exists and always clears the deferred request, so a
     * later menu creation does not restart it.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressVisible = false;
    }

    /**
     * Stores the pending pair first, because the permission result comes back asynchronously and
     * onRequestPermissionsResult needs the track. Request codes 1, 2 and 3 map to sound types 1, 2
     * and 4: choosing alarm sends code 3 and ends in setAsSound(position, 4).
     */
    private void requestRingtonePermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = position;
        // A result other than 0 (PERMISSION_GRANTED) means storage write access has not been
        // granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the user sees an explanation
            // first, and only OK asks the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.evretec.ringtones.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio266235.this.pendingPermissionRequest = -1;
                                Audio266235.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, which still equals the one passed
                                // in, so the result is routed to the same sound type.
                                ActivityCompat.requestPermissions(Audio266235.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio266235.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio266235.this.pendingPermissionRequest = -1;
                                Audio266235.this.pendingPermissionTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio266235.this.pendingPermissionRequest = -1;
                        Audio266235.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult with this same code; the
                // pending pair stays set until then.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is applied at once and the pending pair is
            // cleared.
            switch (requestCode) {
                case 1:
                    this.setAsSound(position, 1);
                    break;
                case 2:
                    this.setAsSound(position, 2);
                    break;
                case 3:
                    this.setAsSound(position, 4);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }

    }

    /**
     * On Android M and later, changing system sounds requires the user to allow writing settings
     * on a system screen. The pending pair is stored first, and OK opens that screen for this
     * package with request code 50, which onActivityResult handles by re-entering
     * requestRingtonePermission.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = position;
        this.showConfirmDialog(this.getString(com.evretec.ringtones.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio266235.this.pendingPermissionRequest = -1;
                        Audio266235.this.pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The intent data names this package, so the settings screen opens on this
                        // app's own switch.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        Audio266235.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio266235.this.pendingPermissionRequest = -1;
                        Audio266235.this.pendingPermissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio266235.this.pendingPermissionRequest = -1;
                Audio266235.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside, so every way of leaving clears or
     * continues the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The playlist is handed over through a static setter on the manager before the service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266235.PlaylistManager.action.SAVE", null, this, Audio266235_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266235_playlist.json");
        // This must happen before startService, since the manager takes the playlist to save from
        // this static slot.
        Audio266235_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The maximum age is passed to the manager with the file name; the answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266235.PlaylistManager.action.LOAD", null, this, Audio266235_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266235_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Builds an empty playlist shell carrying name, source, the current shuffle and repeat modes
     * and an id, publishes it as the manager's current playlist, and asks the manager to fill it
     * from the four resource arrays. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266235.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio266235_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266235/playlist_35";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // The id is the activity class name, the same value onCreate gives a directly built
        // playlist, so both ways of building produce the same id.
        expander.id = this.getClass().getName();
        Playlist p = expander.build();
        Audio266235_PlaylistManager.setCurrentPlaylist(p);
        // The four arrays are matched by index: entry n of the files, titles, descriptions and
        // types arrays together describe track n.
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", com.evretec.ringtones.R.array.Audio266235_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", com.evretec.ringtones.R.array.Audio266235_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.evretec.ringtones.R.array.Audio266235_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.evretec.ringtones.R.array.Audio266235_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266235_playlist.json");
        // Asking the manager to save after expanding is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist on later calls, then
     * restores the saved scroll position and performs any pending auto-play. Both playlist
     * deliveries and the direct build in onCreate come through here.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            // The adapter is given this activity three times: as click listener, item click
            // listener and context menu listener.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.evretec.ringtones.R.layout.audio_list_row_audio266235));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            // Auto-play needs both a playlist and a connected service; when the service is not yet
            // bound the flags stay set for onServiceConnected.
            if (this.playlist != null && this.audioService != null) {
                boolean unexpired;
                if (this.autoPlayTrack >= 0) {
                    unexpired = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different playlist; a pause on this same playlist is
                    // left for the user to resume.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !unexpired) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayFirstTrack) {
                        // With no auto-play requested there is nothing to do, and
                        // autoPlayFirstTrack is already false.
                        return;
                    }

                    unexpired = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !unexpired) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayFirstTrack = false;
            }

        }
    }

    /**
     * The stored preference wins; the playlist and then the service are consulted only when the
     * preference loader returns null, and SEQUENTIAL is the last resort.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShufflePreference();
        // loadShufflePreference substitutes SEQUENTIAL for a missing key, so this branch is
        // reached only when no preferences object is returned.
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatPreference();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the mode from a preferences file with a fixed name rather than the activity's own
     * preferences, with OFF as the default when the key is missing.
     */
    private Playlist.RepeatMode loadRepeatPreference() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            String repeatModeName = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePreference() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            String shuffleModeName = pref.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, persists it under REPEAT_MODE so
     * getRepeatMode returns it next time, and shows the message if one is given; menu callers pass
     * null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences pref = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk before any later read of
                // the preference.
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusMessage != null && statusMessage.length() > 0) {
                // A single Toast is created lazily and reused, so quick repeated taps replace the
                // text instead of queueing several toasts.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(statusMessage);
                    this.toast.show();
                }
            }

        }
    }

    /**
     * Same sequence as setRepeatMode for the shuffle mode: service, playlist, the SHUFFLE_MODE
     * preference, then an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setShuffleMode(shuffleMode);
        }

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences pref = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(statusMessage);
                this.toast.show();
            }
        }
    }

    /**
     * The index lives in the activity's private preferences under "listIndex" and defaults to 0,
     * so a first run starts at the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row so setupAdapter can return to it; onPause and the refresh
     * action call this before the list may be rebuilt.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is completely visible, for example an empty list, and is
            // stored as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    e.commit();
                }

            }
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
     * lazily because playTrack and onStop drop the cached reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = this.findViewById(com.evretec.ringtones.R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is installed directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Playlist.prepare() runs before matches is evaluated.
                Playlist.prepare();
                // If the service's list matches the activity's list, the index search is skipped
                // and only the playback state is copied before the hand-over.
                if (!oldPlaylist.matches((Object) this.playlist)) {
                    // A service busy with a different playlist is left alone: the method returns
                    // without replacing the service's list.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is kept when the new list has the service's current item at
                    // the same place. Otherwise the item is searched, first as an item and then by
                    // URI: if a track was inserted ahead of the one playing at index 3, it is
                    // found at index 4.
                    int playingTrack = oldPlaylist.getCurrentIndex();
                    // A -1 index, or a different item at that index, both trigger the search.
                    if (playingTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(playingTrack), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingTrack = newPlaylist.indexOf(playingItem);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }

                    // An index that is still -1 after the search is invalid, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }

                // Copying the playback state lets the new list report the same play or pause state
                // as the one it replaces.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Returns true only for a non-null value that differs from the last stored one; null returns
     * false. onPrepareDialog passes a live stream's URI, and when it equals lastBadHtml the
     * network lookup is skipped.
     */
    private boolean isNewBadHtml(String html) {
        boolean newHtml = false;
        if (html != null) {
            if (!html.equals(this.lastBadHtml)) {
                newHtml = true;
            } else {
                newHtml = false;
            }
        }

        return newHtml;
    }

    /**
     * True only when a service is connected and holds the same playlist as this screen; the
     * broadcast receiver and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Assumes telephony when the system service is unavailable; only a reported phone type of 0
     * (PHONE_TYPE_NONE) counts as a device without a phone radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A Wi-Fi-only tablet typically reports type 0, which hides the ringtone entry and blocks
        // ringtone assignment in setAsSound.
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
     * a live stream and that a ringtone target has telephony, toasting the first failure.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the sound type
     * (1, 2 or 4).
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.evretec.ringtones.R.string.unable_to_set_live_stream, new Object[]{this.soundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, com.evretec.ringtones.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the work in the background; its outcome is broadcast as
                        // RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }

                } else {
                    Toast.makeText(this, com.evretec.ringtones.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.evretec.ringtones.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.evretec.ringtones.R.string.unable_to_set_no_external_storage, new Object[]{this.soundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Before Android M writing system settings needed no runtime grant, so true is returned; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean writeOk;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeOk = Settings.System.canWrite(this);
        } else {
            writeOk = true;
        }

        return writeOk;
    }

    /**
     * Maps sound types to display names: 1 is ringtone, 2 notification sound, 4 alarm sound. Type
     * 3 and any other value throw IllegalArgumentException, so callers must pass a converted type,
     * never a raw request code.
     */
    private String soundTypeName(int type) {
        int soundName;
        switch (type) {
            case 1:
                soundName = com.evretec.ringtones.R.string.ringtone;
                break;
            case 2:
                soundName = com.evretec.ringtones.R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                soundName = com.evretec.ringtones.R.string.alarm_sound;
        }

        return this.getString(soundName);
    }

    /**
     * Formats an item as the title followed by the non-empty album, artist and year in
     * parentheses, separated by commas, then wraps the result in the listening_to string. A title
     * "Chime" with album "Tones" and no artist or year gives "Chime (Tones)".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no album, artist or year the parentheses are left out and the title stands
                // alone.
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }

                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }

                    description = description + ")";
                } else {
                    description = title;
                }

                // For web links the URI is appended after a space, so shared text points to the
                // page.
                if (item.isWebLink()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            } else {
                // Without a title the URI is used alone; when both are empty the description stays
                // empty and only the listening_to template text remains.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The result is the formatted listening_to string, not the bare description.
        return this.getString(com.evretec.ringtones.R.string.listening_to, new Object[]{description});
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop need a connected service and
     * otherwise do nothing. Prev and next go through the service only while it plays this
     * playlist, and otherwise move the local selection. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case com.evretec.ringtones.R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 1;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Play resumes from the playlist's current index, or 0 when there is no
                        // playlist.
                        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        this.startService(intent);
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    return;
                case com.evretec.ringtones.R.id.pause:
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    return;
                case com.evretec.ringtones.R.id.stop:
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    return;
                case com.evretec.ringtones.R.id.prev:
                    // While the service is not playing this list, prev and next only move the
                    // selection, and redrawing the list shows the new current row.
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.evretec.ringtones.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case com.evretec.ringtones.R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        // The MANUAL reason is passed to advance, the same path the service's next
                        // action is asked to take.
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.evretec.ringtones.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case com.evretec.ringtones.R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle switches
                    // it back to SEQUENTIAL.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.evretec.ringtones.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.evretec.ringtones.R.string.audio_shuffle_is_off));
                    }
                    return;
                case com.evretec.ringtones.R.id.indicator_repeat:
                    // Each tap advances one step: OFF becomes ONE_TRACK, ONE_TRACK becomes
                    // ALL_TRACKS, and ALL_TRACKS returns to OFF, each with its own toast.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.evretec.ringtones.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.evretec.ringtones.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.evretec.ringtones.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }

                    return;
                default:
            }
        }
    }

    /**
     * The item id is the playlist position and the group id selects the action; a -1 id, or an
     * unknown group, goes to the base class. Every handled group returns true, whether or not
     * anything could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int groupID;
        // Groups 1 to 3 go through two gates in order: the system write-settings grant, then the
        // storage permission, and only then setAsSound.
        if (position != -1) {
            groupID = item.getGroupId();
            switch (groupID) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Without the write-settings grant the user is sent to the settings screen
                        // first; onActivityResult resumes with the storage permission step.
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // The share text comes from describeItem; the app-name fallback applies when
                    // that text is empty.
                    Intent shareIntent;
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String description = this.describeItem(audioItem);
                                // An empty text falls back to a listening_to message naming the
                                // app.
                                if (description.length() == 0) {
                                    description = this.getString(com.evretec.ringtones.R.string.listening_to, new Object[]{ThemeHelper.getAppName(this, this.accentColor)});
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, com.evretec.ringtones.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, com.evretec.ringtones.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item for onPrepareDialog, which starts the lookup when dialog 3 is
                // shown.
                case 6:
                    // Show the track info dialog for the selected item.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the item, then play it through the audio service.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each of the two pending intents gets its own code from
                            // RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The manager's action prefix and the playlist reload intent let the
                            // service rebuild this playlist if it has to start on its own.
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266235_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }
                            // The reload intent points at the same playlist file that savePlaylist
                            // writes.
                            Intent loadIntent = Audio266235_PlaylistManager.createLoadIntent(this, "Audio266235_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the service is started with the same data as DOWNLOAD
                                // intent extras, with AUTOPLAY set to true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // The application context is used, so the request does not
                                    // hold a reference to this activity.
                                    Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                analyticsEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            }

                            Toast.makeText(this, com.evretec.ringtones.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Group 12 downloads a remote, non-live track without playing it, through the
                // bound cache service if available or else a DOWNLOAD intent with AUTOPLAY set to
                // false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                } else {
                                    this.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download is only possible through a bound cache service; otherwise
                // the selection is consumed without effect.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the selected row.
                case 14:
                case 15:
                    this.playTrack(position);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the selected row is the service's current
                // track in this same playlist, which keeps a menu on another row from pausing
                // unrelated playback.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                // Group 18 resets the row: for the playing track it resets playback and zeroes the
                // cached size; for any other row it only zeroes the size, and only when the cache
                // service is bound. The list is redrawn only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean notify = false;
                        // For the playing track the size is zeroed only when the cache service is
                        // bound, but the list is redrawn either way.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            notify = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                            notify = true;
                        }

                        if (notify) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly when the cache service is bound or
                // else through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Keeps the share item, always on the action bar, only when shareOnActionBar is set, and keeps
     * the refresh item only when needRefreshAction is set. It then stores that item and starts any
     * spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.evretec.ringtones.R.menu.soundboard_list_options_menu, menu);
        // The nested null check repeats the outer one; the item ends up always shown on the action
        // bar with the share icon.
        if (this.shareOnActionBar) {
            MenuItem base = menu.findItem(com.evretec.ringtones.R.id.share);
            if (base != null) {
                base.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (base != null) {
                    base.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    base.setIcon(com.evretec.ringtones.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.evretec.ringtones.R.id.share);
        }

        // refreshMenuItem is set here and nulled when the action is removed, which is what
        // startRefreshSpinner checks to decide between expanding now and deferring.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.evretec.ringtones.R.id.refresh);
            if (this.progressVisible) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.evretec.ringtones.R.id.refresh);
        }

        // The base class receives the inflater as well as the menu, with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching the current mode before the menu is shown; OFF, and
     * any mode not listed, checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(com.evretec.ringtones.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // getRepeatMode reads the stored preference first, so the checkmark follows the
                // last saved choice.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuItemID = com.evretec.ringtones.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemID = com.evretec.ringtones.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = com.evretec.ringtones.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = repeatMenu.findItem(menuItemID);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; items not handled here, and shuffle or repeat items chosen
     * while there is no playlist, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean defaultHandling = true;
        int menuItemID = item.getItemId();
        switch (menuItemID) {
            case com.evretec.ringtones.R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Saving the scroll position before expanding lets setupAdapter restore it when
            // PLAYLIST_EXPANDED delivers the rebuilt list.
            case com.evretec.ringtones.R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // The mode menu items set modes silently by passing a null message, unlike the
            // indicator buttons, which toast.
            case com.evretec.ringtones.R.id.shuffle_mode_on:
                if (this.playlist != null) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                } else {
                    defaultHandling = false;
                }
                break;
            case com.evretec.ringtones.R.id.shuffle_mode_off:
                if (this.playlist != null) {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                } else {
                    defaultHandling = false;
                }
                break;
            // No current-track lookup is done; a toast says there is no current track.
            case com.evretec.ringtones.R.id.goto_current_track:
                Toast.makeText(this, com.evretec.ringtones.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.evretec.ringtones.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                } else {
                    defaultHandling = false;
                }
                break;
            case com.evretec.ringtones.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                } else {
                    defaultHandling = false;
                }
                break;
            case com.evretec.ringtones.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                } else {
                    defaultHandling = false;
                }
                break;
            // The share text comes from the service when it has a track, otherwise from the
            // playlist's current item, and finally falls back to a listening_to message with the
            // app name.
            case com.evretec.ringtones.R.id.share:
                String shareText = "";
                AudioItem audioItem;
                // The service's now-playing title is used unless it is empty or equals the
                // no_track placeholder; a web link item's URI is then appended after a space.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(com.evretec.ringtones.R.string.no_track))) {
                        shareText = this.getString(com.evretec.ringtones.R.string.listening_to, new Object[]{currentTitle});
                    }

                    audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    audioItem = this.playlist.getCurrentItem();
                    shareText = this.describeItem(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(com.evretec.ringtones.R.string.listening_to, new Object[]{ThemeHelper.getAppName(this, this.accentColor)});
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            default:
                defaultHandling = false;
        }

        return defaultHandling || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the two managed dialogs: 2 shows track details and 3 is the progress shown while
     * they are fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog renewDialog;
        switch (dialogID) {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.evretec.ringtones.R.layout.audio_track_info, null);
                renewDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.evretec.ringtones.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio266235.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio266235.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // The progress dialog is indeterminate, since the lookup reports no progress.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                renewDialog = progressDialog;
                progressDialog.setMessage(this.getString(com.evretec.ringtones.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running lookup and removes dialog 3, so the next
                        // showDialog(3) creates it again and runs onPrepareDialog with a new item.
                        if (Audio266235.this.trackInfoTask != null) {
                            Audio266235.this.trackInfoTask.cancel(true);
                            Audio266235.this.trackInfoTask = null;
                            Audio266235.this.pendingTrackItem = null;
                            Audio266235.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                renewDialog = super.onCreateDialog(dialogID);
        }

        return renewDialog;
    }

    /**
     * Called on every showDialog. For dialog 2 it fills the rows from the track fields. For dialog
     * 3 it starts the lookup for pendingTrackItem, so setting that field before showDialog(3) is
     * required.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The rows are filled only while showingTrackInfo is set and the view exists; otherwise
        // the dialog shows whatever it held before.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(com.evretec.ringtones.R.string.track_has_no_title));
                }

                // Each optional row has a heading, a divider line and a text view; all three are
                // shown when the value is non-empty and set to GONE otherwise. The same pattern
                // repeats for artist, album, year, the trackShoutcast text and the description.
                View promptView = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.artist_line);
                TextView data = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (promptView != null) {
                        promptView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(this.trackArtist);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (promptView != null) {
                        promptView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                promptView = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.album_heading);
                divider = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.album_line);
                data = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (promptView != null) {
                        promptView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(this.trackAlbum);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (promptView != null) {
                        promptView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                promptView = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.year_heading);
                divider = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.year_line);
                data = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (promptView != null) {
                        promptView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(this.trackYear);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (promptView != null) {
                        promptView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                promptView = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.shoutcast_line);
                data = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (promptView != null) {
                        promptView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(this.trackShoutcast);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (promptView != null) {
                        promptView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                promptView = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.description_heading);
                divider = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.description_line);
                data = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (promptView != null) {
                        promptView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (data != null) {
                        data.setText(this.trackDescription);
                        data.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would be clamped to the height before layout.
                        final ScrollView scrollView = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio266235.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (promptView != null) {
                        promptView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The item is copied into a final local so the callbacks keep it after
            // pendingTrackItem is cleared.
            final AudioItem showPendingItem = this.pendingTrackItem;
            if (showPendingItem != null) {
                if (showPendingItem.type.isLiveStream()) {
                    // When the stream URI equals the last recorded bad response, empty details are
                    // shown at once instead of querying the stream again.
                    if (!this.isNewBadHtml(showPendingItem.uri)) {
                        this.showTrackInfo(showPendingItem, TrackInfo2.empty());
                    } else {
                        this.pendingTrackItem = showPendingItem;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackInfo2 metadata) {
                                Audio266235.this.showTrackInfo(showPendingItem, metadata);
                            }

                            @Override
                            public final void onError(String html, int connectionStatus) {
                                // Only connection statuses -3 and -1 record the response text for
                                // isNewBadHtml.
                                if (connectionStatus == -3 || connectionStatus == -1) {
                                    Audio266235.this.lastBadHtml = html;
                                }

                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{showPendingItem.uri});
                    }
                } else {
                    this.pendingTrackItem = showPendingItem;
                    // When details arrive, the progress dialog is removed, title and description
                    // come from the item, and artist, album and year come from the metadata or
                    // become empty strings when there is none. The scroll offset is reset and the
                    // details dialog is shown.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo metadata) {
                            Audio266235.this.removeDialog(3);
                            Audio266235.this.pendingTrackItem = null;
                            Audio266235.this.trackTitle = showPendingItem.title;
                            if (metadata != null) {
                                Audio266235.this.trackArtist = metadata.artist;
                                Audio266235.this.trackAlbum = metadata.album;
                                Audio266235.this.trackYear = metadata.year;
                            } else {
                                Audio266235.this.trackArtist = "";
                                Audio266235.this.trackAlbum = "";
                                Audio266235.this.trackYear = "";
                            }

                            Audio266235.this.trackShoutcast = "";
                            Audio266235.this.trackDescription = showPendingItem.description;
                            Audio266235.this.trackInfoScrollY = 0;
                            Audio266235.this.showingTrackInfo = true;
                            Audio266235.this.trackInfoTask = null;
                            Audio266235.this.showDialog(2);
                        }
                    };
                    // Asset paths are relative to the playlist folder: a folder "sounds" and URI
                    // "bell.mp3" open "sounds/bell.mp3", while an empty or null folder leaves the
                    // URI unchanged.
                    if (showPendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        String fullAssetPath = showPendingItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fullAssetPath = folder + "/" + fullAssetPath;
                        }

                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, for example when it is stored compressed.
                        try {
                            AssetFileDescriptor afd = this.getAssets().openFd(fullAssetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio266235.this.removeDialog(3);
                                        Audio266235.this.pendingTrackItem = null;
                                        Audio266235.this.trackInfoTask = null;
                                        Audio266235.this.trackTitle = showPendingItem.title;
                                        Audio266235.this.trackArtist = "";
                                        Audio266235.this.trackAlbum = "";
                                        Audio266235.this.trackYear = "";
                                        Audio266235.this.trackShoutcast = "";
                                        Audio266235.this.trackDescription = showPendingItem.description;
                                        Audio266235.this.trackInfoScrollY = 0;
                                        Audio266235.this.showingTrackInfo = true;
                                        Audio266235.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{showPendingItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item the progress dialog is removed and a toast explains that no
                // details are available; posting defers the removal until onPrepareDialog has
                // returned.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio266235.this.removeDialog(3);
                        Toast.makeText(Audio266235.this, com.evretec.ringtones.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Clears the task and the pending item right away, then posts the UI update to the main
     * thread, since the stream callbacks may not run there.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio266235.this.removeDialog(3);
                    // TrackInfo2.empty() is compared by identity, so only the shared empty
                    // instance counts as no metadata.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line: item "Radio" with
                        // song "Tune" becomes "Radio", an empty line, then "Tune", using the
                        // platform line separator.
                        Audio266235.this.trackTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                        // The text is five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // own string resource.
                        Audio266235.this.trackShoutcast = Audio266235.this.getString(metadata.status != 0 ? com.evretec.ringtones.R.string.metadata_status_online : com.evretec.ringtones.R.string.metadata_status_offline) + separator + Audio266235.this.getString(com.evretec.ringtones.R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + separator + Audio266235.this.getString(com.evretec.ringtones.R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + separator + Audio266235.this.getString(com.evretec.ringtones.R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + separator + Audio266235.this.getString(com.evretec.ringtones.R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        Audio266235.this.trackTitle = item.title;
                        Audio266235.this.trackShoutcast = "";
                    }

                    Audio266235.this.trackArtist = "";
                    Audio266235.this.trackAlbum = "";
                    Audio266235.this.trackYear = "";
                    Audio266235.this.trackDescription = item.description;
                    Audio266235.this.trackInfoScrollY = 0;
                    Audio266235.this.showingTrackInfo = true;
                    Audio266235.this.showDialog(2);
                    Audio266235.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * After the base class's delayed ad work, a content ad is loaded into the contentAdLayout
     * container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.evretec.ringtones.R.id.contentAdLayout));
    }

    /**
     * Saves the track info fields, the refresh flags and the status text so onCreate can rebuild
     * dialogs and menu state after the activity is re-created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present; onCreate treats its presence as a reason
        // to reload the playlist at once.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is showing;
        // otherwise the key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.evretec.ringtones.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressVisible);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play index on a fresh start, and then
     * obtains a playlist. It asks the manager to load one when the list is expandable, builds it
     * at once when not, and waits for the manager's broadcast when a load or expansion is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.evretec.ringtones.R.string.Audio266235_activity_title);
        this.recyclerView = this.findViewById(com.evretec.ringtones.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // accentColor is still -1 on a new instance, so the theme color is fetched here.
        if (this.accentColor == -1) {
            this.accentColor = ThemeHelper.getThemeColor(this);
        }

        // True when a track info lookup was in flight before re-creation; it makes the playlist
        // load ignore any cached age.
        boolean newListFromIntent = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                newListFromIntent = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // First-track auto-play is off for every creation; only an explicit index from the intent
        // triggers playback.
        this.autoPlayFirstTrack = false;
        // When the manager is already loading or expanding, no new request is made; its pending
        // broadcast supplies the playlist.
        if (!Audio266235_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.evretec.ringtones.R.array.Audio266235_track_types, com.evretec.ringtones.R.array.Audio266235_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                // The usual limit is one day (86,400,000 ms); a restored dialog or pending lookup
                // sets it to 0.
                if (this.showingTrackInfo || newListFromIntent) {
                    maxAgeMillisecs = 0;
                }

                this.loadPlaylist(maxAgeMillisecs);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays
                // with the stored shuffle and repeat modes, and is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266235/playlist_35";
                expander = expander.addTracks(this, com.evretec.ringtones.R.array.Audio266235_track_files, com.evretec.ringtones.R.array.Audio266235_track_titles, com.evretec.ringtones.R.array.Audio266235_track_descriptions, com.evretec.ringtones.R.array.Audio266235_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.setupAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed so the refresh action appears; after a
            // restart they come from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.evretec.ringtones.R.array.Audio266235_track_types, com.evretec.ringtones.R.array.Audio266235_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner is restarted for an expansion still running, and PLAYLIST_EXPANDED will
            // stop it.
            if (Audio266235_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.evretec.ringtones.R.id.contentAdLayout));
        // The rotation at creation time is recorded so onPause can tell a rotation from leaving
        // the screen.
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }

    }

    /**
     * Supplies the layout to the base activity, whose onCreate is expected to call this before the
     * findViewById calls that follow it.
     */
    @Override
    protected void setContentView() {
        this.setContentView(com.evretec.ringtones.R.layout.audio_main);
    }

    /**
     * Reads the player type, binds the soundboard service if no bind is done or pending, and
     * registers the three local receivers. onStop undoes the bind and the registrations in the
     * same order.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter statusIntentFilter;
        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so a start after a stop registers again exactly once.
        if (this.audioServiceReceiver == null) {
            statusIntentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            statusIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, statusIntentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            statusIntentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, statusIntentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            statusIntentFilter = new IntentFilter("com.evretec.ringtones.Audio266235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.evretec.ringtones.Audio266235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.evretec.ringtones.Audio266235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.evretec.ringtones.Audio266235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.evretec.ringtones.Audio266235.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, statusIntentFilter);
            }
        }

    }

    /**
     * When the activity returns from the background with an expandable list, the manager's stored
     * status decides the next step: EXPANDED re-expands and SAVED reloads with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            // Any other status triggers neither a reload nor an expansion.
            PlaylistStatus status = Audio266235_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when the user leaves while audio plays, unless the pause comes from a
     * rotation, then saves the list position. configChanging is cleared here, so it only covers
     * the destroy and leave-hint callbacks of one configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            WindowManager wm = (WindowManager) this.getSystemService("window");
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                // Only stop playback when the pause is not caused by a rotation.
                if (this.initialRotation == currentRotation) {
                    Intent pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
        }

        // The position is saved on every pause, so onCreate and setupAdapter can return to it.
        this.saveScrollPosition();
        this.configChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * load task, unbinds the service, and unregisters and nulls the receivers so onStart can
     * register them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy keeps two writes of the same playlist file
        // from overlapping.
        if (this.playlistExpandable && !Audio266235_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        // The bound flag and the starting flag are reset together so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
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

        // Cached views are dropped and looked up again on next use.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Stops playback on a real exit but not during a configuration change, and cancels any running
     * lookup before releasing the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
        }

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The framework calls this during a configuration change before destroying the activity, so
     * setting the flag here lets onDestroy keep playback going.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the user leaves on purpose, for example with the home button; playback is
     * stopped unless a configuration change is underway.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
        }

    }

    /**
     * Maps request codes to sound types (1 to 1, 2 to 2, 3 to 4) and applies the sound to the
     * stored track only when the first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, including denials and codes handled by
        // the base class.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. If writing is now allowed and a request is
     * still pending, the storage permission step runs next, which may show its own prompt;
     * otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    // Both values must be set; a cleared pair means the user backed out earlier,
                    // so nothing is resumed.
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                        this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionTrack = -1;
                }
                break;
            default:
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch accent of -1 is ignored, so toolbarColor keeps its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int statusBarColor) {
        if (accentColor != -1) {
            this.toolbarColor = accentColor;
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.evretec.ringtones.R.string.Audio266235_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Produces "soundboard_event" from the lower-cased activity type.
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio266235.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.evretec.ringtones.R.array.activity_000_classes);
    }

    /**
     * External storage counts as available only when its state is "mounted"
     * (Environment.MEDIA_MOUNTED).
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the current playback
     * state, and returns whether any entry changed so onPostExecute can redraw the list. The
     * activity field must be set before execute, because doInBackground dereferences it.
     */
    final class AudioLoadTask extends AsyncTask {
        Audio266235 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean fileOnDisk;
            // A playlist and a bound cache service are both required; without either, the pass
            // reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in for the
                    // playing item so no row matches it.
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playingThisPlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int trackCount = this.activity.playlist.size();
                    boolean anyChanged = false;

                    // isCancelled is checked on every iteration, so cancelling in onStop ends the
                    // loop early.
                    for (int trackNumber = 0; trackNumber < trackCount && !this.isCancelled(); ++trackNumber) {
                        AudioItem item = this.activity.playlist.getItem(trackNumber);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameItem(playingItem);
                            boolean depersistOK;
                            CacheItem.CacheState cacheState;
                            // Only URIs the cache service already knows are reconciled.
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only when caching is enabled and its
                                // file still exists on disk; otherwise it is unpinned and the pass
                                // counts a change.
                                if (cacheItem.pinned) {
                                    depersistOK = false;
                                    if (keepCached && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            depersistOK = true;
                                        }
                                    }

                                    if (!depersistOK) {
                                        this.activity.audioCacheService.setItemPinned(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    depersistOK = false;
                                    if (keepCached && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            depersistOK = true;
                                        }
                                    }

                                    if (depersistOK) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyChanged = true;
                                }

                                // The state is read from the cacheItem fetched before the updates
                                // above, so a reset to NONE in this iteration does not affect the
                                // checks below.
                                cacheState = cacheItem.state;
                                // With auto-download on, queued entries for remote, non-live
                                // tracks are started now.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            this.activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isPlayingItem) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The playing item gets its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves the entry untouched and records no change.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                anyChanged = true;
                            }
                        }
                    }

                    changed = anyChanged;
                } else {
                    // Without a connected audio service only the pinned and downloaded
                    // reconciliation runs; playback marks are left as they are.
                    int trackCount = this.activity.playlist.size();

                    for (int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    fileOnDisk = false;
                                    if (keepCached && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileOnDisk = true;
                                        }
                                    }

                                    if (!fileOnDisk) {
                                        this.activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileOnDisk = false;
                                    if (keepCached && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileOnDisk = true;
                                        }
                                    }

                                    if (fileOnDisk) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        /**
         * The Boolean from doInBackground is redrawn only if the task was not cancelled and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object changed) {
            boolean result = ((Boolean) changed).booleanValue();
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions broadcast by
     * SetRingtoneService; it compares the incoming action with those names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded list is adopted, given the stored modes,
     * synced into the service, shown and saved; a failed load falls back to expansion; an expanded
     * list is adopted the same way without saving and stops the spinner; an expansion error also
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist oldPlaylist;
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.evretec.ringtones.Audio266235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the activity's previous list; a service holding no list also counts as
                // playing this one.
                boolean wasPlayingThisPlaylist = false;
                if (Audio266235.this.audioService != null) {
                    oldPlaylist = Audio266235.this.audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(Audio266235.this.playlist)) {
                        wasPlayingThisPlaylist = true;
                    }
                }

                repeatMode = Audio266235.this.getRepeatMode();
                shuffleMode = Audio266235.this.getShuffleMode();
                newPlaylist = Audio266235_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored repeat and shuffle modes are read before the swap and reapplied,
                    // so a freshly loaded file does not override the user's choices.
                    Audio266235.this.playlist = newPlaylist;
                    Audio266235.this.playlist.repeatMode = repeatMode;
                    Audio266235.this.playlist.shuffleMode = shuffleMode;
                    Audio266235.this.syncServicePlaylist(Audio266235.this.playlist);
                    Audio266235.this.setupAdapter();
                    // Saving right after a load keeps the saved file in step with the modes just
                    // reapplied.
                    Audio266235.this.savePlaylist();
                    if (wasPlayingThisPlaylist) {
                        Audio266235.this.audioService.setPlaylist(Audio266235.this.playlist);
                        Audio266235.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist is rebuilt from the resource arrays.
                Audio266235.this.expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as the loaded case, but without savePlaylist, because
                // expandPlaylist asked the manager to save after expanding.
                boolean wasPlayingThisPlaylist = false;
                if (Audio266235.this.audioService != null) {
                    oldPlaylist = Audio266235.this.audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(Audio266235.this.playlist)) {
                        wasPlayingThisPlaylist = true;
                    }
                }

                repeatMode = Audio266235.this.getRepeatMode();
                shuffleMode = Audio266235.this.getShuffleMode();
                newPlaylist = Audio266235_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio266235.this.playlist = newPlaylist;
                    Audio266235.this.playlist.repeatMode = repeatMode;
                    Audio266235.this.playlist.shuffleMode = shuffleMode;
                    Audio266235.this.syncServicePlaylist(Audio266235.this.playlist);
                    Audio266235.this.setupAdapter();
                    // When the service was on this playlist, or had none, it receives the new list
                    // even if syncServicePlaylist returned early.
                    if (wasPlayingThisPlaylist) {
                        Audio266235.this.audioService.setPlaylist(Audio266235.this.playlist);
                        Audio266235.this.audioService.playerType = 1;
                    }
                }

                Audio266235.this.stopRefreshSpinner();
            } else if ("com.evretec.ringtones.Audio266235.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio266235.this.stopRefreshSpinner();
                            break;
                        default:
                    }
                }
            }

        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this screen's playlist.
     * STATE_CHANGED redraws the list, POSITION_CHANGED updates the seek bar and elapsed time, and
     * ERROR shows the message as status text. The other registered actions reach this method but
     * change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast about another playlist is ignored entirely, so another screen's playback
            // does not move this screen's controls.
            if (Audio266235.this.isPlayingThisPlaylist()) {
                if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                    int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Audio266235.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio266235.this.seekBar != null) {
                        int progress = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                        Audio266235.this.seekBar.setProgress(progress);
                        if (Audio266235.this.currentTimeView == null) {
                            Audio266235.this.currentTimeView = Audio266235.this.findViewById(com.evretec.ringtones.R.id.time_current);
                        }

                        if (Audio266235.this.currentTimeView != null) {
                            Audio266235.this.currentTimeView.setText(TimeFormatter.format(progress));
                        }
                    }
                } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                    String statusMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                    if (statusMessage != null) {
                        Audio266235.this.setStatusText(statusMessage);
                    }
                }

            }
        }
    }
}
