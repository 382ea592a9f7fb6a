/*
 * Shows a list of audio tracks, plays them through a bound audio service and sets a chosen track
 * as ringtone, notification or alarm sound through SetRingtoneService. The playlist is built from
 * resource arrays, or, for expandable arrays, loaded, expanded and saved by the playlist manager
 * service, whose local broadcasts deliver it. onStart binds and registers receivers, and onStop
 * unbinds and unregisters them; autoPlayTrack waits until both the playlist and the service exist.
 * Setting a sound passes a write-settings check, then a storage permission check, and the request
 * is kept in pendingRequestCode and pendingItemIndex meanwhile. Track info is fetched by tasks
 * whose callbacks fill the fields shown in dialog 2.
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

public class Audio266253 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent named "material" can
     * be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Permission request codes, one per ringtone type
    protected static final int REQ_SET_RINGTONE = 1;
    /**
     * These codes are stored in pendingRequestCode and also passed to requestPermissions.
     * onRequestPermissionsResult switches on them to choose the RingtoneManager type, so each code
     * maps to exactly one sound type.
     */
    protected static final int REQ_SET_NOTIFICATION = 2;
    protected static final int REQ_SET_ALARM = 3;

    // Request code for the system "modify system settings" screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not resolved yet. onCreate fills it from ThemeHelper only when it is still -1. The
     * share fallbacks pass it on to get the app name.
     */
    int themeColor = -1;
    /**
     * The last text put on the status line by setStatusText. It is saved in the instance state, so
     * an error text survives recreation and is shown again in onCreate.
     */
    private String statusText;

    // Context menu groups
    private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_ALARM = 3;
    /**
     * In onContextItemSelected the group id picks the action and the item id carries the row
     * position. Groups 4, 14 and 15 are handled there as bare numbers: 4 shares, and 14 and 15
     * both play the row.
     */
    private static final int CONTEXTMENU_GROUP_TRACK = 6;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP = 17;
    private static final int CONTEXTMENU_GROUP_CLEAR = 18;
    private static final int CONTEXTMENU_GROUP_DELETE = 19;

    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 when no sound request is waiting. They are set before any permission or
     * settings prompt. They are reset to -1 when the result is handled or the prompt is declined
     * or cancelled, and a pending request needs both to be set.
     */
    private int pendingItemIndex = -1;

    private PlayerType streamModeValue = PlayerType.STREAM;
    /**
     * Created on first use and then reused by setRepeatMode and setShuffleMode. A quick second
     * toggle replaces the text of the toast already on screen instead of queuing another toast.
     */
    private Toast toast = null;
    private int defaultColor = -536870913;
    private int defaultAccentColor = -536870913;

    /**
     * Assigned in onCreate. Many handlers call getAdapter on it without a null check, so they rely
     * on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the adapter shows. It is null until onCreate builds it or a manager broadcast
     * delivers it. onServiceConnected may swap it for the service's instance when both are the
     * same playlist, so the two then share one current index.
     */
    private Playlist playlist;

    /**
     * This preferences file holds only the repeat and shuffle modes. The list scroll index is kept
     * in getPreferences instead.
     */
    private static final String PREFS_SCROLL = "com.evretec.ringtones.SoundBoardActivity";
    /**
     * Modes are stored as enum names and read back with valueOf. Renaming a RepeatMode or
     * ShuffleMode constant makes an old stored value throw IllegalArgumentException on load.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";

    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy. Most
     * callers test it for null and skip the action while it is unset.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only while both are false, so it does not bind twice. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance while the activity is recreated for a
     * configuration change. While it is true, onDestroy and onUserLeaveHint leave playback
     * running. onPause resets it.
     */
    private boolean configChanging;

    // Track index to begin playing when the playlist is ready, -1 if disabled
    private int autoPlayTrack = -1;
    /**
     * A request to start track 0 once both playlist and service exist. autoPlayTrack takes
     * precedence over it in onServiceConnected and refreshList, and each request is cleared once
     * it has been handled.
     */
    private boolean pendingAutoPlay;

    private int toolbarSwatch;

    /**
     * Feature switches that decide which context-menu entries appear and whether their handlers
     * act. The ringtone entry also needs telephony. Sharing starts off, so the share entry and the
     * toolbar share action stay hidden unless these values change.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareAsAction = false;

    // refreshing
    private boolean needRefreshAction;
    /**
     * True when the resource arrays need the playlist manager to expand the tracks. It decides
     * whether onStop saves and onRestart reloads, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records that a refresh started before the menu existed. onCreateOptionsMenu then expands the
     * refresh item and clears the flag. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Null before the menu is built, or when the refresh item was removed for a playlist that does
     * not expand. showRefreshAction and hideRefreshAction check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;

    // Seekbar related fields
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;

    /**
     * Created with the constructing thread's looper, the main thread for an activity. Work posted
     * from metadata callbacks therefore runs on the UI thread.
     */
    private final Handler handler = new Handler();

    // Broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it to null. The null checks in onStart stop a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Its OK and cancel paths
     * clear it. It is saved across recreation; onPrepareDialog fills the dialog only while it is
     * set, and onCreate then loads the playlist with a zero age.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it; each newly filled dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for id 2. onPrepareDialog and onSaveInstanceState look up the
     * dialog's views through it, and both skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Texts of the track info dialog. showTrackInfo and the callback classes write them before
     * calling showDialog(2). A null or empty artist, album, year, stream-status or description
     * entry hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared when a
     * result, a failure or a cancel arrives. It is saved so a recreated activity knows a fetch was
     * running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. It is kept so that cancelling the progress dialog or destroying the
     * activity can cancel it, and callbacks set it to null when they finish.
     */
    TrackInfoTask metadataTask;
    /**
     * The value MetadataCallback reports for errors -1 and -3. When it equals a live item's url,
     * onPrepareDialog skips the stream task and shows empty stats at once. It is saved across
     * recreation as LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * May be null. The download and delete actions then start AudioCacheService with an intent,
     * while cancel and clear-size steps are skipped.
     */
    private AudioCacheService cacheService;
    /**
     * onStop cancels it and drops it, which ends its item loop between items and blocks its
     * redraw.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private PlaylistLoader playlistLoader;

    /**
     * The display rotation seen in onCreate. onPause compares it with the current rotation to
     * decide whether playback must stop.
     */
    private int lastRotation = -1;

    // ------------------------------------------
    // LISTENERS
    // ------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder, so this connection works only with services
            // that return that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Nothing is synced until a playlist exists. When the playlist arrives later,
            // refreshList carries out the waiting autoplay instead.
            if ((playlist != null) && (audioService != null)) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that is the same playlist,
                // the activity adopts the service's instance and the adapter shows it, so position
                // and state come from the service. A different non-empty playlist is left alone
                // and keeps playing.
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // Every hand-off to the service sets playerType 1, the same value sent as
                        // the PLAYER_TYPE extra in the intents.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this one, so the play
                    // button and autoplay have tracks to use.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A track from the launch intent wins over pendingAutoPlay. Both requests are
                // cleared, so the request runs once even if the connection is made again.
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
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");

            String altfile = "Audio266253" + "_cache.dat";
            cacheService.mergeAndDelete(altfile);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio266253.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * In the background, it checks every playlist item's cache record against the files on disk
     * and, while the player is bound, against the playback state. A true result means a record
     * changed, and onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute. doInBackground and onPostExecute use it without a null
         * check.
         */
        Audio266253 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean handled = false;
            // Without a playlist or a cache service nothing is checked, and the task reports no
            // change, so no redraw follows.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // While the service is bound, the first loop also syncs queued downloads and
                // playing marks. Without it, the second loop runs only the file checks, since the
                // player state cannot be read.
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int n = activity.playlist.size();
                    // isCancelled is tested before each item, so a cancel from onStop ends the
                    // loop between items.
                    for (int i = 0; (i < n) && (! isCancelled()); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise the pin is removed. An unpinned
                                // DOWNLOADED entry is pinned if its file exists, and otherwise
                                // reset to NONE. For example, with caching turned off every pinned
                                // entry loses its pin and every downloaded entry falls back to
                                // NONE.
                                if (cacheItem.pinned) {
                                    final boolean fileOk = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (! fileOk) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        handled = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileOk = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileOk) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    handled = true;
                                }

                                final CacheItem.CacheState oldState = cacheItem.state;
                                // A QUEUED entry starts downloading only when auto download is on
                                // and the item is cacheable and not live. A PLAYING or STREAMING
                                // mark on any entry other than the service's current track of this
                                // playlist becomes STOPPED.
                                if (autoDownload && (oldState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (! item.type.isLive())) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING) ||
                                        (oldState == CacheItem.CacheState.STREAMING)) {
                                    if ((! isCurrentPlaylist) || (! isCurrentTrack)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        handled = true;
                                    }
                                }
                            }
                            // The service's current track of this playlist is marked STREAMING or
                            // PLAYING while it plays and PAUSED while it is paused, even without
                            // an earlier cache record. A stopped player leaves the record
                            // untouched.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    handled = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    handled = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same pin and downloaded checks as above, with no playback status, because no
                    // service is bound.
                    final int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (! isCancelled()); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    final boolean fileOk = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (! fileOk) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        handled = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileOk = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileOk) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    handled = true;
                                }
                            }
                        }
                    }
                }
            }
            return handled;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task does not touch the adapter, so the cancel in onStop also stops a
            // late redraw.
            if (! isCancelled()) {
                final boolean redraw = ((result != null) && result.booleanValue());
                if (redraw) {
                    final RecyclerView recycler = activity.recyclerView;
                    if (recycler != null) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------
    // PLAYBACK METHODS
    // ------------------------------------------

    /**
     * Hands the playlist to the audio service and plays the selected track.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The index is stored even when nothing can play yet, so a later press of the play
            // button, which reads getCurrentIndex, starts from this row.
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. When the adapter cannot resolve the index, or the
        // service is unbound, playback is skipped without a message.
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Playback is requested through startService with the service's play action and the
            // TRACK_INDEX extra. A started service keeps running after this activity unbinds.
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes setStatusText look the view up again the next time it runs.
            titleView = null;
            // When the service is not bound yet, the same intent also binds it, and
            // onServiceConnected then syncs the playlist.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks storage, playlist, item, live type and telephony in that order, and each failure
     * shows its own long toast. When all pass, the item, its playlist folder and the
     * RingtoneManager type go to SetRingtoneService.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index out of range, such as the -1 left in a reset pendingItemIndex, gives
                // null and the could-not-get-item toast.
                final AudioItem item = playlist.isValidIndex(trackIndex)
                        ? (AudioItem) playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final String folder = playlist.folder;
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", folder);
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
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(final int type) {
        final int resid;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resid = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resid = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resid = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    // ------------------------------------------
    // HELPER METHODS
    // ------------------------------------------

    private static String getEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Expand the playlist with the tracks.
     */
    private void expandPlaylist() {
        // ask the PlaylistManager to expand the playlist
        final Intent intent = new Intent("com.evretec.ringtones.Audio266253.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio266253_PlaylistManager.class);

        // Publishes a playlist built with name, source, modes and owner, but no tracks added here,
        // as the manager's current playlist. It then starts EXPAND with the resource array ids for
        // files, titles, descriptions and types, the JSON file name and a request to save
        // afterwards. PlaylistManagerReceiver takes in the result on PLAYLIST_EXPANDED.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio266253/playlist_53";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio266253_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266253_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266253_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266253_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266253_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266253_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh spinner keeps running until hideRefreshAction runs on PLAYLIST_EXPANDED, on
        // an ERROR_EXPANDING status or in onStop.
        showRefreshAction();
    }

    /**
     * Shows the current playlist: it creates the adapter on the first call and swaps the adapter's
     * playlist after that. It then restores the saved scroll position and carries out any waiting
     * autoplay. It is called from onCreate for a built playlist and from the manager receiver
     * after a load or expansion.
     */
    private void refreshList() {
        // A call made before onCreate has set the view does nothing, and the autoplay request
        // stays waiting.
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this /* listener */, this /* clickListener */,
                    this /* longClickListener */, playlist, R.layout.audio_list_row_audio266253));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Without the service, the autoplay request stays waiting for onServiceConnected, which
        // handles it when the connection arrives.
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // A pause on this same playlist is left for the user to resume.
            if (autoPlayTrack >= 0) {
                final Playlist pl = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(pl);
                // A playing service is neither stopped nor paused, so autoplay never interrupts a
                // track that is already playing.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                // always clear the autoplay
                autoPlayTrack = -1;
            }  else if (pendingAutoPlay) {
                final Playlist pl = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(pl);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! isSamePlaylist))) {
                    playTrack(0);
                }
            }
            // pendingAutoPlay is cleared whether or not it was used; autoPlayTrack is cleared in
            // its own branch above.
            pendingAutoPlay = false;
        }
    }

    /**
     * Keeps the service's playlist position when the given playlist replaces the current one.
     */
    private void remapPlaylist(final Playlist newPlaylist) {
        // If the service still holds the activity's previous playlist, the service index is not
        // touched. Otherwise the service continues only if its playlist is the same one as
        // newPlaylist, and any other playlist keeps playing. With no service playlist, newPlaylist
        // is installed without remapping.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (! svcPlaylist.matches((Object) playlist)) {
                    if (! svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is used only if newPlaylist has the same track at that
                    // index. Otherwise the current item is looked up by identity and then by URL.
                    // Example: a track at index 4 that moved to index 2 after a refresh is found
                    // by indexOf, and newPlaylist's index becomes 2.
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            ! AudioItem.isSameTrack(newPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A lookup that found nothing leaves newPlaylist's own index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Pushes the mode to the service, the playlist and the preferences file, so the next
     * getRepeatMode reads it back from preferences. A non-empty message goes to the shared toast;
     * the options menu passes null and shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getSharedPreferences(PREFS_SCROLL, 0);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the new mode is stored before this method
                // returns.
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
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
     * Same order as setRepeatMode, for the shuffle mode: service, then playlist, then preferences,
     * then an optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getSharedPreferences(PREFS_SCROLL, 0);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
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
     * A missing key yields OFF. A stored name that no longer exists makes valueOf throw
     * IllegalArgumentException. Null comes back only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatPreference() {
        final Playlist.RepeatMode repeatMode;

        final SharedPreferences prefs = getSharedPreferences(PREFS_SCROLL, 0);
        if (prefs != null) {
            final String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        } else {
            repeatMode = null;
        }

        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePreference() {
        // A stored name that no longer matches a ShuffleMode constant throws from valueOf, just as
        // in loadRepeatPreference.
        final Playlist.ShuffleMode shuffleMode;

        final SharedPreferences prefs = getSharedPreferences(PREFS_SCROLL, 0);
        if (prefs != null) {
            final String value = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        } else {
            shuffleMode = null;
        }

        return shuffleMode;
    }

    /**
     * Preferences win. The playlist, then the service, then OFF are used only when loading
     * returned null. Since a missing key already yields OFF, callers normally see the stored mode
     * or OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPreference();
        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode
                    : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePreference();
        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode
                    : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The default index 0 scrolls to the top. layoutManager is null only before onCreate, and the
     * call then does nothing.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, for example with an empty
     * list or a row taller than the screen, it stores 0. It runs before a refresh and in every
     * onPause.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this playlist, whether it is playing, paused or stopped.
     * The prev and next buttons and the player receiver use it to decide whether to act on the
     * service.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (Android 6.0) the permission to write system settings is granted at install, so
     * it returns true. From API 23 on, the user must allow it on a system screen.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE makes it false; a missing TelephonyManager keeps the true default.
     */
    private boolean hasTelephony() {
        // Default to true if the phone type can't be determined.
        boolean telephonyDetected = true;
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            final int type = telephony.getPhoneType();
            telephonyDetected =  (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephonyDetected;
    }

    /**
     * Only the read-write MEDIA_MOUNTED state counts; a read-only mount is treated as having no
     * storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without the cache service or for a null or empty name, so a record without a file name
     * never counts as cached. Otherwise it checks the path the cache service builds.
     */
    boolean cachedFileExists(final String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists();
    }

    // ------------------------------------------
    // REFRESH ACTION METHODS
    // ------------------------------------------

    private void showRefreshAction() {
        // Before the menu exists, progressRunning keeps the request and onCreateOptionsMenu
        // repeats it. Once the action view is expanded, the flag is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Also clears the flag, so a refresh that ended before the menu was built is not shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The playlist is handed over through the manager's static slot before startService, because
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        // ask the PlaylistManager to save the playlist
        final Intent intent = new Intent("com.evretec.ringtones.Audio266253.PlaylistManager.action.SAVE",
                null, this, Audio266253_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266253_playlist.json");
        Audio266253_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /* --- Listener overrides --- */

    @Override
    public void onClick(final View view) {
        // Handles the transport and mode buttons by view id; a null view does nothing.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play sends this playlist to the service again and starts at its current index,
                // or 0 when there is no playlist. Nothing happens while the service is unbound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service handles prev only while it holds this playlist. Otherwise this
                // playlist's index moves back and the list redraws, so the next play starts there;
                // with no playlist a toast reports it.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getRewindAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // If not playing, move the index back
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Like prev: with another or no service playlist, the index advances locally with
                // reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getSkipAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // If not playing, move the index forward
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode;
                final String message;
                // The toggle reads the stored mode, so SHUFFLE turns into SEQUENTIAL and back,
                // each change with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * A tap plays the row. Negative positions, such as RecyclerView's NO_POSITION of -1, are
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id the action, and onContextItemSelected decodes both. An invalid position adds no
     * header and no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXTMENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXTMENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXTMENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);  // share group
            }
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266253_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the system screen for writing settings: if access is now granted, the stored
        // request moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // A request is handled only when both the code and the index were recorded.
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestPermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 goes to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs write-settings access first. Without it, the user is sent
                // to grant it, and onActivityResult resumes the same request with the same row.
                case CONTEXTMENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(REQ_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsThenSet(REQ_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(REQ_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsThenSet(REQ_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(REQ_SET_ALARM, position);
                        } else {
                            requestWriteSettingsThenSet(REQ_SET_ALARM, position);
                        }
                    }
                    break;
                // Share sends the row's listening text as plain text through ACTION_SEND; a
                // missing item or playlist shows a toast instead.
                case 4: // share group
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeHelper.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Track info stores the item and opens the progress dialog; onPrepareDialog for id
                // 3 starts the matching metadata task.
                case CONTEXTMENU_GROUP_TRACK:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play accepts only cacheable, non-live items. The play intent
                // carries the track index, player type, playlist id, the manager's action prefix,
                // an optional title and a PendingIntent that loads the playlist JSON. It is
                // wrapped in a PendingIntent and handed over with the download request.
                case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable()
                                && (! audioItem.type.isLive())) {
                            // The play intents differ only in extras, which PendingIntent matching
                            // ignores. Each one therefore gets a fresh request code from
                            // RequestCodes; with flags 0, a match would give back the old
                            // PendingIntent with its old extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio266253_PlaylistManager.getActionPrefix());
                            if ((title != null) && ! title.isEmpty()) {
                                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio266253_PlaylistManager.createLoadIntent(this,
                                    "Audio266253_playlist.json");
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound, the download request goes to it
                                // directly. Otherwise a DOWNLOAD intent starts the service with
                                // the same URL, the autoplay flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, autoplayIntent);
                                } else {
                                    final Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable()
                                && (! audioItem.type.isLive())) {
                            // Plain download: the same routing, with the autoplay flag false and
                            // no PendingIntent.
                            if (cacheService == null) {
                                final Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.url);
                            }
                        }
                    }
                    break;
                case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row and then run the analytics name lookups.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXTMENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the
                    // position is its current track.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXTMENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXTMENU_GROUP_CLEAR: {
                    // Clear resets the player when the row is the service's current track of this
                    // playlist, and sets the cached size record to 0. Without a cache service only
                    // the reset happens. The list redraws when either one changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete removes the cached file through the bound service, or else
                            // through a DELETE intent that starts the service.
                            if (cacheService == null) {
                                final Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass and return its result; each handled group
                // returns true, even when its checks stopped the action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the dialog and refresh state, reads any autoplay request, and
     * then either builds the playlist from the resource arrays or asks the playlist manager for
     * it. Binding to the player waits for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266253_activity_title);

        // Setup the playlist view using a linear layout
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is -1 only until this first lookup.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track info state. A saved pendingTrackItem means a fetch was running, and
        // it sets restoringTrackInfo, which forces a zero max age on the load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back on the title view right away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The launch intent's autoplay track is read only on a fresh start, so a recreated
        // activity does not start it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // A load or expansion the manager is already running, for example one started before a
        // rotation, is not started again; its broadcast delivers the playlist.
        if (! Audio266253_PlaylistManager.isLoadingOrExpanding(this)) {
            // Ensure the track files are in the array:
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266253_track_types,
                    R.array.Audio266253_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Get the playlist
                long maxAgeMillis = 24 * 60 * 60000L;
                // The default age, 24 * 60 * 60000L, is 86,400,000 ms, one day. While track info
                // is shown or being fetched the age drops to 0.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                // ask the PlaylistManager to load the playlist. If it's available, a
                // broadcast will eventually be sent. If it is not available, a broadcast will
                // also eventually be sent and then the playlist expanded.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Build the playlist
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio266253/playlist_53";
                // Arrays that need no expansion become tracks right here, so the list shows at
                // once without the manager.
                final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio266253_track_files,
                        R.array.Audio266253_track_titles,
                        R.array.Audio266253_track_descriptions,
                        R.array.Audio266253_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed again; after recreation the values
            // restored above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266253_track_types,
                        R.array.Audio266253_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only a running expansion, not a plain load, shows the refresh spinner.
            if (Audio266253_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info
     * loads. Both the OK and cancel paths of dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(
                        this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage( getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog, so the next showDialog(3) builds it again. Without a task, the
                        // cancel only dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is kept only with shareAsAction and is then pinned to the toolbar with an
        // icon; otherwise it is removed.
        if (shareAsAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for playlists that expand. A refresh that was requested
        // before the menu existed is shown here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Playback stops when the activity is destroyed for good; during a configuration change it
        // carries on into the new instance.
        if ((audioService != null) && (! configChanging) && audioService.isPlaying()) {
            final Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        }

        // The metadata task is cancelled so it stops working for an activity that is going away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            // Refresh saves the scroll position and then rebuilds the playlist through the
            // manager's expand action.
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The mode items report unhandled while no playlist exists, which lets the superclass
            // see them.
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

            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                final Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode2, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.share: {

                String recordingInfo = "";
                // Share text comes from the service's current track when there is one. It is
                // listening_to with the title, unless the title is empty or equals the no_track
                // text, and a remote item adds its URL after a space. For example, title "Song"
                // with a remote URL gives the listening text followed by the URL. Otherwise the
                // text comes from this playlist's current track.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        recordingInfo = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (recordingInfo.length() > 0) {
                            recordingInfo += " ";
                        }
                        recordingInfo += item2.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    recordingInfo = buildListeningText(playlist.getCurrent());
                }

                // Fall back to a default title if no track text is available
                String shareText = recordingInfo;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                                ThemeHelper.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;
            default:
                handled = false;
        }

        // Unhandled items fall through to the superclass; handled ones return true without calling
        // it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // While playing, a rotation reading equal to the one from onCreate stops playback, for
        // example when leaving the screen in the same orientation. A different reading is taken as
        // a rotation, and audio continues.
        if ((audioService != null) && audioService.isPlaying()) {
            final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                final int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // The scroll position is saved on every pause, so refreshList can restore it after a
        // return or a recreation.
        saveListScroll();
        // Cleared here, so only a retain call after this pause marks a configuration change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track info fields each time it is shown. The title falls
        // back to a no-title text. Artist, album, year, stream status and description are each
        // hidden together with their heading and line views when their text is null or empty.
        if ((id == 2)  && showingTrackInfo && (trackInfoView != null)) {
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) { tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View view2 = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (view != null) { view.setVisibility(View.VISIBLE); }
                if (view2 != null) { view2.setVisibility(View.VISIBLE); }
                if (tv != null) { tv.setText(trackInfoArtist); tv.setVisibility(View.VISIBLE); }
            } else {
                if (view != null) { view.setVisibility(View.GONE); }
                if (view2 != null) { view2.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            view2 = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (view != null) { view.setVisibility(View.VISIBLE); }
                if (view2 != null) { view2.setVisibility(View.VISIBLE); }
                if (tv != null) { tv.setText(trackInfoAlbum); tv.setVisibility(View.VISIBLE); }
            } else {
                if (view != null) { view.setVisibility(View.GONE); }
                if (view2 != null) { view2.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }
            view = trackInfoView.findViewById(R.id.year_heading);
            view2 = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (view != null) { view.setVisibility(View.VISIBLE); }
                if (view2 != null) { view2.setVisibility(View.VISIBLE); }
                if (tv != null) { tv.setText(trackInfoYear); tv.setVisibility(View.VISIBLE); }
            } else {
                if (view != null) { view.setVisibility(View.GONE); }
                if (view2 != null) { view2.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            view2 = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (view != null) { view.setVisibility(View.VISIBLE); }
                if (view2 != null) { view2.setVisibility(View.VISIBLE); }
                if (tv != null) { tv.setText(trackInfoShoutcast); tv.setVisibility(View.VISIBLE); }
            } else {
                if (view != null) { view.setVisibility(View.GONE); }
                if (view2 != null) { view2.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }
            view = trackInfoView.findViewById(R.id.description_heading);
            view2 = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (view != null) { view.setVisibility(View.VISIBLE); }
                if (view2 != null) { view2.setVisibility(View.VISIBLE); }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the text is laid out.
                    // trackInfoScrollY restores the offset saved before recreation, or 0 for a new
                    // dialog.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) { view.setVisibility(View.GONE); }
                if (view2 != null) { view2.setVisibility(View.GONE); }
                if (tv != null) { tv.setVisibility(View.GONE); }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. A live stream uses the stream
            // metadata task unless its url matches lastBadHtml, in which case empty stats show at
            // once. Other items read tags from the asset file or from the remote url.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.url)) {
                        pendingTrackItem = item;
                        final StreamInfoTask task = new StreamInfoTask(new MetadataCallback(
                                this /* activity */, item /* AudioItem */));
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final TrackInfoCallback listener = new TrackInfoLoadCallback(
                            this /* activity */, item /* AudioItem */);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String assetFileName = item.url;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            // Asset names are relative to the playlist folder. For example, folder
                            // "tones" and url "a.mp3" open "tones/a.mp3"; an empty or null folder
                            // uses the url as it is.
                            if ((folder != null) && ! "".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // failure runnable shows the dialog with only the title and
                            // description.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailureRunnable(
                                        this /* activity */, item /* AudioItem */));
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to fetch, a toast reports the failure and the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new TrackInfoMissingRunnable(this /* activity */));
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode, falling back to off. The
     * shuffle items are not marked here.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Select the correct automatic repeat option
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                final int resid;
                final Playlist.RepeatMode rptMode = getRepeatMode();
                switch (rptMode) {
                    case OFF:
                    default:
                        resid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem modeItem = subMenu.findItem(resid);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // A storage grant for a waiting request sets the sound for pendingItemIndex. A denial, or
        // an empty result array from an interrupted request, does nothing. Both pending fields are
        // reset afterwards for every code, including codes passed to the superclass.
        switch (requestCode) {
            case REQ_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity comes back to the front, an expandable playlist is refreshed from the
        // manager's status: EXPANDED runs another expansion, and SAVED reloads with a one-day age.
        // Other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio266253_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 24 * 60 * 60000L;
                startPlaylistLoad(maxAgeMillis);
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
     * Called only when the activity is recreated for a configuration change, after onStop and
     * before onDestroy, so this flag marks that teardown.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and status state under the keys onCreate reads. The scroll offset
     * is saved only while dialog 2 is showing; otherwise it is left out and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only while a fetch is running. After a restore, its presence triggers the
        // zero-age playlist load.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamModeValue = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService with the START action and player type 1, unless a binding is
        // already done or in progress. Controls that need the service do nothing until
        // onServiceConnected.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.evretec.ringtones.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup receivers:

        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
            // this app arrive. onStop unregisters each receiver, so they are active only between
            // onStart and onStop.
            final IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && (! Audio266253_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding pairs with the bind in onStart. Playback continues only because the service
        // was also started.
        if (serviceBound) {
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

        // The view references are dropped and looked up again on next use.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchPrimaryTextColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Stops playback when the user leaves, for example with the Home key, unless a
        // configuration change is under way.
        if ((audioService != null) && (! configChanging) && audioService.isPlaying()) {
            final Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        }
    }

    /* Broadcast Receiver classes */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the list and the position display from player broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only process if this is the "current" playlist
            if (! isPlayingThisPlaylist()) {
                // Every player broadcast is ignored while the service holds another playlist or is
                // unbound.
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                // Any state change redraws every row, so the play and pause marks follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar. The time text view is looked up when first
                // needed and shows the position formatted by TimeFormatter.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // The error extra is read as a string and placed on the status line, where the
                // saved state keeps it.
                final String messageResId = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (messageResId != null) {
                    setStatusText(messageResId);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into list updates. A loaded or expanded playlist replaces
     * the current one, a failed load starts an expansion from the resource arrays, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service held the
                // old playlist or none. Only then is the service switched to the new instance.
                // Without a bound service it is false.
                final boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode rptMode = getRepeatMode();
                final Playlist.ShuffleMode shfMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot, not from the intent.
                final Playlist loadedPlaylist = Audio266253_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored repeat and shuffle modes override whatever the file held.
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shfMode;
                    remapPlaylist(playlist);
                    refreshList();
                    // Saving right after loading writes the playlist back with the modes applied
                    // above.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode rptMode = getRepeatMode();
                final Playlist.ShuffleMode shfMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio266253_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shfMode;
                    remapPlaylist(playlist);
                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // No save here, because the expand request already asked the manager to save
                // afterwards.
                hideRefreshAction();
            } else if (! "com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evretec.ringtones.Audio266253.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    // The STATUS extra is parsed with valueOf, so an unknown name throws. Only
                    // ERROR_EXPANDING reacts, by stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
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
     * Fills the dialog fields for a live stream and shows dialog 2, through the handler on the
     * main thread. MetadataCallback calls it with fetched stats, and onPrepareDialog calls it with
     * empty info for a stream it skips.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task and pending item are cleared at once, before the posted work runs.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference and handled like null: title
                    // and description only.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        final String newline = System.getProperty("line.separator");
                        // A non-empty song title follows the title after a blank line; e.g.
                        // "Radio" and "Live mix" give "Radio", an empty line, then "Live mix".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Non-zero status reads as online. Listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        final StringBuilder sb = new StringBuilder()
                                .append(getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so those sections stay hidden
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Builds the share text: the title, then artist, album and year in parentheses separated by
     * commas, then the URL for remote items, all inside the listening_to string. Example: title
     * "Song", artist "Band", album "LP" gives "Song (Band, LP)". With no title the URL alone is
     * used, and with neither an empty argument.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String andText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String titleText = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) { details += ", " + album; }
                        if (hasYear) { details += ", " + year; }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) { details += ", " + year; }
                        } else if (hasYear) { details += year; }
                    }
                    titleText = details + ")";
                }

                // Include the URL, too:
                if (audioItem.isRemote()) {
                    // Remote items append the URL after hasArtist space.
                    andText = ((titleText.length() > 0) ? titleText + " " : titleText) + audioItem.url;
                } else {
                    andText = titleText;
                }
            } else {
                final String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) andText = audioItem.url;
            }
        }
        return getString(R.string.listening_to, andText);
    }

    /**
     * Stores the text for the instance state and shows it in the track title view, which is looked
     * up when first needed. If the layout lacks that view, only the stored text changes.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True for any non-null url that differs from the last failing value. Null counts as not new,
     * so a live item without a url shows empty info.
     */
    private boolean isNewBadHtml(final String url) {
        return (url != null) && ! url.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A cancel, by
     * the back key or a tap outside, goes to cancelListener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The second step of setting a sound. It records the request, then asks for storage write
     * permission if it is missing, first through a rationale dialog when the system says one
     * should be shown. With permission already held, it sets the sound at once and clears the
     * request. The grant arrives in onRequestPermissionsResult under the same code.
     */
    private void requestPermissionThenSet(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request reuses the stored code, so
                                // onRequestPermissionsResult can choose the sound type.
                                ActivityCompat.requestPermissions(Audio266253.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // Any other button clears the request, so a later result cannot
                                // act on it.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }}, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }});
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // process immediately:
            switch (requestCode) {
                case REQ_SET_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SET_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SET_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The first step when write-settings access is missing. After the explanation dialog, OK opens
     * the system screen for this package and onActivityResult picks up REQUEST_WRITE_SETTINGS; any
     * other choice drops the request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry on the settings screen.
                        goToSettings.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(goToSettings, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }}, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }});
    }

    /**
     * Asks the manager to load the playlist JSON, passing maxAgeMillis as the age limit.
     * PlaylistManagerReceiver handles the answer as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.evretec.ringtones.Audio266253.PlaylistManager.action.LOAD", null, this,
                Audio266253_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266253_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
}
