/*
 * Presents a soundboard playlist in a RecyclerView, plays its tracks through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it, view
 * its track info or manage its cached download. A playlist that cannot be expanded is built
 * straight from resource arrays in onCreate. An expandable one is loaded or expanded
 * asynchronously by Audio266259_PlaylistManager; the results come back as local broadcasts to
 * PlaylistManagerReceiver and are passed to the service through syncServicePlaylist. onStart binds
 * the service and registers three receivers, and onStop undoes each of these steps. Setting a
 * sound runs a permission chain that carries its request in pendingRequestCode and
 * pendingTrackIndex. Track info is fetched behind progress dialog 3 and shown in dialog 2, and its
 * fields are kept in instance state across recreation.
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

import java.io.File;
import java.io.IOException;

public class Audio266259 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Looked up in onCreate. Several handlers and receivers call getAdapter on it without a null
     * check, so it must be set before any click, menu or broadcast callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist, or null until onCreate builds it or a manager broadcast delivers
     * it. When the service already holds an equivalent playlist, onServiceConnected replaces this
     * with the service's instance so both share one current index.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers it, and onStop unregisters and nulls it, so null also means "not registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by the service connection and cleared only in onDestroy. Unbinding in onStop leaves this
     * reference in place, so most handlers test it rather than audioServiceBound.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * Kept only when onCreateOptionsMenu retained the refresh item, which happens when
     * refreshNeeded is set; null otherwise. showRefreshAction and hideRefreshAction expand or
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu can
     * replay the spinner once the item is available. It is saved in instance state under
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists. It decides whether the refresh item stays in the options menu
     * and is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True from the moment a lookup fills the track info fields until dialog 2 is dismissed with
     * OK or cancelled. When it is restored as true, onCreate loads the saved playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of dialog 2. onPrepareDialog fills it in, and onSaveInstanceState reads
     * its scroll position from it.
     */
    private View trackInfoView;
    // for restore instance
    int trackInfoScrollY;
    /**
     * Contents of dialog 2, together with trackInfoScrollY above. Callbacks write them before
     * showDialog(2), and onPrepareDialog reads them, hiding the heading, divider and text of any
     * row whose value is null or empty. All of them survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only while a lookup behind dialog 3 is
     * pending, and it is saved as "GettingTrackInfo" so that a recreated activity can resume that
     * lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. Cancelling dialog 3 or destroying the activity cancels it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup reported error code -3 or -1.
     * onPrepareDialog skips a new lookup for that same URI. Being volatile, a write from the task
     * callback is visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource track list can be expanded. When true, the playlist comes from the
     * manager service instead of being built in onCreate, onStop saves it and onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Last error text shown in the title view. It is saved and shown again after recreation.
     */
    private String statusText;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Looked up lazily. onStop and playTrack null it so the next use finds the view again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * -1 means unset. onCreate fills it from ThemeHelper.getThemeColor once, and share text passes
     * it to ThemeHelper.getAppName for the fallback label.
     */
    int listenerIndex = -1;
    // saved state
    private int pendingRequestCode = -1; // 1, 2 or 3
    private int pendingTrackIndex = -1;
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int lastRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * audioServiceStarted turns true when a bind is requested and audioServiceBound when the
     * connection arrives. onStart checks both so that no second bind is issued while one is still
     * pending. onStop resets both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Set only by audioCacheServiceConnection. While it is null, download, delete and
     * download-and-play requests are sent to AudioCacheService as intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private ServiceConnection audioCacheServiceConnection;
    private PlaylistLoader playlistLoader;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A single reused Toast, so rapid repeat or shuffle changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int initialX = -536870913;
    private int initialY = -536870913;
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity, which is the main thread. Posted runnables therefore run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track to play automatically, taken from the "AutoPlayTrack" extra on a fresh start; -1 means
     * none. It is consumed once, by whichever of onServiceConnected or refreshPlaylistView first
     * runs with both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    /**
     * Refreshes the seek bar and time label, then reposts itself every 1000 ms while the service
     * is playing. Once playback stops or pauses, the chain ends and something must post it again.
     */
    private Runnable progressRunnable;
    private BlinkTimer blinker;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
     * during a configuration change, and cleared in the next onPause. While it is true, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainedInstance;

    /**
     * Builds the service connections and the two timer runnables up front. They capture the
     * activity, so they can read and write its fields directly.
     */
    public Audio266259() {
        super();
        this.audioServiceConnection = new ServiceConnection() {
            // Called once the audio service is bound; hands the playlist to the
            // service and starts any pending auto play.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Both connections cast the binder to ServiceBinder, so binding to a service that
                // returns any other binder fails here with ClassCastException.
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                audioServiceBound = true;
                // If the playlist has not been built or loaded yet, nothing is handed over here,
                // and pending auto play is left to refreshPlaylistView once the playlist arrives.
                if(playlist != null && audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if(playlist != null && playlist.size() != 0) {
                        // if the audio service already holds this playlist, take over
                        // the service's instance
                        if(Audio266259.this.playlist.isSamePlaylist(playlist)) {
                            // Adopting the service's instance keeps the current index and playback
                            // state the service is already using, for example a track still
                            // playing after the activity was recreated.
                            Audio266259.this.playlist = playlist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            // update the adapter to use the updated playlist
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // otherwise, initialize the service's playlist to the one we just created in
                        // onCreate()
                        audioService.setPlaylist(Audio266259.this.playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track index wins over the generic pending flag, which starts at
                    // track 0. Both are cleared so that refreshPlaylistView does not start
                    // playback a second time.
                    if(autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if(autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps pointing at the old service object
                // until onDestroy.
                audioServiceBound = false;
            }
        };
        this.audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                // Holds the cache service for the context menu download actions and CacheSyncTask,
                // which otherwise fall back to starting AudioCacheService with intents.
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                audioCacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio266259_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioCacheBound = false;
                playlistLoader = null;
            }
        };
        // Each tick flips the time label between visible and invisible, and does nothing until the
        // label has been looked up.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // A position of -1 from the service means there is no position. The bar still receives -1,
        // but the label is reset to "0:00" instead of being formatted.
        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                if(audioService != null && seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if(currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if(currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if(currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if(currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Rescheduling only while playing is what ends the one-second loop, so a
                    // paused track leaves the bar at its last position.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position goes
     * straight to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
        soundboardEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled) {
                // A ringtone is only offered on devices that report a phone type. Notification and
                // alarm sounds are offered everywhere.
                if(hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266259_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from checkSettingsPermissionAndSave. resultCode is not read; the code asks
     * the system again through canWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    // User granted "Edit system settings", now see if we
                    // need to ask for file permissions
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Once write-settings is granted, the same pending request continues to
                        // the storage permission step, which finally calls setRingtoneAt.
                        checkStoragePermissionAndSave(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // User denied "Edit system settings,"
                    // reset to the default state
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent as intents to the
     * service's start command. Previous and next go to the service only while it holds this
     * playlist; otherwise they just move the local index.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }
        int id = v.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, the play request asks for track 0.
                int currentTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                soundboardEvent();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                // send an Intent to the service's onStartCommand() method.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                // send an Intent to the service's onStartCommand() method.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if(id == R.id.prev) {
            if(isPlaylistPlaying()) {
                // send an Intent to the service's onStartCommand() method.
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlaylistPlaying()) {
                // send an Intent to the service's onStartCommand() method.
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. setShuffleMode pushes the new mode to the
            // service and the playlist, stores it and shows the message.
            Playlist.ShuffleMode current = currentShuffleMode();
            String message;
            if(current == Playlist.ShuffleMode.SEQUENTIAL) {
                current = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                current = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(current, message);
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            // Each step is stored and announced through setRepeatMode.
            Playlist.RepeatMode current = currentRepeatMode();
            String message;
            switch(current) {
                case OFF:
                    current = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(current, message);
                    break;
                case ONE_TRACK:
                    current = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(current, message);
                    break;
                case ALL_TRACKS:
                    current = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(current, message);
                    break;
            }
        }
    }

    /**
     * The item id is the track position and the group id is the action, as set when the menu was
     * built. An id of -1 means no track position was attached, so the item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch(id) {
            // Groups 1 to 3 set a system sound. Without write-settings access, the settings
            // permission is requested first, and onActivityResult later continues to the storage
            // check with the same code and index.
            case 1:
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermissionAndSave(1, index);
                    } else {
                        checkSettingsPermissionAndSave(1, index);
                    }
                }
                break;
            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermissionAndSave(2, index);
                    } else {
                        checkSettingsPermissionAndSave(2, index);
                    }
                }
                break;
            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermissionAndSave(3, index);
                    } else {
                        checkSettingsPermissionAndSave(3, index);
                    }
                }
                break;
            // Shares a text label for the chosen track. A missing playlist or item shows an error
            // toast instead of opening the chooser.
            case 4:
                if(shareMenuEnabled) {
                    int errorResId = -1;
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, listenerIndex));
                            }
                            // Show an Android "share" dialog
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if(errorResId != -1) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3. The lookup itself starts in
            // onPrepareDialog, which reads trackInfoItem.
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play. A play intent for this track is wrapped in a PendingIntent and
            // given to the cache service along with the download request. Live streams and
            // non-downloadable items are ignored.
            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // With flags 0, a PendingIntent whose request code and intent match an
                        // existing one returns that older token with its old extras, which would
                        // give every download the first track's index.
                        final int reqCode = RequestCodes.next();
                        Playlist newPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (newPlaylist != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", newPlaylist.id);
                        }
                        String managerName = Audio266259_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                managerName);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio266259_PlaylistManager.createLoadIntent(this,
                                "Audio266259_playlist.json");
                        // The load PendingIntent carries the manager's load request for
                        // "Audio266259_playlist.json" inside the play intent.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        final PendingIntent controlIntent = PendingIntent.getService(this,
                                reqCode, playIntent, 0);
                        if (controlIntent != null) {
                            // A bound cache service takes the call directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                            // control PendingIntent attached.
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, controlIntent);
                            } else {
                                Intent controlSetIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                controlSetIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                        audioItem.uri);
                                controlSetIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                controlSetIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                        controlIntent);
                                startService(controlSetIntent);
                            }
                            soundboardEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. Live streams and non-downloadable items are ignored, as in group 11.
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent controlSetIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            controlSetIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                    audioItem.uri);
                            controlSetIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(controlSetIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this group does nothing.
            case 13:
                if(playlist != null) {
                    if(audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(index);
                soundboardEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so a menu on any other row changes nothing.
            case 16:
                if(audioService != null) {
                    if (playlist != null) {
                        // Only the current track of the playing playlist can be paused
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17:
                if(audioService != null) {
                    if (playlist != null) {
                        // Only the current track of the playing playlist can be stopped
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            // Resets the chosen track. If it is the service's current track, the player is reset
            // first. In both branches, the cached size is set to 0 when the cache service is
            // bound, and the list is then redrawn. When the row is not current and there is no
            // cache service, nothing changes.
            case 18:
                if(audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        boolean isPlaylistChanged = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if(audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            isPlaylistChanged = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            isPlaylistChanged = true;
                        }
                        if(isPlaylistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached file, either directly or through a DELETE intent to
            // AudioCacheService.
            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its feature flag is off or the item was
        // missing, so the menu event is treated as consumed.
        return true;
    }

    /**
     * Order matters here: the recycler view and layout manager must exist before
     * refreshPlaylistView, and saved flags are restored before the playlist branch reads
     * showingTrackInfo and the restored item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266259_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only set once per instance, so a value already present is kept.
        if(listenerIndex == -1) {
            listenerIndex = ThemeHelper.getThemeColor(this);
        }

        // Whether track info was being shown or fetched before the restart
        boolean isLive = false;
        // A restored trackInfoItem means a lookup was pending when the activity was destroyed.
        // That marks isLive, which forces a fresh playlist load below, and the restored item lets
        // dialog 3 resume the lookup.
        if(savedInstanceState != null) {
            boolean savedShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                isLive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written into the title view straight away.
            if(statusText != null) {
                showStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check Intent for extras
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so auto play does not repeat when the
        // activity is recreated.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here so only autoPlayTrackIndex can trigger playback right after creation.
        autoPlayPending = false;
        // If the playlist manager has no playlist yet, either load it
        // asynchronously (expandable playlists) or build it from the resources.
        if(!Audio266259_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded through the manager, and the result arrives later as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266259_track_types,
                    R.array.Audio266259_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                // If not on orientation change and not resuming after doing
                // track info then try to load from saved file, but only use if
                // not expired
                long maxAgeMillis = (showingTrackInfo || isLive ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable case: the playlist is built synchronously from four parallel
                // resource arrays with the stored shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266259/playlist_59";
                expander = expander.addTracks(this, R.array.Audio266259_track_files,
                        R.array.Audio266259_track_titles, R.array.Audio266259_track_descriptions,
                        R.array.Audio266259_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                // The class name serves as the playlist id, and expandPlaylist sets the same id on
                // the playlist it builds.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, no second load is started. On a fresh start the
            // flags are recomputed here; after recreation they already came from the bundle.
            if(savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266259_track_types,
                        R.array.Audio266259_track_files);
            }
            // Restores the spinner for an expansion that is still running. It is deferred through
            // progressWhenReady if the menu does not exist yet.
            if(Audio266259_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The baseline rotation that onPause uses to detect rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it is
     * fetched. Their contents and the fetch itself are set up in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing dialog 2 either way clears showingTrackInfo, so it is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling dialog 3 cancels the running task and removes the dialog, so
                        // the next showDialog(3) creates a new one. Nothing happens if no task was
                        // started.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is promoted to an always-visible action only when shareActionEnabled;
     * otherwise it is removed. The refresh item survives only for expandable playlists, and a
     * deferred spinner is replayed at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if(audioService != null && !retainedInstance) {
            if(audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. Repeat and shuffle items return false when there is no
     * playlist, which sends them on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save the current list position, then expand
                saveListPosition();
                expandPlaylist();
                soundboardEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                result = false;
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    result = true;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                result = false;
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    result = true;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                result = false;
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    result = true;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                if(playlist != null) {
                    result = true;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                if(playlist != null) {
                    result = true;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    // send an Intent to the service's onStartCommand() method.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                // Show an Android "share" dialog
                String shareText = "";
                // Prefers the service's now-playing title, adding the stream URI for remote items.
                // For example, title "Bell" on a remote item gives the listening_to text for
                // "Bell", then a space and the URI.
                if(audioService != null && audioService.isActive()) {
                    // The service has a current track
                    String title = audioService.getNowPlayingTitle();
                    // The no_track placeholder title is not treated as a real title.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(currentItem.isRemote()) {
                            String url = currentItem.uri;
                            if(shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += url;
                        }
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the playlist's current track
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(audioItem);
                }
                // Falls back to the listening_to text with the app name when nothing else produced
                // text.
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeHelper.getAppName(this, listenerIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            default:
                result = false;
                break;
        }
        // Unhandled items, and handled ones that reported false, are offered to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the screen goes to the background, and keeps it when the same display
     * rotation means a real exit. After a rotation from 0 to 1, for example, the rotations differ
     * and playback continues through the configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stop the playback unless the activity is only being rotated
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // Turn off if not rotating
                    if (lastRotation == rotation) {
                        // lastRotation is not updated here; the recreated activity records its own
                        // rotation in onCreate.
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }
        // Save the list position in the shared preferences
        saveListPosition();
        // Cleared on every pause, so only a retain call made after this pause can keep playback
        // alive in onDestroy.
        retainedInstance = false;
    }

    /**
     * For dialog 2, the stored fields are copied into the inflated view. For dialog 3, the lookup
     * matching the item type is started, and its callback later removes dialog 3 and shows dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each optional section, artist, album, year, stream details and description, follows
            // the same pattern: visible with its heading and divider when the value is non-empty,
            // otherwise all three are GONE.
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posting the scroll defers it until the view has been laid out;
                            // scrolling before layout would not take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            if(trackInfoItem != null) {
                final AudioItem pendingItem = trackInfoItem;
                if(pendingItem.type.isLive()) {
                    // A live item with a null URI, or one equal to the URI that last failed, skips
                    // the network lookup and shows only the title and description.
                    boolean shouldDelay = (pendingItem.uri == null || pendingItem.uri.equals(lastBadHtml));
                    if(!shouldDelay) {
                        // Get the stream metadata now
                        trackInfoItem = pendingItem;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 trackInfo) {
                                showTrackInfo(pendingItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int samples) {
                                // Only these two error codes record the URI as bad. Other errors
                                // leave lastBadHtml unchanged, so the next attempt tries the
                                // lookup again.
                                if (samples == -3 || samples == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // Kept in trackInfoTask so that cancelling dialog 3 or onDestroy can stop
                        // it.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        // Skip the lookup for a URL that already failed and
                        // show the dialog without stream metadata
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    // Get the track info now
                    trackInfoItem = pendingItem;
                    // Shared by the asset and remote tasks. A null result still opens the dialog,
                    // with empty artist, album and year.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            trackInfoItem = null;
                            trackInfoTitle = pendingItem.title;
                            if(trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            // Show the track info
                            showDialog(2);
                        }
                    };
                    if(pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String trackPath = pendingItem.uri;
                            String audioPath = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "sounds" and URI "bell.mp3" open "sounds/bell.mp3", while a null or
                            // empty folder uses the URI as is.
                            if(audioPath != null && !"".equals(audioPath)) {
                                audioPath += "/";
                                trackPath = audioPath + trackPath;
                            }
                            task.execute(getAssets().openFd(trackPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        // Show the track info
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live items are looked up by URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else {
                // Dialog 3 was shown with no item to fetch, as can happen after recreation. The
                // posted runnable removes it after this call returns and tells the user.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio266259.this,
                                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu item that matches the current mode. OFF is the default when the
     * mode is neither ONE_TRACK nor ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // The request codes equal pendingRequestCode, and pendingTrackIndex still holds the track,
        // because neither is reset when the prompt is shown.
        switch(requestCode) {
            // A cancelled request delivers empty arrays, so the length test must come before
            // reading grantResults[0].
            case 1:
                // If request is cancelled, the result
                // arrays are empty
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setRingtoneAt(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setRingtoneAt(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setRingtoneAt(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the default state
        pendingRequestCode = -1;
        // The pending request is cleared for every request code, including ones handed to the
        // superclass.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expandable playlist is refreshed according to the manager's
        // stored status: expanded again when EXPANDED, or reloaded with the one-day limit when
        // SAVED.
        if(playlistExpandable) {
            AdManager.refresh();
            // Get playlist status
            PlaylistStatus status = Audio266259_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Marks the coming destruction as a configuration change for onDestroy.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending lookup item is saved only while a lookup is in progress, so a finished
        // lookup is not resumed.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is shown. Otherwise the key is absent and
        // onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses BIND_AUTO_CREATE, so the service is created if it is not running.
        // audioServiceStarted is set before the connection arrives to block a duplicate bind.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            // Bind to the soundboard audio service
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers use LocalBroadcastManager, so they receive only broadcasts sent within
        // this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the expanded playlist if the manager has not saved it yet
        if(playlistExpandable && !Audio266259_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the playlist unless the manager is already saving or expanding it, so two
            // writes to the same file are avoided.
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Resetting both flags lets the next onStart bind again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        // Also clears progressWhenReady, so a spinner is not replayed after the menu is rebuilt.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchDarkColor, int swatchColor) {
        if(swatchDarkColor != -1) {
            toolbarColor = swatchDarkColor;
        }
    }

    /**
     * Called when the user leaves by their own action, such as pressing home. Playback stops
     * unless the activity is being kept for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if(audioService != null && !retainedInstance) {
            if(audioService.isPlaying()) {
                // Stop the service
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present. For example, title "Bell",
     * artist "Ann" and album "Rings" give "Bell (Ann, Rings)". Remote items get a space and the
     * URI appended. The result is always wrapped in the listening_to text.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if(item != null) {
            String name = item.title;
            if(name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and commas appear only between present parts.
                if(hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if(hasArtist) {
                        name += artist;
                        if(hasAlbum) {
                            name += ", " + album;
                        }
                        if(hasYear) {
                            name += ", " + year;
                        }
                    } else if(hasAlbum) {
                        name += album;
                        if(hasYear) {
                            name += ", " + year;
                        }
                    } else if(hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if(item.isRemote()) {
                    if(name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                trackLabel = name;
            } else {
                // Without a title, the URI alone is used when it is non-empty. Otherwise the label
                // inside listening_to stays empty.
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult both
     * read the pending fields rather than the arguments.
     */
    private void checkStoragePermissionAndSave(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check for storage permissions
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the permission is missing, either a rationale dialog appears before the request or
        // the system prompt appears at once. In both cases setRingtoneAt is called later from
        // onRequestPermissionsResult.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission under pendingRequestCode. Cancel, the back key or any
                // other button clears the pending request.
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user to grant permissions
                                ActivityCompat.requestPermissions(Audio266259.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                // pendingRequestCode and pendingTrackIndex are not
                                // reset at this point; they will be reset after
                                // onRequestPermissionResult() calls setRingtoneAt()
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the default state
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the default state
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Permission is already held, so the sound is set at once and the pending state is
                // cleared here, because no callback will follow.
                case 1:
                    setRingtoneAt(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneAt(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneAt(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the default state
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The manager loads "Audio266259_playlist.json" only if it is younger than maxAgeMillis, and
     * answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the service to start asynchronous loading the playlist
        Intent loadIntent = new Intent("com.evretec.ringtones.Audio266259.PlaylistManager.action.LOAD", null,
                this, Audio266259_PlaylistManager.class);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266259_playlist.json");
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Remove the progress dialog before showing the results
        trackInfoTask = null;
        // Both fields are cleared before posting, so a save that happens before the post runs does
        // not record a finished lookup as pending.
        trackInfoItem = null;
        if(handler == null) {
            return;
        }
        // The dialog swap and field updates run through the handler, on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Audio266259.this.removeDialog(3);
                // With metadata, the song title is appended below the item title after a blank
                // line. For example "Radio" and "Song" give "Radio", an empty line, then "Song".
                if(info != null && info != TrackInfo2.empty()) {
                    String separator = System.getProperty("line.separator");
                    if(info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A status of 0 selects the offline text, and any other value selects online.
                    String status = getString((info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline));
                    String currentListeners = getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                    // Five lines, one for each of status, current and unique listeners, peak
                    // listeners, maximum listeners and bitrate, joined by the platform line
                    // separator.
                    String shoutcast = status + separator
                            + currentListeners + separator
                            + peakListeners + separator
                            + maxListeners + separator
                            + bitrate;
                    trackInfoShoutcast = shoutcast;
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Show the track info
                Audio266259.this.showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Applies the mode to the service and the playlist, then stores it under "REPEAT_MODE" in the
     * shared preferences file that savedRepeatMode reads, so the choice survives restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // save the repeat mode
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a later currentRepeatMode call already sees the
                // new value.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            if(message != null && message.length() > 0) {
                // The single Toast is reused, and a null or empty message shows nothing.
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same pattern as setRepeatMode, stored under "SHUFFLE_MODE" in the same preferences file.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or an outside tap goes to the cancel listener.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * True only for a non-null URI that differs from the last failed one.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNewHtml = (url != null && !url.equals(lastBadHtml));
        return isNewHtml;
    }

    /**
     * Opens the system "modify system settings" screen for this package when the user agrees. The
     * result arrives in onActivityResult under request 50.
     */
    private void checkSettingsPermissionAndSave(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to open Android system
                        // settings
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageIntent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(manageIntent, 50);
                        // pendingRequestCode and pendingTrackIndex are not
                        // reset at this point; onActivityResult() handles them
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset the default state
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track selected. At both shown call sites, playlist already refers to newPlaylist when this
     * runs.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's, it must at least be
                // the same logical playlist. Otherwise the method returns and the service keeps
                // its own playlist.
                if(!servicePlaylist.matches((Object) playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new playlist has the same item
                    // there. Otherwise the current item is searched by identity and then by URI.
                    // For example, if the item moved from index 3 to index 5, indexOf finds 5.
                    if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so the list shows the service's playing or paused
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or after a successful match, and the
            // service switches to the new playlist object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void showStatusText(String statusText) {
        // Stored for onSaveInstanceState before being displayed.
        this.statusText = statusText;
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * The playlist's current index moves first, even when no service is available to play.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        // No item from the adapter means there is no adapter or no row at that index, and nothing
        // is sent.
        if(item == null) {
            return;
        }
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // Sends the playlist and index to the service's start command.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null;
            // If the earlier bind has not connected, or onStop unbound it, the same play intent is
            // used to bind again.
            if(!audioServiceBound) {
                audioServiceStarted = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones only, that the device has
     * telephony. The first failing check shows a toast.
     */
    private void setRingtoneAt(int index, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem playlistItem = null;
                if(playlist.isValidIndex(index)) {
                    playlistItem = playlist.getItem(index);
                }
                if(playlistItem != null) {
                    if(playlistItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notifications can be set on a WiFi device;
                        // alarms can be set on a WiFi device;
                        // ringtones can only be set on a full featured phone
                        boolean isTelephonyOK = (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE);
                        if (isTelephonyOK) {
                            // SetRingtoneService does the actual work from the item, its folder
                            // and the RingtoneManager type, and reports back through RINGTONE_SET
                            // or ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", playlistItem);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String typeName(int ringtoneType) {
        String typeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            // Any other type throws IllegalArgumentException. The callers in this class only pass
            // the three types listed.
            default:
                // Only ringtone, notification and alarm types are supported
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Returns "soundboard_event".
     */
    private static String soundboardEvent() {
        String soundboardEvent = "Soundboard".toLowerCase()
                + "_" + "event";
        return soundboardEvent;
    }

    /**
     * Gives the manager a seed playlist with this screen's name, id and modes, then asks it to
     * expand the four resource arrays and save the result. The spinner shows until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.evretec.ringtones.Audio266259.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266259_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266259/playlist_59";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();
        // The seed must be set before the service starts, since the manager reads its current
        // playlist from this static slot.
        Audio266259_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266259_track_files);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266259_track_titles);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266259_track_descriptions);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266259_track_types);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266259_playlist.json");
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then restores
     * the saved scroll position.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio266259));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrackIndex >= 0) {
                boolean isTrackAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on another
                // playlist, so a track already paused in this playlist is not restarted.
                if(audioService.isStopped() || (audioService.isPaused() && !isTrackAlreadyPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when playback was not started.
                autoPlayTrackIndex = -1;
            } else if(autoPlayPending) {
                boolean isTrackAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isTrackAlreadyPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // The stored preference wins. Because savedRepeatMode defaults to OFF, the playlist,
        // service and OFF fallbacks apply only when getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if(preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if(preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        int listIndex = 0;
        // Reads the activity-private preferences that saveListPosition writes; mode 0 is
        // MODE_PRIVATE. With nothing saved, the list scrolls to row 0.
        SharedPreferences preferences = getPreferences(0);
        if(preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, which is -1 when no row is fully
            // visible, is stored as 0.
            int animateAdapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(animateAdapterPosition == RecyclerView.NO_POSITION) {
                animateAdapterPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", animateAdapterPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether or not it is actually playing.
     */
    private boolean isPlaylistPlaying() {
        boolean isOK = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isOK;
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE. A null
     * manager also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu item does not exist
     * yet, progressWhenReady records that it should be shown once the menu is created.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = (refreshMenuItem == null);
    }

    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes the playlist to the manager before starting the SAVE action, because the manager
     * takes it from setCurrentPlaylist and not from the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evretec.ringtones.Audio266259.PlaylistManager.action.SAVE", null,
                this, Audio266259_PlaylistManager.class);
        saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266259_playlist.json");
        Audio266259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Updates the list and seek bar from service broadcasts, but ignores every broadcast while the
     * service holds a different playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaylistPlaying()) {
                return;
            }
            // The state extras are read but not used; every state change simply redraws the rows.
            if("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position goes to the bar and, formatted, to the time label. Without a
                // seek bar the broadcast is ignored.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if(currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if(currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title view through showStatusText, so they are
                // also saved for recreation.
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if(message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the current one,
     * keeps the user's stored modes, is synced with the service and is redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. It is also true when the service has no playlist at all.
                boolean isTrackAlreadyPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio266259_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves the screen unchanged.
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded playlist back to its file.
                    savePlaylist();
                    // If the service was using this playlist, hand it the loaded version
                    if(isTrackAlreadyPlaying) {
                        // setPlaylist is called again after syncServicePlaylist, so even a service
                        // on a different playlist receives this one when the earlier check passed.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand if no saved playlist
                expandPlaylist();
            } else if("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // Same sequence as for a loaded playlist, without the save, which the expand
                // request already asked for. The spinner is hidden even when no playlist arrived.
                boolean isTrackAlreadyPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist newPlaylist = Audio266259_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // If the service was using this playlist, hand it the
                    // expanded version
                    if(isTrackAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Change the refresh icon back to normal
                hideRefreshAction();
            } else if("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.evretec.ringtones.Audio266259.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check for error messages
                String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING changes anything, by stopping the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            // Change the refresh icon back to normal
                            hideRefreshAction();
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
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's current track, then redraws the list if any record changed. The activity field
     * must be set before execute, since doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, read for its playlist, its services and its recycler view.
         */
        Audio266259 activity;

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }

        @Override
        protected Object doInBackground(Object[] nothing) {
            // Becomes true as soon as any cache record is changed, which decides whether
            // onPostExecute redraws the list.
            boolean rowChanged = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAudioEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // Only the service's current item counts as playing, and only when the service
                    // holds this playlist. Otherwise AudioItem.empty() stands in, so the identity
                    // test below fails for every item.
                    boolean playlistOwnsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playlistOwnsItem = (playlistOwnsService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int audioIndex;
                    int audioCount = activity.playlist.size();
                    for(audioIndex = 0; audioIndex < audioCount; audioIndex++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(audioIndex);
                        if(audioItem == null) {
                            continue;
                        }
                        String trackUrl = audioItem.uri;
                        boolean idsAreTheSame = (audioItem != null && audioItem.isSameAs(playlistOwnsItem));
                        CacheItem cacheItem;
                        boolean isFileFound;
                        if(activity.audioCacheService.hasItem(trackUrl)) {
                            cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                            // Pinned items lose their pin when the file is missing. With caching
                            // disabled, no file is ever found, so every pinned item is unpinned.
                            if(cacheItem.pinned) {
                                isFileFound = false;
                                if(cacheAudioEnabled && activity.audioCacheService != null) {
                                    if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        isFileFound = cacheFile.exists();
                                    }
                                }
                                // Clears the pin on the cache record and flags the row for redraw.
                                if(!isFileFound) {
                                    // The cached file is gone
                                    activity.audioCacheService.setItemPinned(trackUrl, false);
                                    rowChanged = true;
                                }
                            } else {
                                // An unpinned DOWNLOADED record is pinned if its file exists and
                                // reset to NONE if not. Either outcome counts as a change.
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isFileFound = false;
                                    if(cacheAudioEnabled && activity.audioCacheService != null) {
                                        if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(cachePath);
                                            isFileFound = cacheFile.exists();
                                        }
                                    }
                                    // A file that still exists turns the record into a pinned
                                    // entry.
                                    if(isFileFound) {
                                        // Mark the row as CACHED
                                        activity.audioCacheService.setItemPinned(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    rowChanged = true;
                                }
                            }
                            // Reads the state from the record fetched before the updates above.
                            CacheItem.CacheState currentState = cacheItem.state;
                            // Restart queued downloads
                            if (currentState == CacheItem.CacheState.QUEUED) {
                                if(autoDownload) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            } else if((currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING))
                            {
                                // A record still marked playing or streaming for any track other
                                // than the service's current one is reset to STOPPED.
                                if(!playlistOwnsService || !idsAreTheSame) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    rowChanged = true;
                                }
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, or PAUSED when paused. A stopped service leaves its record
                        // alone.
                        if(playlistOwnsService && idsAreTheSame) {
                            if(activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                                rowChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                rowChanged = true;
                            }
                        }
                    }
                } else {
                    // audioService is null and no track will be playing, so we
                    // just need to detect the file deletions now
                    int audioIndex;
                    // Without a service, only the file checks run; no playing states are touched.
                    int audioCount = activity.playlist.size();
                    for(audioIndex = 0; audioIndex < audioCount; audioIndex++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(audioIndex);
                        if(audioItem == null) {
                            continue;
                        }
                        String trackUrl = audioItem.uri;
                        CacheItem cacheItem;
                        boolean isFileFound;
                        if(activity.audioCacheService.hasItem(trackUrl)) {
                            cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                            if(cacheItem.pinned) {
                                isFileFound = false;
                                if(cacheAudioEnabled && activity.audioCacheService != null) {
                                    if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        isFileFound = cacheFile.exists();
                                    }
                                }
                                if(!isFileFound) {
                                    // The cached file is gone
                                    activity.audioCacheService.setItemPinned(trackUrl, false);
                                    rowChanged = true;
                                }
                            } else {
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isFileFound = false;
                                    if(cacheAudioEnabled && activity.audioCacheService != null) {
                                        if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(cachePath);
                                            isFileFound = cacheFile.exists();
                                        }
                                    }
                                    if(isFileFound) {
                                        // Mark the row as CACHED
                                        activity.audioCacheService.setItemPinned(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    rowChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return (rowChanged);
        }

        // Update the playlist items in the adapter
        @Override
        protected void onPostExecute(Object result) {
            // The result is always a Boolean from doInBackground. A cancelled task never redraws
            // the list.
            boolean rowChanged = (Boolean)result;
            if(!isCancelled()) {
                if(rowChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
