/*
 * Drives a soundboard screen: a list of audio tracks, either built from resource arrays or loaded
 * and expanded by Audio266224_PlaylistManager, shown in a RecyclerView whose rows start playback
 * in a bound playback service. Playback commands travel as intents to that service, and broadcasts
 * carrying the service's action names are handled only while the service plays this activity's
 * playlist. Repeat and shuffle choices persist in SharedPreferences and are copied onto every new
 * playlist. Saving a track as ringtone, notification or alarm sound first checks write-settings
 * access, then storage permission, and only then starts SetRingtoneService; the pending request is
 * held in fields across dialogs and system screens. A track-info flow shows a progress dialog,
 * runs a background task for asset, remote or live items, and then fills a detail dialog whose
 * contents survive recreation through the saved instance state.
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

/**
 * Lifecycle ties the parts together: onStart binds the playback service and registers three local
 * receivers, and onStop undoes both and saves an expandable playlist. onPause, onUserLeaveHint and
 * onDestroy each send a stop action while audio plays, under the conditions noted on each. The
 * activity itself is the click, row-click and row-context-menu listener for the adapter it creates
 * in refreshList.
 */
public class Audio266224 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ready = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the color as not yet read; onCreate fills it once from the theme, and the share
     * paths pass it to ThemeHelper.getAppName for the fallback text.
     */
    int defaultColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Toast is reused by setRepeatMode and setShuffleMode, so tapping a toggle several times
     * in a row replaces the shown text instead of queueing a new toast per tap.
     */
    private Toast toast = null;
    /**
     * pendingRequestCode and pendingTrackIndex carry a save request across the explanation dialog,
     * the system permission prompt and the write-settings screen. -1 in either means nothing is
     * pending; request codes 1, 2 and 3 stand for ringtone, notification and alarm and map to
     * ringtone types 1, 2 and 4.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    private PlaylistLoader playlistLoader;
    private CacheSyncTask cacheTask;
    private int pendingPositionA = -536870913;
    private int pendingPositionB = -536870913;
    /**
     * serviceBound is set only by the connection callback and cleared on disconnect or unbind;
     * serviceStarting marks a bind already requested so onStart and playTrack do not bind twice.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These feature flags gate both the row context menu entries and their handlers in
     * onContextItemSelected; with shareEnabled false no share entry is added and group 4 does
     * nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareOnActionBar = false;
    /**
     * Flipped after each blinker run, so the current-time view alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means no auto-play. Whichever of onServiceConnected or refreshList first has both a playlist
     * and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. For a configuration
     * change the order is onPause, onStop, onRetain, onDestroy, so onDestroy sees true and leaves
     * playback running, while an ordinary finish sees false.
     */
    private boolean configChanging;
    /**
     * refreshMenuItem exists only when refreshNeeded held at menu creation. progressActive
     * remembers a spinner request made before the menu existed so onCreateOptionsMenu can replay
     * it; refreshNeeded decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog (id 2) is meant to be up; saved across recreation and
     * cleared by that dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Binding callback for the playback service, used by both onStart and playTrack. On connect it
     * reconciles the service's playlist with the activity's and then performs any auto-play that
     * was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the null check on the next branch
            // covers a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist, the activity adopts the
                // service's own instance only if it is the same list, so both share one current
                // index and the adapter shows the service's state; a different list in the service
                // is left untouched. An empty or missing service playlist is replaced by the
                // activity's.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                }
                // An explicit auto-play index wins over pendingAutoPlay, and both are cleared so a
                // later refreshList does not start the track a second time.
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
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };
    /**
     * Callback for the cache service. On connect it points the service at audio_cache.dat and
     * passes it the activity-specific Audio266224_cache.dat name for mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio266224_cache.dat");
        }

        // playlistLoader is dropped with the connection so no value outlives the binding.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            playlistLoader = null;
        }

    };
    /**
     * Each run first applies the current blinkVisible state and then inverts it, so successive
     * runs alternate the view between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service's playback position into the seek bar and time label, then reschedules
     * itself one second later only while the service reports playing, so the loop ends by itself
     * after pause or stop. A position of -1 is passed to the bar unchanged and the label shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * trackInfoView is the inflated body of dialog 2 and is filled by onPrepareDialog. The
     * trackInfo strings below are the values it shows; they and trackInfoScrollY go through
     * onSaveInstanceState so a recreated activity can show the same contents again.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the row whose info is being fetched, null when no fetch runs, and
     * trackInfoTask is the running fetch, kept so a cancel or onDestroy can stop it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value that a failed live-stream fetch reported; shouldFetchMetadata skips a fetch
     * whose url equals it. volatile makes a write from a task callback visible to the main thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    private String statusText;

    /**
     * Moves the playlist cursor to trackIndex, then plays only when the adapter has an item there
     * and the service is connected; with no service only the cursor moves. The playlist is pushed
     * into the service before the play intent is sent so TRACK_INDEX refers to this list. Example:
     * tapping row 2 sets the current index to 2 and sends the service's play action with
     * TRACK_INDEX 2.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Drops the cached title view so the next setTitleText looks it up again with
            // findViewById.
            this.titleView = null;
            // startService alone delivers no binder; when not yet bound, a bind is requested with
            // the same intent and serviceStarting blocks a second bind from onStart.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps the text in statusText, which onSaveInstanceState stores and onCreate replays, and
     * looks up the title view lazily because playTrack and onStop clear it.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Looks up the time view on first use and silently skips the update when the layout has none.
     */
    private void setCurrentTimeText(String string) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, trackIndex is
     * valid, the item is not a live stream and, for ringtone type 1, that the device has
     * telephony; each failure shows its own toast and stops. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type. ringtoneType
     * must be 1, 2 or 4, since the failure messages call getSaveTypeName, which throws for other
     * values.
     */
    private void saveTrackAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSaveTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSaveTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException. The alarm request code 3 is translated to type 4 before this
     * point.
     */
    private String getSaveTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + i);
    }

    /**
     * Lower-cases Soundboard and appends _event, giving soundboard_event.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it afterwards. A template playlist with this activity's key, source, current shuffle
     * and repeat modes and class name as id is handed over through setLastPlaylist, while the
     * track arrays travel as resource ids in the intent. The result arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast in PlaylistManagerReceiver, which stops the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266224_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio266224/playlist_24";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio266224_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266224_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266224_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266224_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266224_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266224_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call, later only swaps in the current playlist, and restores
     * the saved scroll position. It then starts a waiting auto-play, but only when both the
     * playlist and the service exist; otherwise autoPlayTrack and pendingAutoPlay stay set for
     * onServiceConnected to pick up.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio266224));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // Example: a launch with AutoPlayTrack 5 while the service is stopped plays row 5; if
            // the service is already playing anything, nothing starts, but the index is still
            // cleared.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !sameList). A paused session on this same
                // playlist is left paused, while a session paused on another list is replaced.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.pendingAutoPlay) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Prefers the stored preference, then the playlist's mode, then the service's, then OFF.
     * loadRepeatMode returns null only when getSharedPreferences does, and otherwise yields OFF
     * for a missing key, so the stored value or OFF normally decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same lookup order as getRepeatMode, ending in SEQUENTIAL; the stored preference normally
     * decides for the same reason.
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
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE with commit, which writes before returning. The toast appears only for a
     * non-empty message; the options menu passes null to change the mode silently.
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
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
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
     * Shuffle counterpart of setRepeatMode, stored under SHUFFLE_MODE in the same preferences
     * file.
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
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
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
     * The stored string goes through RepeatMode.valueOf, so it must be an exact constant name as
     * written by setRepeatMode; any other text throws IllegalArgumentException. A missing key
     * yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Reads back the name setShuffleMode stores; a value that is not a ShuffleMode constant
        // name makes valueOf throw.
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266224_activity_title);
    }

    /**
     * Reads the index saved by saveScrollPosition from this activity's own preferences, defaulting
     * to row 0, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition gives -1 when no
     * row is fully on screen, such as an empty list or a row taller than the viewport, and that is
     * saved as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist is the
     * same list; the receiver and the prev and next buttons use it to decide whether the service
     * or the local cursor should act.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned; from
     * API 23 the user grant is read with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a voice radio, yields false. This hides the ringtone menu entry and rejects ringtone
     * saves on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only for a non-empty path whose resolved cache file exists, and false while no cache
     * service is connected.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // True when the url is not the one whose metadata request last failed.
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * With the refresh item present its action view is expanded at once; otherwise progressActive
     * records the request so onCreateOptionsMenu can start it once the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Also clears progressActive so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * Audio266224_playlist.json. The playlist itself is not put in the intent; it is handed over
     * through setLastPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266224.PlaylistManager.action.SAVE", null, this, Audio266224_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266224_playlist.json");
        Audio266224_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager service to read Audio266224_playlist.json, passing maxAge in
     * milliseconds. The answer is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes
     * the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266224.PlaylistManager.action.LOAD", null, this, Audio266224_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266224_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Restores the track-info and menu state first, so the flags it sets steer the playlist choice
     * that follows. If the playlist manager is idle, an expandable playlist is loaded from its
     * saved file and a plain one is built directly from the resource arrays and shown; if the
     * manager is busy, the result is left to arrive by broadcast after onStart registers the
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266224_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first creation of this instance reads the theme color; -1 is the unread marker.
        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getThemeColor(this);
        }
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            // A saved pendingTrackItem means an info fetch was running when the old instance went
            // away, which later forces a maxAge of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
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
                setTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Auto-play is taken from the launch intent only on a fresh start, so recreating after
            // rotation does not replay the requested track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // isLoadingOrExpanding keeps this start from issuing a second load or expand while one is
        // already running.
        if (!Audio266224_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266224_track_types, R.array.Audio266224_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // Example: recreating with the track-info dialog open or a fetch saved passes 0; a
                // normal start passes DAY_IN_MILLIS, 86,400,000 ms.
                if (showingTrackInfo || hasTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list needs no manager round trip: the tracks are added straight
                // from the four resource arrays with the stored modes, and refreshList shows them
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio266224/playlist_24";
                expander = expander.addTracks(this, R.array.Audio266224_track_files, R.array.Audio266224_track_titles, R.array.Audio266224_track_descriptions, R.array.Audio266224_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags are recomputed; after recreation the saved values
                // already restored above are kept.
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio266224_track_types, R.array.Audio266224_track_files);
            }
            // A running expansion still needs its spinner; startRefreshAnimation defers it until
            // the menu exists.
            if (Audio266224_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stored for the rotation comparison in onPause.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop need a connected service and
     * do nothing without one. Prev and next act through the service only when it is playing this
     * playlist; otherwise they move the local cursor and redraw the rows, or toast when there is
     * no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes from the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between two states; any mode other than SEQUENTIAL turns into
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode;
                // any other value leaves the mode unchanged.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                        return;
                }
            }
        }
    }

    /**
     * Builds the share text for one item. A non-empty title is followed by whichever of artist,
     * album and year are non-empty, comma-separated in parentheses, and a web link item appends
     * its url after a space; without a title the url alone is used. Example: title Bell, artist
     * Ann, no album, year 2001 gives Bell (Ann, 2001). The result, possibly an empty string, is
     * inserted into the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            final String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                title = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    title = itemTitle + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Records the request first so the dialog callbacks, onRequestPermissionsResult and
     * onActivityResult can find it. With the storage permission already granted the save runs at
     * once, translating request codes 1, 2 and 3 to ringtone types 1, 2 and 4, and the pending
     * pair is cleared. Otherwise the system prompt is shown, preceded by an explanation dialog
     * when Android says a rationale is due; declining that dialog clears the pending pair, and the
     * prompt's answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void checkStoragePermissionThenSave(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read back from the field, which still holds
                                // the value stored when the dialog opened.
                                ActivityCompat.requestPermissions(Audio266224.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio266224.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio266224.this.pendingRequestCode = -1;
                                Audio266224.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    saveTrackAs(trackIndex, 1);
                    break;
                case 2:
                    saveTrackAs(trackIndex, 2);
                    break;
                case 3:
                    saveTrackAs(trackIndex, 4);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending save and asks for confirmation before opening the system write-settings
     * screen for this package with request code 50. onActivityResult re-checks the permission and,
     * if it was granted, continues with checkStoragePermissionThenSave; declining here clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio266224.this.pendingRequestCode = -1;
                        Audio266224.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share buttonHandler, which tells them apart by its which argument; cancelling
     * the dialog calls cancelHandler instead of a button handler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, buttonHandler).
                setNegativeButton(android.R.string.cancel, buttonHandler).
                setOnCancelListener(cancelHandler).
                create().show();
    }

    /**
     * Each entry encodes the action in its group id (1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the row index in its item id, which onContextItemSelected decodes. The ringtone entry
     * also needs telephony; an invalid index or no playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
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
     * The menu item id carries the track index and the group id selects the action (see
     * onCreateItemContextMenu). An id of -1 is passed straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            boolean handled = true;
            // Groups 1 to 3 are the save actions, group 4 shares, and groups 6 and 11 to 19 cover
            // info, cache and playback actions; any other group goes to the superclass.
            switch (item.getGroupId()) {

                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access comes first: without it the settings screen is
                        // requested, and the storage check follows from onActivityResult.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;
                case 4:
                    if (shareEnabled) {

                        intent = null;
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(index);
                            if (item1 != null) {
                                String text = describeTrack(item1);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.defaultColor));
                                }
                                // Plain-text SEND intent; startActivity is only reached when an
                                // item was found, so a missing item ends with just the toast.
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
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
                // Remembers the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the fetch that later fills the info dialog.
                case 6:

                    AudioItem item1;
                    if (this.playlist != null) {
                        item1 = this.playlist.getItem(index);
                        if (item1 != null) {
                            this.pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                // Download then play: for a cacheable, non-live item, a play intent naming this
                // track, playlist and manager prefix is wrapped in a PendingIntent, together with
                // a nested PendingIntent that reloads the saved playlist file, and handed to the
                // cache service to fire after downloading. Each PendingIntent takes a fresh
                // RequestCodes.next() code so it is not matched with one made for another row.
                case 11:
                    if (this.playlist != null) {
                        item1 = this.playlist.getItem(index);
                        if (item1 != null && item1.isCacheable() && !item1.source.isLive()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlistRef = this.playlist;
                            String autoPlayTitle = item1.title;
                            Intent downloadIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (playlistRef != null) {
                                downloadIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlistRef.playlistId);
                            }
                            downloadIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266224_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                downloadIntent.putExtra("com.evretec.ringtones.extra.TITLE", autoPlayTitle);
                            }
                            Intent loadIntent = Audio266224_PlaylistManager.createLoadIntent(this, "Audio266224_playlist.json");
                            downloadIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent downloadPending = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                            if (downloadPending != null) {
                                // A connected cache service is called directly; otherwise the
                                // DOWNLOAD action starts it with the url, the autoplay flag and
                                // the PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item1.url, false, true, downloadPending);
                                } else {
                                    intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.url);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", downloadPending);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }

                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only: same routing as group 11 but with AUTOPLAY false and no play
                // intent.
                case 12:
                    if (this.playlist != null) {
                        item1 = this.playlist.getItem(index);
                        if (item1 != null && item1.isCacheable() && !item1.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item1.url);
                            } else {
                                intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.url);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; without one the selection does
                // nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        item1 = this.playlist.getItem(index);
                        if (item1 != null) {
                            this.audioCacheService.cancelDownload(item1.url);
                        }
                    }
                    break;
                // Both groups start the row through playTrack.
                case 14:
                case 15:
                    this.playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoAdvance(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoAdvance(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                // Reset: when the row is the service's current track on this playlist, the service
                // is reset and the cached size zeroed; for any other row only the cached size is
                // zeroed, which needs the cache service. The rows are redrawn only if one of these
                // changes happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updateList;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoAdvance(false);
                            this.audioService.reset();
                            updateList = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUrl(index), 0);
                            }
                        } else {
                            updateList = false;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUrl(index), 0);
                                updateList = true;
                            }
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletes the cached copy, directly through a connected cache service or by
                // starting it with the DELETE action.
                case 19:
                    if (this.playlist != null) {
                        item1 = this.playlist.getItem(index);
                        if (item1 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item1.url);
                            } else {
                                intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
            // Every listed group counts as handled even when its guard let nothing happen.
            return handled;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info from trackInfoView, filled later by
     * onPrepareDialog, and id 3 is an indeterminate progress dialog shown while a fetch runs.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up the rows
                // and the scroll view inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so
                                // onPrepareDialog no longer fills the view and the saved state
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and drops the item; removeDialog discards the managed
                // dialog so the next showDialog(3) builds a fresh one. With no task running, the
                // cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Loads the content ad into the same container again once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * While audio plays, pausing sends the stop action unless the display rotation has changed
     * since onCreate, so a pause that comes with a new rotation leaves playback running. The
     * scroll position is saved each time, and configChanging is reset for the next lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null && displayRotation == display.getRotation()) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Only expandable playlists are refreshed on return: a manager status of EXPANDED re-expands,
     * SAVED reloads the file with a one-day age limit, and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio266224_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Runs between onStop and onDestroy during a configuration change, so onDestroy can tell a
     * recreation from a real exit.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to SoundboardService unless a bind is already done or under way, and registers the
     * three local receivers. Each receiver is created only when its field is null, so a repeated
     * onStart never registers twice; onStop unregisters them and nulls the fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops the cached
     * views. serviceStarting is reset with serviceBound so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio266224_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops playback when the activity is really going away; once configChanging has been set
        // for a recreation, the sound keeps running for the new instance.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clears the pending item and the service reference, so code in this instance that checks
        // them for null finds nothing to act on.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; OFF and any unmatched mode
     * check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int titleColor) {
        // -1 means no color; the previous toolbarColor is kept.
        if (primary != -1) {
            this.toolbarColor = primary;
        }
    }

    /**
     * The share item stays only when shareOnActionBar is set, and then shows as an action if there
     * is room. The refresh item stays only when refreshNeeded is set, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that need a playlist (shuffle and repeat) count as unhandled without one and fall
     * through to the superclass, as does any id not listed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position before expanding so the rebuilt list returns to the same
            // rows through refreshList.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    handled = true;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    handled = true;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Share text prefers the service's now-playing text, unless it is empty or equal to
            // the no_track string, plus the url for a web link item; without a service track it
            // describes the playlist's current item, and if all that is empty it names the app.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {

                    final String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    final AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isWebLink()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item2 = playlist.getCurrentItem();
                    message = describeTrack(item2);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.defaultColor));
                }

                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
                break;
            }

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills the managed dialogs each time they are shown. Id 2 copies the trackInfo fields into
     * the info view, hiding the heading, line and text of every empty field. Id 3 starts the fetch
     * for pendingTrackItem, choosing a stream, asset or remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, shoutcast and description follow one pattern: a non-empty
                // value shows its heading, divider and text, and an empty or null value hides all
                // three with GONE so no gap is left.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text has not been laid out yet;
                        // restoring trackInfoScrollY immediately would have no scroll range to
                        // move within.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio266224.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                // Live streams get server metadata through StreamInfoTask, unless this url is the
                // one recorded as failing, in which case the dialog opens at once with empty info.
                if (pendingItem.source.isLive()) {
                    if (shouldFetchMetadata(pendingItem.url)) {
                        pendingTrackItem = pendingItem;
                        final StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(final TrackInfo2 info) {
                                showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public final void onError(final String html, final int error) {
                                // Only error codes -3 and -1 record the reported value in
                                // lastBadHtml; other errors leave it unchanged.
                                if (error == -3 || error == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.url});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    // Non-live items share one callback that closes the progress dialog, copies
                    // the item's title and description and the found artist, album and year, using
                    // empty strings when info is null, and opens dialog 2.
                    pendingTrackItem = pendingItem;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            removeDialog(3);
                            pendingTrackItem = null;
                            trackInfoTitle = pendingItem.title;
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
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };
                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set. Example: folder sounds and url bell.mp3 open sounds/bell.mp3.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask task2 = new AssetInfoTask(callback);
                        trackInfoTask = task2;
                        try {
                            String filename = pendingItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task2.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, with title
                            // and description only. The work is posted so it runs after the
                            // current showDialog(3) call has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their url by RemoteInfoTask.
                        final RemoteInfoTask task3 = new RemoteInfoTask(callback);
                        trackInfoTask = task3;
                        task3.execute(new String[]{pendingItem.url});
                    }
                }
            } else if (handler != null) {
                // Without an item there is nothing to fetch; the progress dialog is removed after
                // this showDialog call returns and a toast reports the failure.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio266224.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Saves what onCreate restores. pendingTrackItem is stored only when non-null, since onCreate
     * treats its presence as an interrupted fetch; the info dialog's scroll offset is read live
     * from its scroll view while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * May be called from a task callback; the task and item fields are cleared straight away and
     * the dialog swap is posted to the main-thread handler, which closes the progress dialog,
     * fills the fields and shows dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.url);
                }
            });
        }
    }

    /**
     * Builds the info fields for a live stream. Unless info is null or the very instance returned
     * by TrackInfo2.empty(), compared by reference, the title gains two line breaks and the song
     * title when one is known, and the shoutcast text lists online status, current and unique
     * listeners, peak and maximum listeners and bitrate on separate lines. Artist, album and year
     * are always blanked, and the description comes from the item.
     */
    private void setTrackInfoFields(final AudioItem pendingItem, final TrackInfo2 info) {
        final String trackInfoShoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item title Station and song title Song A give Station, a blank line,
                // then Song A.
                this.trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = pendingItem.title;
            }
            // A status of 0 reads as offline; any other value reads as online.
            final int onlineTextId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoShoutcast = getString(onlineTextId) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
        } else {
            this.trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = pendingItem.description;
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
     * Leaving through Home or another user action stops playback, unless a configuration change is
     * under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Completes a save after the system prompt: codes 1, 2 and 3 save pendingTrackIndex as
     * ringtone types 1, 2 and 4 when the first result is a grant; a denial, or an empty result as
     * when the prompt was interrupted, saves nothing. The pending pair is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(this.pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request 50 is the write-settings screen. Its resultCode is not consulted; the grant is
     * re-read with canWriteSettings and, when present with a complete pending pair, the save moves
     * on to the storage check. Without the grant the pending pair is dropped. Every result is also
     * passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean isGranted = canWriteSettings();
            if (isGranted) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    checkStoragePermissionThenSave(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives playback broadcasts and ignores all of them unless the service is playing this
     * activity's playlist. STATE_CHANGED redraws every row, POSITION_CHANGED moves the seek bar
     * and time label when the bar exists, and ERROR shows the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's last playlist, keep the user's stored repeat and shuffle modes on it, hand it to
     * the service and redisplay it; NOT_LOADED falls back to expanding, and an ERROR whose status
     * is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the list
                // the activity showed until now; a service with no playlist counts as the same.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio266224_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    // A loaded list is written straight back through savePlaylist.
                    savePlaylist();

                    // When the service held this list or none, it is given the new one here even
                    // if applyPlaylist returned early.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio266224_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Any EXPANDED broadcast stops the spinner, even when the manager had no playlist
                // to hand over.
                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266224.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws;
                    // statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected when it is in the list.
    private void applyPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            // Without a service playlist the new one is handed over directly. Otherwise a service
            // list that matches the activity's playlist keeps its index as is; a different list
            // stops the hand-over unless it is the same playlist, in which case the service's
            // current track is located in the new list.
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.matches((Object) playlist)) {
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Lookup order: keep the old index if the new list has the same track there,
                    // else search by item, else by url, else -1. Example: the service plays index
                    // 3 and the new list gained a row in front, so index 3 holds another track;
                    // indexOf finds it at 4 and the new list's current index becomes 4.
                    int currentTrackIndex = currentList.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.isSameTrack(newList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        String currentUrl = null;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentUrl = currentItem.url;
                            currentTrackIndex = newList.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newList.indexOf(currentUrl);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // -1 or an index past the end leaves the new list's own current index.
                    if (newList.isValidIndex(currentTrackIndex)) {
                        newList.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied onto the new list before it replaces the
                // old one.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 1;
        }
    }

    /**
     * Background pass that brings each playlist row's cache entry in line with the cache settings,
     * the files on disk and the service's playback, returning whether any entry changed. The
     * activity field must be set before execute, as doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266224 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or cache service there is nothing to reconcile and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another playlist, currentItem is AudioItem.none(), and each row's
                    // isSameTrack is checked against that.
                    currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();

                    // isCancelled is checked on every row so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            boolean itemExists = activity.audioCacheService.hasItem(url);

                            if (itemExists) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Pinning rule: a pinned entry is unpinned when caching is off or
                                // its file is gone; an unpinned DOWNLOADED entry is pinned if
                                // caching is on and the file exists, and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued entries are downloaded when auto-download is on and the
                                // item is cacheable and not live; PLAYING or STREAMING entries are
                                // marked STOPPED unless they are the service's current track on
                                // this playlist.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track is then marked STREAMING or PLAYING
                            // while it plays, or PAUSED when paused; a stopped track keeps its
                            // state.
                            if (currentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(url, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the pinning rule is applied.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws all rows once if anything changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
