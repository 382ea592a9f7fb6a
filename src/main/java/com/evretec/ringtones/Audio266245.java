/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio service, and
 * lets the user set a track as ringtone, notification or alarm sound. onCreate either builds the
 * playlist straight from resource arrays or asks a playlist manager service for it; that service's
 * local broadcasts are handled by an inner receiver that installs the list, syncs it into the
 * audio service and fills the RecyclerView. onStart binds the audio service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Setting a sound first
 * passes through write-settings and storage permission steps, tracked by the pending request code
 * and track index fields. A track-info dialog runs background tasks whose results sit in fields,
 * so the dialog survives recreation through the saved state bundle.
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

/**
 * Acts as click listener for the transport and mode buttons, and as item-click and context-menu
 * listener for the list rows. The adapter built in setupList receives this activity three times,
 * so every row tap and long press comes back here identified only by its row index.
 */
public class Audio266245 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the three sound types. The same values serve as permission request codes
     * in setTrackAsWithPermission, so onRequestPermissionsResult can map them back to
     * RingtoneManager types without other state.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Kept apart from the three sound codes so onActivityResult can tell the return from the
     * system write-settings screen from any other result.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the two managed dialogs; showDialog, onCreateDialog and onPrepareDialog all switch
     * on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Local broadcast actions sent by the playlist manager; onStart registers
     * PlaylistManagerReceiver for all five and the receiver branches on the action string.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.evretec.ringtones.Audio266245.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evretec.ringtones.Audio266245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evretec.ringtones.Audio266245.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evretec.ringtones.Audio266245.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.evretec.ringtones.Audio266245.PlaylistManager.broadcast.ERROR";
    /**
     * Extra carrying a PlaylistStatus name on error broadcasts; the receiver turns it back into
     * the enum with valueOf, so only exact enum names are valid.
     */
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";

    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static flag set to true at class load.
     */
    private static boolean defaultFlag = true;

    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 marks the theme color as not yet read; onCreate fills it from ThemeHelper, and the share
     * fallbacks pass it when looking up the app name.
     */
    int themeColor = -1;

    /**
     * Remember which sound type and which row a set-as request is for while the user passes
     * through the permission dialog or the system settings screen. -1 in either field means
     * nothing is pending, and every path that finishes or abandons a request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Track info
    private View trackInfoView;
    /**
     * Contents of the track-info dialog are kept in plain fields rather than only in its views, so
     * onSaveInstanceState can store them and onPrepareDialog can refill a dialog rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up, and saved to
     * the bundle so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled from the progress dialog's cancel listener and from onDestroy,
     * and set back to null once a result or failure is handled.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last stream whose metadata fetch reported error -3 or -1. It is written from the
     * stream task's callback, hence volatile, and isNewBadHtml compares against it so the same
     * stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; both of its close paths clear it, and
     * onCreate reads the saved value to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * in-app receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    private int fallbackColor = 0xDFFFFFFF;
    private int fallbackColor2 = 0xDFFFFFFF;

    private boolean serviceBound = false; // Whether we're currently connected to the service
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not issue
     * a second bind; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;

    /**
     * These flags gate the matching context-menu entries in onCreateItemContextMenu and the
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned as an
     * action or removed.
     */
    private boolean showShareAction = false;

    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * True when the track arrays need the playlist manager to expand them. Then the playlist
     * arrives later by broadcast instead of being built in onCreate, onStop saves it, and
     * onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause; onDestroy
     * and onUserLeaveHint skip stopping playback while it is set.
     */
    private boolean configurationChanging;
    /**
     * Refresh item found in the options menu, or null when the menu has none or is not built yet;
     * the progress helpers expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed;
     * onCreateOptionsMenu starts the progress once it finds the item, and it is saved across
     * recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Asks for playback of the first track once both playlist and service are ready; onCreate sets
     * it false and the consumers clear it after use.
     */
    private boolean autoPlayPending;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on that thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Toggled by the blink timer runnable after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded at the end of onCreate; onPause compares against it to tell a
     * rotation from a real pause.
     */
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 meaning none. Whichever of
     * onServiceConnected or setupList first finds both playlist and service ready plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private TextView titleView;
    /**
     * Background swatch reported by the base class; left unchanged when the base reports -1.
     */
    private int toolbarSwatch;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs after bindService succeeds. The service comes from the binder's reference, then the
        // playlists are reconciled: a service with no list or an empty one receives this
        // activity's list, while a service already holding a list that isSameAs this one keeps its
        // own object, which replaces this activity's list and the adapter's so the current index
        // and state come from the service. Finally any start-up autoplay request is carried out.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The reference can yield null, so the check below guards every use of audioService in
            // this method.
            Audio266245.this.audioService = (AudioService) binder.serviceRef.get();
            Audio266245.this.serviceBound = true;

            if (Audio266245.this.playlist != null && Audio266245.this.audioService != null) {
                Playlist servicePlaylist = Audio266245.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio266245.this.audioService.setPlaylist(Audio266245.this.playlist);
                    Audio266245.this.audioService.playerType = 1;
                    Audio266245.this.audioService.setAutoPlay(false);
                }
                else if (Audio266245.this.playlist.isSameAs(servicePlaylist)) {
                    Audio266245.this.playlist = servicePlaylist;
                    Audio266245.this.audioService.playerType = 1;
                    Audio266245.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio266245.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific autoplay track takes precedence over autoPlayPending; both are
                // cleared so setupList does not start playback again for the same request.
                if (Audio266245.this.autoPlayTrack >= 0) {
                    Audio266245.this.startPlaybackAt(Audio266245.this.autoPlayTrack);
                    Audio266245.this.autoPlayTrack = -1;
                    Audio266245.this.autoPlayPending = false;
                }
                else if (Audio266245.this.autoPlayPending) {
                    Audio266245.this.startPlaybackAt(0);
                    Audio266245.this.autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio266245.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // When the cache service connects, it is first pointed at the shared cache file, and only
        // then is mergeAndDelete given the per-screen file, so the per-screen entries are merged
        // with the shared file already selected.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            Audio266245.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio266245.this.cacheBound = true;

            Audio266245.this.cacheService.selectFile("audio_cache.dat");
            Audio266245.this.cacheService.mergeAndDelete("Audio266245_cache.dat");
        }

        // Clears cacheBound and drops the playlist loader together with the connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio266245.this.cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Builds share text for a track: the title, then whichever of artist, album and year are
     * non-empty inside parentheses, comma separated, then the URL when the item is a web link.
     * Without a title only the URL is used. Example: title "Bell" with only album "Chimes" set
     * gives "Bell (Chimes)"; adding artist "Ann" gives "Bell (Ann, Chimes)". The result always
     * passes through the listening_to format string, with an empty description for a null item or
     * one lacking both title and URL.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas go only between present parts, so each branch starts with the first
                // present field and appends the later ones with a ", " separator.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                description = title;
                // Web links also append the raw URL, separated by one space from the title text.
                if (item.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
            else {
                // Without a title, a non-empty URL alone becomes the description; otherwise it
                // stays empty.
                String url = item.url;
                if (url != null && url.length() > 0)
                    description = item.url;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * True only when the service is connected and plays a list that isSameAs reports equal to this
     * screen's. Receivers use it to ignore broadcasts about other lists, and prev and next use it
     * to choose between commanding the service and moving the local index.
     */
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible. The flag is applied
     * before it is toggled, so with blinkVisible starting false the first tick hides the view and
     * the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Copies the service position to the seek bar and time label, then reposts itself after 1000
     * ms only while the service reports playing, so the loop ends by itself when playback pauses
     * or stops. A position of -1 is still written to the seek bar, but the label shows 0:00. The
     * time view is looked up on first need and cached in its field.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressSeekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    }
                    else {
                        progressSeekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar's own queue; once onStop clears progressSeekBar,
                        // the next run finds null and does not repost.
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * playback state, returning whether anything changed so onPostExecute redraws the list once.
     * The activity field must be assigned before execute, because doInBackground dereferences it
     * at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266245 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is checked without both a playlist and a connected cache service; the result
            // is then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service plays this same list is its current item meaningful;
                    // otherwise an empty item stands in, so no row matches as the current track.
                    boolean isSameAsLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = isSameAsLoaded
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // The loop re-checks isCancelled on every item, so cancel(true) from onStop
                    // ends the pass early.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrentTrack = item.isSameAs(audioItem);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A pinned entry is unpinned when caching is disabled or its file
                                // is gone; a pinned entry whose file still exists is left alone.
                                if (cacheItem.pinned) {
                                    if (!cachingEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFileIntact = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isCacheFileIntact)
                                        activity.cacheService.setItemPinned(fromUri, true);
                                    else
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start a download only with auto-download on and a
                                // downloadable, non-live item. Entries still marked PLAYING or
                                // STREAMING are set to STOPPED unless they are the service's
                                // current track on this same list.
                                if (downloadFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.url);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSameAsLoaded || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is then stamped STREAMING or PLAYING while
                            // the service plays, or PAUSED while paused; a stopped service leaves
                            // it untouched.
                            if (isSameAsLoaded && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
                else {
                    // Without an audio service, only the pin and downloaded-file checks run; no
                    // playback states are changed.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (!cachingEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFileIntact = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isCacheFileIntact)
                                        activity.cacheService.setItemPinned(fromUri, true);
                                    else
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // After cancellation the result is ignored; otherwise the adapter is notified only
            // when a change was recorded, avoiding a full redraw after an idle pass.
            if (!isCancelled()) {
                boolean changed = (Boolean) result;
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Requires a connected cache service and a non-empty file name, then asks whether the path the
     * cache service resolves for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Second step of setting a sound, after write-settings access. It records the request, then
     * either asks for external storage write permission, first showing a rationale dialog when the
     * platform says one is due, or, if permission is already granted, calls setAsRingtone at once
     * with the matching RingtoneManager type and clears the pending pair. When permission is
     * requested, the answer arrives in onRequestPermissionsResult with the same request code,
     * which then reads pendingTrackIndex.
     */
    private void setTrackAsWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener response = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons, so the button id decides: only OK goes
                        // on to the system prompt, reusing the stored request code; Cancel or
                        // anything else drops the request.
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio266245.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                };
                // Dismissing the rationale with back or an outside tap also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, response, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Request codes outside the three sound types do nothing here, but the pending pair is
            // still cleared.
            switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not modify system settings. It stores the request and shows an
     * explanation; OK opens the system write-settings screen for this package with
     * REQUEST_CODE_WRITE_SETTINGS, and onActivityResult resumes through setTrackAsWithPermission
     * if access was granted there. Cancel and dismissal clear the pending pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener response = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: URI makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse("package:com.evretec.ringtones"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, response, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
     * copy may be. The outcome comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED
     * leads to expandPlaylist. onCreate passes one day, or 0 when a track-info dialog or fetch is
     * being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266245.PlaylistManager.action.LOAD", null, this, Audio266245_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266245_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266245_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource rather than code.
     */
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
        // Delegates to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here. Access is re-checked with
        // canWriteSettings instead of reading resultCode; if granted and a request is pending, the
        // flow moves on to the storage step, and if refused the pending pair is cleared.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getAnalyticsEventName() {
        // Lowercases the type name and appends "_event", so "Soundboard" gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop send the service's
     * own action strings as start intents to the service's class, so they arrive through its
     * command path even though it is also bound; they do nothing while no service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first installs this screen's list in the service, then sends the list's
                    // current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next drive the service only while it plays this list; otherwise they
                // just move the local list's index and redraw the rows, without starting playback.
                if (isPlayingOwnPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes; the new mode goes to service, playlist
                // and preferences, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message = "";
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing a
                // toast for the new mode.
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
                }
            }
        }
    }

    /**
     * Context entries carry the row index as item id and the action as group id. Groups 1 to 3 set
     * sounds, first requesting write-settings access if it is missing; 4 shares; 11 and 12
     * download through the cache service, 11 also arranging playback; 13 cancels a download; 14
     * and 15 play; 16 and 17 pause or stop; 18 resets; 19 deletes the cached file; 6 shows track
     * info. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        // An item id of -1 carries no row, so such items go straight to the base class.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setTrackAsWithPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    else
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, trackIndex);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setTrackAsWithPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setTrackAsWithPermission(REQUEST_CODE_SET_ALARM, trackIndex);
                    else
                        requestWriteSettings(REQUEST_CODE_SET_ALARM, trackIndex);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String name = describeItem(audioItem);
                            // An empty description falls back to the listening_to text built with
                            // the app name.
                            if (name.length() == 0) {
                                name = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, name);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams can be fetched; other rows
                    // are ignored without feedback.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // RequestCodes.next gives this PendingIntent and the nested reload one
                        // their own request codes, so the system keeps them apart from other
                        // pending intents that would otherwise match.
                        int cacheRequestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // This play intent, wrapped as a service PendingIntent, is handed to the
                        // cache service with the autoplay flag set. It carries the track index,
                        // the list id, the manager's action prefix, an optional title and a
                        // further PendingIntent that runs the manager's load of the saved playlist
                        // file.
                        Intent pendingIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                        pendingIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                        pendingIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (playlist != null)
                            pendingIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
                        pendingIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266245_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            pendingIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        Intent loadIntent = Audio266245_PlaylistManager.newLoadIntent(this, "Audio266245_playlist.json");
                        pendingIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent waitIntent = PendingIntent.getService(this, cacheRequestCode, pendingIntent, 0);
                        if (waitIntent != null) {
                            // With a connected cache service the call is direct; otherwise the
                            // same request goes as a DOWNLOAD start intent with AUTOPLAY true and
                            // the wait intent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, waitIntent);
                            }
                            else {
                                Intent download = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                download.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                download.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", waitIntent);
                                startService(download);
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
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 12 downloads the same way but without autoplay or a wait intent.
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.url);
                        else {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs a connected cache service; without one the selection is
                    // ignored.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                startPlaybackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service is playing this same list and the index
                // is its current track; otherwise the selection is ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    // Resets the cached size of the item, and resets the service when its current
                    // track of this list is chosen, then redraws the rows.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        // A size of 0 is stored for the track's URI in both branches; only the
                        // service reset differs.
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        refreshList = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            refreshList = true;
                        }
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes directly to a connected cache service, or otherwise as a
                        // DELETE start intent carrying the URL.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.url);
                        else {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for pendingItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Every handled group reaches here; the later fallback to the base class runs only for
            // id -1.
            handled = true;
        }
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Sets up the list view, restores dialog and refresh state from the bundle, reads the launch
     * autoplay index only on a fresh start, and obtains the playlist. If the manager service is
     * not already loading or expanding, an expandable track set is requested through loadPlaylist,
     * while a plain one is built here from the resource arrays and shown at once. If the manager
     * is busy, its broadcast delivers the list later, and progress is shown while it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266245_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ThemeHelper.getThemeColor(this);

        // The local flag also becomes true when a fetch was in progress, that is when pendingItem
        // was restored, while the field keeps only the saved dialog state; either one forces a
        // fresh load below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shows the restored status line again, since the title view itself is not saved.
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not
        // replay the track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio266245_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266245_track_types, R.array.Audio266245_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; set to 0 when info state is being
                // restored.
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                if (this.showingTrackInfo || showingTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A plain list is built synchronously: tracks from four parallel resource arrays,
                // shuffle and repeat from preferences, and the class name as id, which
                // syncServicePlaylist and the service compare against.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio266245/playlist_45";
                Playlist.PlaylistExpander trackBuilder = expander.addTracks(this, R.array.Audio266245_track_files, R.array.Audio266245_track_titles, R.array.Audio266245_track_descriptions, R.array.Audio266245_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                setupList();
            }
        }
        else {
            // With a load already running, the expandable flag is computed only on a fresh start;
            // a recreated activity got it from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266245_track_types, R.array.Audio266245_track_files);
            }
            if (Audio266245_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded here so onPause can tell a rotation from a real pause.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Builds the two managed dialogs. The progress dialog's cancel aborts the running task and
     * removes the dialog so it is rebuilt fresh next time; the info dialog inflates its layout
     * into trackInfoView, which onPrepareDialog fills, and both of its close paths clear
     * showingTrackInfo so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only acts when a task exists; the task is interrupted and its
                    // item forgotten.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        Audio266245.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Keeping the inflated view in a field lets onPrepareDialog and onSaveInstanceState
            // reach its text views and scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                    ).
                    setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                    ).
                    create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh items by flag, and stores the
     * refresh item so progress can be shown on it; a refresh requested before the menu existed is
     * started now. The base class overload that takes the inflater completes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        boolean handled = false;
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same content ad layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Playback is stopped only when the activity is going away for good; during a
        // configuration change the flag is set and the service keeps playing.
        if (audioService != null && !configurationChanging) {
            if (audioService.isPlaying()) {
                Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent);
            }
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        // Any info fetch is abandoned and the service reference dropped.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (id) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // The list position is saved before the list is expanded and replaced, so setupList can
        // scroll back to it.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            String description = "";
            // Prefers the service's track title when it has a track and the title is not the
            // no_track placeholder, then appends the item's URL for web links; without a service
            // track it describes the list's current item. Empty text falls back to the app name.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.url;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(sendIntent);
            break;
        // Menu mode changes apply without a toast, and report unhandled when there is no playlist
        // so the base class may act.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else
                handled = false;
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
            }
            else
                handled = false;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
            }
            else
                handled = false;
            break;
        // Stop needs a connected service; the item still counts as handled without one.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            handled = false;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Stops playback when the screen is paused while the display rotation still matches what
     * onCreate recorded; a changed rotation means the pause belongs to a rotation, so playback
     * continues. The list position is saved every time, and configurationChanging is reset so
     * later callbacks see a normal state until onRetainCustomNonConfigurationInstance sets it
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, the artist, album, year,
     * status and description rows each show their text, or are hidden together with heading and
     * divider when empty, and the title falls back to track_has_no_title. For the progress dialog
     * it starts the fetch for the pending item: stream metadata for live streams, tag reading for
     * assets, or a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The fields are applied only while the dialog is meant to show, which keeps a dialog
            // restored after being closed from showing stale text.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View infoLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView infoText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (infoLabel != null)
                            infoLabel.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (infoLabel != null)
                            infoLabel.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out; scrolling before that has no
                            // content to move over.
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
                    }
                    else {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // Live streams skip the fetch when the URL equals the last failed stream,
                    // showing empty metadata instead.
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String stream, int error) {
                                // Errors -3 and -1 mark this stream as failed so it is not fetched
                                // again; other error codes leave lastBadHtml unchanged.
                                if (error == -3 || error == -1)
                                    lastBadHtml = stream;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);

                        currentTask = task;
                        task.execute(new String[]{item.url});

                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // Called with null when tags could not be read, in which case artist, album
                    // and year become empty strings. It closes the progress dialog, takes title
                    // and description from the item and opens the info dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingItem = null;
                            trackInfoTitle = item.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            currentTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;

                        try {
                            String filename = item.url;
                            // Asset names are relative to the playlist folder when one is set:
                            // folder "sounds" and url "bell.mp3" open "sounds/bell.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                filename = playlist.folder + "/" + filename;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the fallback below.
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            // The fallback is posted, so removeDialog and showDialog run only
                            // after this onPrepareDialog call has returned; it shows the item's
                            // own title and description with empty tags.
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                pendingItem = null;
                                                currentTask = null;
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);

                        currentTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch; the progress dialog is removed
                // on a later pass and a toast reports the failure.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio266245.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                }
            }
            break;
        }
    }

    /**
     * Checks the repeat submenu item matching the current mode, defaulting to the off item; for
     * example ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int  repeatModeID = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    break;
                case ONE_TRACK:
                    repeatModeID = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeID = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(repeatModeID);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage request begun in setTrackAsWithPermission. The request code selects the
     * sound type and pendingTrackIndex the row; an empty result array, which the platform delivers
     * when the request is interrupted, counts as denied. The pending pair is cleared afterwards in
     * every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        case REQUEST_CODE_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_CODE_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_CODE_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When an expandable list comes back from the stopped state, the manager's persisted status
     * decides: EXPANDED triggers a fresh expansion, SAVED a load that accepts a copy up to one day
     * old, and other statuses do nothing. Ads are reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio266245_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000L; // One day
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

    /**
     * Called only when the activity is being torn down for a configuration change, so the flag
     * tells onDestroy to leave playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to reopen the info dialog or resume a fetch: the pending item as a
     * Parcelable, the last failed stream, the dialog texts and scroll offset, plus the refresh and
     * expandable flags and the status line. The scroll offset is written only while the dialog is
     * showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the audio service unless a bind is already bound or
     * pending, and registers the three local receivers. The null checks keep each receiver
     * registered at most once, matching onStop, which unregisters and nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The bind targets SoundboardService, while commands elsewhere go to
            // audioService.getClass(), the class of whatever service the binder returned.
            Intent serviceIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the audio service and unregisters all receivers. serviceStarted is
     * cleared along with serviceBound so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio266245_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again from the current layout next time.
        titleView = null;
        progressSeekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int textSwatch) {
        if (backgroundSwatch != -1)
            toolbarSwatch = backgroundSwatch;
    }

    /**
     * Leaving through the home key or a similar user action stops playback, except while a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopServiceIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sends the manager an EXPAND request with the four resource array ids, the playlist file name
     * and a save-after-expanding flag. Before the intent goes out, an expander with this screen's
     * key, source, modes and id is built and placed in the manager's static loaded-playlist slot.
     * The result arrives as an EXPANDED or ERROR broadcast, and the progress started here is
     * stopped by the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266245.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266245_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio266245/playlist_45";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio266245_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266245_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266245_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266245_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266245_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266245_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as a row without an adapter position, are ignored.
        if (index >= 0) {
            startPlaybackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds up to four entries whose group id names the action and whose item id is the row index,
     * read back in onContextItemSelected. The ringtone entry is offered only on devices that
     * report a phone radio, and the header uses the track title when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // We can't rely on being able to get an item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before API 23 only the manifest permission governs writing system settings, so the check
     * passes; from API 23 the user's per-app grant is queried.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers must pass one of the three types.
     */
    private String getTypeLabel(int type) {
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

    /**
     * The stored preference comes first. Because loadShufflePreference supplies SEQUENTIAL as its
     * default whenever the preferences object exists, the playlist and service fallbacks are
     * reached only if getSharedPreferences returned null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePreference();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: preference first, which defaults to OFF, then playlist,
     * service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPreference();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads from a fixed, shared preferences file rather than per activity; a stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPreference() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Same file and rules as the repeat preference; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePreference() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Uses this activity's own preferences file, so each screen keeps its own scroll position;
     * with no saved value it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, for an empty list or no fully visible row,
     * is stored as 0. commit writes synchronously, so the value is on disk before the next screen
     * reads it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request is sent, so the
     * service finds it there when handling the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266245.PlaylistManager.action.SAVE", null, this, Audio266245_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266245_playlist.json");
        Audio266245_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index and item, not a live
     * stream, and a phone radio when the type is ringtone. Each failure shows a toast and stops.
     * Success hands the item, the playlist folder and the type to SetRingtoneService as a start
     * intent.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists it, and shows the message when
     * one is given. One Toast instance is reused, so quick repeated taps replace its text instead
     * of queuing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }

    /**
     * Same sequence as setRepeatMode for the shuffle mode and its preference key.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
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
     * Creates the adapter on first use or hands the new list to the existing one, restores the
     * scroll position, then handles start-up autoplay. Autoplay runs only when both playlist and
     * service exist, and starts playback only if the service is stopped, or paused while holding a
     * different list.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio266245
                        )
                );
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }
            restoreListPosition();

            if (playlist != null && audioService != null) {
                boolean playing = false;

                if (autoPlayTrack >= 0) {
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so a stopped service always starts the track,
                    // while a paused one starts it only when it holds another list; a playing
                    // service is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playing) {
                        startPlaybackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else {
                    // With no pending autoplay the method returns here; the flag is already false.
                    if (!autoPlayPending)
                        return;
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playing) {
                        startPlaybackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current position when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this activity's list but isSameAs the
                // incoming one, the service's position is carried over. If its index is -1 or
                // points to a different item in the new list, the current item is looked up in the
                // new list by item, then by URL.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index still invalid after the lookups leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        // Only the MEDIA_MOUNTED state counts; a read-only mount or a removed card reports false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            mounted = true;
        return mounted;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; otherwise any type but
     * PHONE_TYPE_NONE counts, so a device without a phone radio reports false.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = false;

        // Determine if there's cell phone service. If not, can't set ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasPhoneService = true;
        }
        else {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * May be called from a task callback, so the task and pending item are cleared at once while
     * all dialog work is posted to the handler. With metadata, the song title is appended below
     * the track title after a blank line, and the status block lists online state, listeners,
     * peak, maximum and bitrate, one per line. Example: track "Radio" and song "Tune" give
     * "Radio", a blank line, then "Tune".
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // TrackInfo2.empty() is compared by identity, so only that exact
                            // object, or null, counts as having no metadata.
                            if (info != null && info != TrackInfo2.empty()) {
                                String lineSep = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0)
                                    trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                                else
                                    trackInfoTitle = item.title;
                                trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                            }
                            else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.url);
                        }
                    }
            );
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
     * on first need and cached.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The same listener is set for OK and Cancel, so callers must branch on the button id; back or
     * outside dismissal goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener useListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        dialogBuilder.setMessage(message).
                setPositiveButton(android.R.string.ok, useListener).
                setNegativeButton(android.R.string.cancel, useListener).
                setOnCancelListener(cancelListener);

        dialogBuilder.create().show();
    }

    /**
     * Sets the list's current index, takes the item from the adapter, so setupList must have
     * installed one, and with a connected service installs this list and sends a play intent for
     * the index. Nothing plays when the item or the service is missing. A fresh bind is requested
     * if the connection is not currently bound.
     */
    private void startPlaybackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                startService(intent);

                // Clear out any static title so we show the current one.
                titleView = null;

                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True when the URL is non-null and differs from the last failed stream; a null URL never
     * counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache changes are not reflected here.
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's list. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the seek bar and time label to the reported position, and
     * ERROR shows a non-null message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOwnPlaylist())
                return;

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies manager outcomes. LOADED and EXPANDED replace the playlist with the manager's loaded
     * one, override its modes with the current preferences, sync it into the service and refresh
     * the list; LOADED also saves it back. NOT_LOADED falls back to expanding from resources, and
     * an ERROR_EXPANDING status stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // autoPlay is computed before playlist is reassigned, so it compares the service's
                // list with the list this screen showed before the load.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266245_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266245_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Progress stops after an expansion even when the manager delivered no playlist.
                stopRefreshProgress();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; without the item it only
     * records the request, which onCreateOptionsMenu honours once the menu exists.
     */
    private void startRefreshProgress() {
        refreshInProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears the pending request, so a
     * later menu rebuild does not restart progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
