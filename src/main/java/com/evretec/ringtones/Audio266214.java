/*
 * Runs a soundboard screen: it shows one playlist in a RecyclerView, binds to a playback service,
 * and drives that service with play, pause, stop, next and previous intents. The playlist is
 * either built straight from resource arrays or, when it needs expanding, loaded, expanded and
 * saved by Audio266214_PlaylistManager; that manager's local broadcasts replace the playlist
 * field, which is then pushed to the service and the list adapter. Long-pressing a row opens
 * actions that set a track as ringtone, notification or alarm sound through a chain of
 * WRITE_SETTINGS and storage permission prompts, with the pending choice kept in fields until the
 * last answer arrives. Other context actions share, download, delete or show track info through
 * managed dialogs 2 and 3. Repeat and shuffle modes are stored in shared preferences and applied
 * to both the playlist and the service, and track-info dialog state is carried across recreation
 * in the saved-instance bundle.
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

public class Audio266214 extends AndromoActivity 
    implements View.OnClickListener, 
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and "material".
     */
    private static AndromoActivity.ParentChecker sNavigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Only written by onToolbarSwatchReady, which ignores -1 so an earlier colour is kept when no
     * swatch colour is supplied.
     */
    private int toolbarColor;
    /**
     * -1 means the theme colour is not yet known; onCreate fills it from ThemeHelper, and share
     * text uses it to look up the app name when no track text exists.
     */
    int themeColor = -1;
    /**
     * Holds the context-menu group (1, 2 or 3) between asynchronous permission steps; -1 means
     * nothing is pending, and every deny, cancel or completion path puts it back to -1.
     */
    private int pendingType = -1;
    /**
     * Track index that goes with pendingType; onRequestPermissionsResult and onActivityResult read
     * it after the user answers a prompt, so both fields must be set before any prompt is shown.
     */
    private int pendingItemIndex = -1;
    /**
     * The values 1, 2 and 3 serve three roles at once: context-menu group id, permission request
     * code, and the case label that checkPermissionThenSet maps to a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches only this value
     * before re-checking the permission.
     */
    private static final int REQUEST_ID_WRITE_SETTINGS_PERMISSION = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list the adapter shows; the service connection may swap in the service's own instance
     * when both describe the same list, and the playlist manager receivers replace it after a load
     * or expansion.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * One reused Toast, so rapid repeat or shuffle toggles replace the shown text instead of
     * queuing a new toast for each tap.
     */
    private Toast toast = null;
    private int unsetValue = -536870913;
    private int unsetMarker = -536870913;
    /**
     * True only between onServiceConnected and the unbind in onStop (or a disconnect); the
     * transport code relies on audioService, not on this flag.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued so that onStart does not issue a second bind while the
     * first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * The four show flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a selected group, so a disabled group is ignored even if
     * selected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;
    /**
     * True when the track arrays must go through the playlist manager rather than being built
     * directly; it decides whether onStop saves, onRestart reloads, and is kept in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the playlist and the service are present;
     * onCreate resets it to false, and it is cleared again after each start attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is being
     * recreated, so onDestroy and onUserLeaveHint skip stopping playback in that case; onPause
     * sets it back to false.
     */
    private boolean retainingInstance;

    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, so posted runnables run on the main
     * thread's looper, where dialog and view calls are allowed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares the current rotation with it to tell
     * a rotation from the user leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 when none; it
     * is read only on a fresh launch and cleared once a start attempt is made.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the activity takes the service reference out of the binder and reconciles
     * playlists: an empty service list is replaced by this screen's list, while a matching list
     * makes the activity adopt the service's own instance so rows and controls share its current
     * index and state. A different list that the service already holds is left alone. Any pending
     * auto-play request is then carried out, and both auto-play markers are cleared so a reconnect
     * does not start the track again.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Both must exist before reconciling; when the playlist is still loading, refreshList
            // performs the auto-play later instead.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Auto-play is switched off here so that handing over the list does not by
                    // itself start playback; only the explicit playTrack below starts a track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service instance keeps the current index and playback state
                        // that the service already holds, instead of the fresh copy loaded by this
                        // screen.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // The adapter must be pointed at the same instance, otherwise rows would
                        // highlight the stale index of the replaced list.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent wins over autoPlayPending; for example
                // autoPlayTrack 4 plays track 4 even if autoPlayPending is also true, and both
                // markers end up cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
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
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag changes; audioService keeps its last value until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    /**
     * Receives the playback service's local broadcasts and applies them to the on-screen controls.
     * Every broadcast is dropped unless the service currently holds this screen's playlist, so
     * another screen's playback never moves this seek bar or row highlight.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                final int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A state change may alter which row shows as playing or paused, so every row is
                // rebound.
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extras give 0, which moves the seek bar to the start; the same value
                    // is formatted for the elapsed-time label.
                    final int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);

                    // The view is looked up lazily and cached, because the field may still be null
                    // when the first broadcast arrives.
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(text);
                    }
                }
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

                // A null message leaves the current status text in place; a non-null one is shown
                // in the title view and remembered for the saved bundle.
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Set only by cacheConnection; while false, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    /**
     * Null while unbound; the context-menu cache actions and CacheSyncTask check it before calling
     * into it.
     */
    private AudioCacheService cacheService;

    /**
     * On connect, stores the cache service, selects "audio_cache.dat" and then passes the
     * screen-specific "Audio266214_cache.dat" name to mergeAndDelete; the select call comes first
     * so the merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266214_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // The loader is dropped along with the cache binding.
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; nothing happens while
     * the label has not been looked up yet.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the event name from a fixed word, giving "soundboard_event"; toLowerCase uses the
     * default locale.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before any playlist
     * change is made.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Remembers type and index first, because every asynchronous branch finishes later from a
     * dialog callback or onRequestPermissionsResult. With storage permission already granted it
     * sets the sound at once and clears the pending pair; otherwise it shows a rationale dialog or
     * requests the permission directly, passing the type as request code so the result handler can
     * map 1, 2 or 3 back to the right sound type.
     */
    private void checkPermissionThenSet(final int type, final int index) {
        pendingType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when Android reports that the user denied the
            // permission before; a negative or cancelled answer forgets the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code, so a value of 2 here
                                // returns to the notification case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio266214.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            // Returns with the pending pair still set, since the permission answer has not arrived
            // yet.
            return;
        }

        // Maps the group to a RingtoneManager type; for example type 3 becomes TYPE_ALARM, and
        // unknown types fall through without setting anything.
        switch (type) {
            case PERMISSIONS_REQUEST_FOR_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSIONS_REQUEST_FOR_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_REQUEST_FOR_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared after the synchronous path so a later permission result cannot replay this
        // request.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Starts the playlist manager with a LOAD action for "Audio266214_playlist.json" and a maximum
     * age; onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) or 0, and onRestart passes one
     * day. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266214.PlaylistManager.action.LOAD", null, this, Audio266214_PlaylistManager.class);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266214_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Handles the return from the system write-settings screen by reading the permission again
     * with canWriteSettings instead of using resultCode. When granted and a choice is still
     * pending, it continues into the storage-permission step with the remembered type and index;
     * when refused, the pending choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_ID_WRITE_SETTINGS_PERMISSION) {
            boolean canWrite = canWriteSettings();

            if (!canWrite) {
                pendingType = -1;
                pendingItemIndex = -1;
            } else {
                if ((pendingType != -1) && (pendingItemIndex != -1)) {
                    checkPermissionThenSet(pendingType, pendingItemIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons by view id. Play hands this screen's playlist to the
     * service and starts its current track (index 0 when no playlist exists); pause and stop go
     * straight to the service. Previous and next use the service only when it holds this playlist,
     * otherwise they move the local cursor so a later play starts from the chosen row.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 1 is set on the service and sent in the intent extra, matching the
                // value this screen uses in all its service calls.
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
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
            // Without the service holding this list, only the highlighted row moves; nothing
            // starts playing.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    // Reached when previous is pressed before any playlist has been built or
                    // loaded.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle has two states, so each tap toggles between SEQUENTIAL and SHUFFLE and shows
            // the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through three states: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // and ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the track position as its item id
     * and the action as its group id, which is how onContextItemSelected later recovers both.
     * Invalid positions or a missing playlist produce no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;

        if (!playlist.isValidIndex(position)) return;
        
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            // The selected track's title heads the menu; a missing item falls back to a generic
            // title resource.
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu) {
            // The ringtone entry needs both the show flag and a device that reports telephony;
            // notification and alarm entries need only their flags.
            if (hasTelephony()) {
                menu.add(PERMISSIONS_REQUEST_FOR_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (showNotificationMenu) {
            menu.add(PERMISSIONS_REQUEST_FOR_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmMenu) {
            menu.add(PERMISSIONS_REQUEST_FOR_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the item id as the track index and the group id as the action. Groups 1 to 3 first
     * check WRITE_SETTINGS and then storage permission before setting a sound; group 4 shares the
     * track; groups 11 to 19 handle cache downloads, playback and deletion; anything else goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        // An id of -1 means the item was not created with a track position, so it is left to the
        // base class.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 shows the track info dialog for the selected item
        if (groupId == 6) {
            // The item is stored before showDialog(3), because onPrepareDialog reads
            // pendingTrackItem to start the lookup; without an item nothing is shown but the
            // selection still counts as handled.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemIndex);

                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }

            return true;
        }

        // On Android M and newer, writing a system sound needs the write-settings grant first;
        // when it is missing, the choice is remembered and the settings screen is requested
        // instead.
        switch (groupId) {
            case PERMISSIONS_REQUEST_FOR_RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(PERMISSIONS_REQUEST_FOR_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_RINGTONE, itemIndex);
                    }
                }
                break;

            case PERMISSIONS_REQUEST_FOR_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(PERMISSIONS_REQUEST_FOR_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION, itemIndex);
                    }
                }
                break;

            case PERMISSIONS_REQUEST_FOR_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(PERMISSIONS_REQUEST_FOR_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_ALARM, itemIndex);
                    }
                }
                break;

            // Shares the selected track's now-playing text as plain text through the system
            // chooser, or shows a toast when the playlist or item is missing.
            case 4:
                if (showShareMenu) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);

                        if (item2 != null) {
                            String text = buildNowPlayingText(item2);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;

            default:
                Intent downloadIntent;
                switch (groupId) {
                    // Download-then-play: builds a PLAY intent for the selected index, playlist
                    // id, manager action prefix, optional title, and a nested PendingIntent that
                    // reloads the saved playlist file, then hands it to the cache service to fire
                    // after downloading. Each PendingIntent gets its own code from
                    // RequestCodes.next(), since with flags 0 a matching existing PendingIntent
                    // would be returned with its old extras.
                    case 11:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);

                            // Only cacheable, non-live items can be downloaded; other items are
                            // skipped without a message.
                            if ((selectedItem != null) && (selectedItem.isCacheable() && !selectedItem.type.isLiveStream())) {
                                int requestCode = RequestCodes.next();
                                Playlist p = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                                if (p != null) {
                                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", p.id);
                                }

                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266214_PlaylistManager.getActionPrefix());

                                if ((title != null) && (!title.isEmpty())) {
                                    playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio266214_PlaylistManager.createLoadIntent(this, "Audio266214_playlist.json");
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request is sent as a DOWNLOAD intent with AUTOPLAY true and
                                    // the play PendingIntent attached.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent2 = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent2.putExtra("com.evretec.ringtones.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent2.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                        downloadIntent2.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(downloadIntent2);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Download without playback: the same eligibility checks as group 11, but
                    // AUTOPLAY is false and no play intent is built.
                    case 12:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);

                            if ((selectedItem != null) && (selectedItem.isCacheable() && !selectedItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri);
                                } else {
                                    downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);

                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    case 13:
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);

                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;

                    // Groups 14 and 15 both just start the selected track.
                    case 14:
                    case 15:
                        playTrack(itemIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause is sent only when the service holds this playlist and the selected row
                    // is its current track, so pausing another row does nothing.
                    case 16:
                        if ((audioService != null) && (playlist != null)) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;

                    case 17:
                        if ((audioService != null) && (playlist != null)) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;

                    // For the service's current track, the player is reset and the cached size set
                    // to 0; for any other row only the size is reset, and only when the cache
                    // service is bound. The list is rebound only if something changed.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean change = false;

                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.reset();

                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                                }

                                change = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                                    change = true;
                                }
                            }

                            if (change) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Deletes the cached file for the item, directly through the bound service or
                    // with a DELETE intent when unbound.
                    case 19:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);

                            if (selectedItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteFile(selectedItem.uri);
                                } else {
                                    downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", selectedItem.uri);

                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    default:
                        // Groups 5 to 10 and any id above 19 are not handled here.
                        return super.onContextItemSelected(item);
                }
        }


        return true;
    }

    /**
     * Sets up the view before deciding how to obtain the playlist, because refreshList needs the
     * RecyclerView and layout manager. Restores track-info dialog state from the bundle, reads an
     * auto-play request on a fresh launch, and then either waits for a running manager job, starts
     * a load of the saved playlist, or builds the playlist directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266214_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean hasLastRun = false;

        if (savedInstanceState != null) {
            // hasLastRun becomes true when a track-info dialog was open or a lookup was still
            // running, which later forces a load with maximum age 0.
            hasLastRun = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasLastRun;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasLastRun = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status message is shown again in the title view.
            if (statusText != null) {
                showStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only a fresh launch reads the auto-play extra, so a rotation does not restart the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist, and the refresh indicator is started only for an expansion.
        if (Audio266214_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266214_track_types, R.array.Audio266214_track_files);

                refreshActionNeeded = playlistExpandable;
            }

            if (Audio266214_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266214_track_types, R.array.Audio266214_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;

                boolean canUseLastExpand = false;

                // Example: a plain launch with no dialog state loads with a one-day maximum age,
                // while a recreation with the track-info dialog open passes 0.
                if (!showingTrackInfo && !hasLastRun) {
                    canUseLastExpand = true;
                }

                loadPlaylist(canUseLastExpand ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built synchronously with the persisted shuffle and
                // repeat modes and the same name that expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio266214/playlist_14";
                Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Audio266214_track_files, R.array.Audio266214_track_titles, R.array.Audio266214_track_descriptions, R.array.Audio266214_track_types);

                expander2.source = Playlist.PlaylistSource.MANUAL;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();

                playlist = expander2.build();

                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation read here is the reference onPause
        // compares against.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: id 2 is the track-info alert and id 3 the indeterminate
     * progress shown during a lookup. Their content is filled in onPrepareDialog, which runs every
     * time either is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog2, int which) {
                            // Clearing the flag on OK and on cancel keeps a later recreation from
                            // reopening the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog2) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog2) {
                            // Cancelling the progress dialog stops the lookup task and discards
                            // the dialog, so the next request builds a fresh one; without a task
                            // the cancel has no extra effect.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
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

    /**
     * Inflates the options menu, keeping the share item only when showShareAction is set and the
     * refresh item only when refreshActionNeeded is true. If a refresh animation was requested
     * before the menu existed, progressWhenReady is set and the animation starts as soon as the
     * refresh item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With the refresh item removed, refreshMenuItem is null, so later start and stop
            // calls only update progressWhenReady.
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

    /**
     * Stops playback if the service is still playing and the activity is being destroyed for good
     * rather than recreated. Any running track-info lookup is cancelled and the service reference
     * dropped before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if ((audioService != null) && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options-menu actions; the mode items report unhandled when there is no playlist, so
     * the base class may handle them instead, and unknown ids also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshList can restore it
                // when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This action always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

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

            // Builds share text from the service's now-playing text when it is active, skipping
            // empty text and the no-track placeholder, and appends the current item's uri for web
            // links. Without an active service it uses the local current item, and with no text at
            // all it falls back to the app name.
            case R.id.share:
                String text = "";

                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isWebLink()) {
                        // A space separates the title text from the uri only when title text
                        // exists; with none the uri stands alone.
                        if (text.length() > 0) text = text + " ";

                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;

            default:
                handled = false;
        }

        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Stops playback when the screen is paused while the display keeps the rotation recorded in
     * onCreate, treating that as the user leaving; a differing rotation is taken as a rotation in
     * progress and playback continues. The list scroll position is saved each time.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();

                if (display != null) {
                    int rotation = display.getRotation();

                    if (initialRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveScrollPosition();

        // Cleared here so a later, non-rotation destroy stops playback again.
        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown. For id 2 each optional section (artist, album,
     * year, stream statistics, description) is shown only when its text is non-empty, with
     * heading, divider and text toggled together. For id 3 it starts the lookup that fits the
     * item: stream metadata for live streams, embedded tags for assets, or a remote fetch
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if ((!showingTrackInfo) || (trackInfoView == null)) return;

            TextView titleText = trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // An empty or null title shows the no-title resource instead of a blank line.
                String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

                titleText.setText(text);
            }

            // The same heading, divider and text pattern repeats below for album, year, stream
            // statistics and description.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Scrolling is posted so it runs after layout, when the restored offset
                        // can take effect.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams are queried only when their uri differs from lastBadHtml, which
                // onError sets from its first argument for results -3 and -1; otherwise empty info
                // is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(String html, int result) {
                                // Other error results leave lastBadHtml unchanged, so the same
                                // stream is queried again next time.
                                if ((result == -3) || (result == -1)) {
                                    lastBadHtml = html;
                                }
                            }
                        };

                        final StreamInfoTask task = new StreamInfoTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    // The callback replaces the progress dialog with the info dialog; a null
                    // result shows the title and description with empty artist, album and year.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);

                            pendingTrackItem = null;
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
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);

                        trackInfoTask = assetTask;

                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when it is set; for
                            // example folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and a posted
                            // runnable shows the dialog with just the title and description, so
                            // the user still gets an answer.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // The change is posted rather than run here, so removeDialog and
                                // showDialog happen after onPrepareDialog has returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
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
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // A progress dialog with no pending item is dismissed and a toast reports that no
                // info could be read.
                handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            Toast.makeText(Audio266214.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching the current mode before the menu is shown; unknown
     * modes mark the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.repeat_mode);

        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                }

                MenuItem menuItem = submenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage-permission request started by checkPermissionThenSet, using the
     * request code to pick the sound type and pendingItemIndex for the track. A denied or empty
     * result sets nothing, and the pending pair is cleared in every branch, including codes passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FOR_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case PERMISSIONS_REQUEST_FOR_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the playlist is expandable, the manager's last status decides the action on return to
     * this screen: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus result = Audio266214_PlaylistManager.readStatus(this);

            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Runs only when the activity is about to be recreated, so the flag tells onDestroy and
     * onUserLeaveHint not to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is read live from the
     * dialog's scroll view, and only while the dialog is showing; otherwise the key is left out
     * and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to SoundboardService with player type 1 unless a binding exists or is in progress,
     * then registers three local receivers: playback events, ringtone results and playlist-manager
     * results. Each receiver field is null only while unregistered, which keeps a second onStart
     * from registering twice; onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);

            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");

            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds the player service and unregisters the receivers. Cached title and
     * seek-bar views are dropped so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio266214_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both flags are cleared together so the next onStart issues a new bind.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Runs when the user leaves through Home or a similar action; playback is stopped unless the
     * activity is being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * The base class calls this to supply the layout, which must contain the ids looked up in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, keep the persisted repeat and shuffle modes, sync it to the service
     * and rebind the list; LOADED also saves it. NOT_LOADED falls back to expanding from
     * resources, and an ERROR_EXPANDING status stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean useSetPlaylist = false;

                // Decided before the playlist is replaced: the service receives the new list only
                // when it had none or was holding the list this screen is about to replace.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    useSetPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio266214_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The stored preferences override whatever modes the loaded list carried, so
                    // the user's last choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (useSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except no save follows; expandPlaylist asks the manager
                // to save after expanding.
                boolean useSetPlaylist = false;

                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    useSetPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio266214_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (useSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266214.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status string that matches no
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Polls the service for the playback position and shows it on the seek bar and elapsed-time
     * label. A position of -1 shows "0:00". It reschedules itself every 1000 ms through the seek
     * bar only while the service reports playing, so polling stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        String text = TimeFormatter.format(position);

                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(text);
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True when the service holds this screen's playlist, whether or not it is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Scroll offset and text fields for the track-info dialog; they are written when a lookup
     * finishes, read by onPrepareDialog, and carried across recreation in the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null marks a lookup in progress and is saved in the
     * bundle so the lookup restarts after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written from the stream-info callback is seen by whichever thread runs
     * the next isNewBadHtml check.
     */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266214_activity_title);
    }

    /**
     * Class names come from the shared resource array activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The stored preference comes first. Because loadRepeatPreference supplies OFF as its default,
     * the playlist and service fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatPreference();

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
     * Same order as getRepeatMode: stored preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShufflePreference();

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
     * Reads "REPEAT_MODE" from the preferences file shared with the mode setters; valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPreference() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            String s = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        return repeatMode;
    }

    /**
     * Reads "SHUFFLE_MODE" with SEQUENTIAL as default; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePreference() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            String s = preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist and stores it with a synchronous commit, so
     * the next getRepeatMode sees it immediately. A toast is shown only for non-empty text, which
     * is why the options-menu paths pass null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text == null) || (text.length() <= 0)) return;
        
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Mirrors setRepeatMode for shuffle: service, playlist, stored preference, then an optional
     * toast through the shared Toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((text == null) || (text.length() <= 0)) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null uri gives false, which
     * leads to the empty-info path.
     */
    private boolean isNewBadHtml(final String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Remembers the choice, then asks for confirmation before opening the system screen that
     * grants this package permission to modify system settings. The answer comes back through
     * onActivityResult with code 50; a negative or cancelled dialog drops the pending choice.
     */
    private void requestWriteSettingsPermission(final int type, final int which) {
        pendingType = type;
        pendingItemIndex = which;

        String prompt = getString(R.string.write_settings_permission_request);

        showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, REQUEST_ID_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, so each caller distinguishes them by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the lookup state at once, then posts the dialog change to the main thread. Only the
     * exact TrackInfo2.empty() instance counts as no metadata; anything else adds the song title
     * below the item title and builds five lines of status, listeners, peak, maximum and bitrate.
     * For example title "Radio" with song "Tune" becomes "Radio", two line breaks, "Tune".
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + lineBreak + lineBreak + trackInfo.getSongTitle();
                        }

                        // A non-zero status shows the online string and 0 shows offline.
                        String statusText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String countText = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakText = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxText = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        StringBuilder builder = new StringBuilder();
                        builder.append(statusText).append(lineBreak);
                        builder.append(countText).append(lineBreak);
                        builder.append(peakText).append(lineBreak);
                        builder.append(maxText).append(lineBreak);
                        builder.append(bitrateText);

                        shoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });

        }
    }

    // Hands the newly loaded playlist to the service, keeping its current track where the lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; a service with no list simply receives
        // the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Finds the service's current track in the new list: the same index if it
                    // still holds the same item, else the position of that item, else the position
                    // of its uri. For example a track at index 3 that now sits at index 5 moves
                    // the cursor to 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid, including -1 when the track is gone, leaves the
                    // new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so rows show the right playing
                // or paused marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * False for a null or empty name or an unbound cache service; otherwise checks the file at the
     * path the cache service returns.
     */
    private boolean fileExistsInSharedCache(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. With a pending auto-play it starts the track only when the service is
     * stopped, or paused on another playlist, so a paused track of this list is never restarted.
     * autoPlayTrack is cleared after the check whether or not playback started.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266214));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        boolean shouldAutoStart = false;

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean currentList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    shouldAutoStart = true;
                } else if (audioService.isPaused() && !currentList) {
                    shouldAutoStart = true;
                }

                if (shouldAutoStart) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no request pending there is nothing to do.
                if (!autoPlayPending) return;

                boolean currentList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    shouldAutoStart = true;
                } else if (audioService.isPaused() && !currentList) {
                    shouldAutoStart = true;
                }

                if (shouldAutoStart) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row; -1, which is returned when no row is fully visible,
     * is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor, then starts playback only when the adapter returns an item for
     * the index and the service is known. The PLAY intent carries the index; the cached title view
     * is dropped so status text looks it up again, and the same intent is used to bind when no
     * binding exists.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can restore it.
     */
    private void showStatusText(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones only, that the device has telephony; each
     * failure shows its own toast. On success SetRingtoneService receives the item, playlist
     * folder and RingtoneManager type.
     */
    private void setAsSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M the permission is granted at install, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, returns false.
     */
    private boolean hasTelephony() {
        boolean result = false;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            result = true;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to a display name for toasts; any other type throws
     * IllegalArgumentException, and the shown callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        int stringId = R.string.ringtone;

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

    /**
     * Formats a track as title plus bracketed artist, album and year, skipping empty parts and
     * joining with ", "; for example title "Bell", artist "A", no album, year "1999" gives "Bell
     * (A, 1999)". Web links add a space and the uri. With no title the uri alone is used, and the
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                StringBuilder builder = new StringBuilder();
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if ((item.artist == null) || (item.artist.length() <= 0)) {
                    if ((item.album != null) && (item.album.length() > 0)) {
                        hasAlbum = true;
                    }

                    if ((item.year != null) && (item.year.length() > 0)) {
                        hasYear = true;
                    }
                } else {
                    hasArtist = true;

                    if ((item.album != null) && (item.album.length() > 0)) {
                        hasAlbum = true;
                    }

                    if ((item.year != null) && (item.year.length() > 0)) {
                        hasYear = true;
                    }
                }

                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(title);
                    builder.append(" (");

                    if (hasArtist) {
                        builder.append(item.artist);

                        if (hasAlbum) {
                            builder.append(", ").append(item.album);
                        }

                        if (hasYear) {
                            builder.append(", ").append(item.year);
                        }
                    } else if (hasAlbum) {
                        builder.append(item.album);

                        if (hasYear) {
                            builder.append(", ").append(item.year);
                        }
                    } else if (hasYear) {
                        builder.append(item.year);
                    }

                    builder.append(")");
                } else {
                    builder.append(title);
                }

                if (item.isWebLink()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }

                    builder.append(item.uri);
                }

                result = builder.toString();
            } else {
                // With neither title nor uri the result stays empty, so the listening_to string is
                // formatted with "".
                String fileUri = item.uri;

                if ((fileUri != null) && (fileUri.length() > 0)) {
                    result = item.uri;
                }

            }

        }

        return getString(R.string.listening_to, result);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a start request made before the menu item existed, so onCreateOptionsMenu can start
     * the indicator once the item is there; it is also saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Set when the playlist is expandable; decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean refreshActionNeeded;

    /**
     * Expands the refresh item's action view when it exists; otherwise the request is remembered
     * in progressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean needActionReady = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needActionReady = false;
        }

        progressWhenReady = needActionReady;
    }

    /**
     * Collapses the action view if present and drops any remembered start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * True while the track-info dialog should be visible; onPrepareDialog fills it only when set,
     * and it is saved so recreation can reopen it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private String statusText;

    /**
     * Hands the current playlist to the manager before starting the SAVE intent for
     * "Audio266214_playlist.json"; the manager's PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266214.PlaylistManager.action.SAVE", null, this, Audio266214_PlaylistManager.class);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266214_playlist.json");
        Audio266214_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from the expander, carrying the name, source and
     * current modes, then passes the resource ids of files, titles, descriptions and track types
     * with SAVE_AFTER_EXPANDING set. The refresh indicator runs until the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266214_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio266214/playlist_14";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio266214_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266214_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266214_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266214_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266214_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266214_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Background task that reconciles cache records with files on disk and with the player's state
     * for every track, returning a Boolean that tells onPostExecute whether the rows need
     * rebinding. It reads the activity's fields from the worker thread and stops the loop early
     * when cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266214 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean reloadRecycler = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service holds another list, so no row
                    // matches as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // A pinned record whose file is missing, or whose caching is
                                // disabled, is unpinned; a DOWNLOADED record is pinned when its
                                // file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    boolean localAvailable = (cacheEnabled) && (activity.fileExistsInSharedCache(cacheItem.fileName));

                                    if (!localAvailable) {
                                        activity.cacheService.setItemPinned(fromUri, false);
                                        reloadRecycler = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localAvailable = (cacheEnabled) && (activity.fileExistsInSharedCache(cacheItem.fileName));

                                    if (localAvailable) {
                                        activity.cacheService.setItemPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    reloadRecycler = true;
                                }

                                // This state comes from the record fetched before the updates
                                // above, so it reflects the state at the start of this track's
                                // check.
                                CacheItem.CacheState curState = cacheItem.state;
                                boolean mustClearState = false;

                                // Queued items are downloaded only when auto-download is enabled
                                // and the item is cacheable and not a live stream.
                                if ((autoDownload) && (curState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((curState == CacheItem.CacheState.PLAYING) || (curState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record for a track that is not the
                                    // service's current one is stale and is set to STOPPED.
                                    if ((!isCurrentPlaylist) || (!isCurrentTrack)) {
                                        mustClearState = true;
                                    }
                                }

                                if (mustClearState) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    reloadRecycler = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped current track keeps its record.
                            if (isCurrentPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        }

                                        reloadRecycler = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        reloadRecycler = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run; play states are left
                    // untouched.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                if (cacheItem.pinned) {
                                    boolean localAvailable = (cacheEnabled) && (activity.fileExistsInSharedCache(cacheItem.fileName));

                                    if (!localAvailable) {
                                        activity.cacheService.setItemPinned(fromUri, false);
                                        reloadRecycler = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localAvailable = (cacheEnabled) && (activity.fileExistsInSharedCache(cacheItem.fileName));

                                    if (localAvailable) {
                                        activity.cacheService.setItemPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    reloadRecycler = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return Boolean.valueOf(reloadRecycler);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never rebinds; otherwise the adapter is rebound only when some record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldRefresh = (Boolean)result;

            if ((!isCancelled()) && (shouldRefresh) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
