/*
 * Runs a soundboard screen that lists audio tracks and lets the user play them, set one as
 * ringtone, notification or alarm sound, share them and view track details. The track list is
 * built straight from resource arrays, or loaded and expanded by Audio266203_PlaylistManager and
 * delivered through local broadcasts to PlaylistManagerReceiver, which installs it in the adapter
 * and hands it to the bound player service. Button, row and menu events become intents started on
 * that service, and its broadcasts flow back through AudioServiceReceiver to refresh rows and the
 * seek bar. The playlist, the service reference and the pending request code and track index are
 * shared across these paths. onStart binds the service and registers the receivers; onStop saves
 * the playlist, unbinds and unregisters them.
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
import com.evretec.ringtones.Playlist.PlaylistSource;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces route the transport buttons through onClick, and row taps and row context
 * menus from PlaylistAdapter through onItemClick and onCreateItemContextMenu.
 */
public class Audio266203
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean isEnabled = true;

    //
    // Instance variables
    //
    
    int themeColor = -1;
    
    /**
     * Holds the last text given to setTrackTitle, so onSaveInstanceState can store it under
     * "StatusText" and onCreate can put it back on the title view after recreation.
     */
    private String statusText;
    
    /**
     * True when the track resource arrays need expanding by the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateAdapter call starts track 0; onCreate resets
     * it to false and each path that acts on it clears it again.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause; onDestroy
     * and onUserLeaveHint leave playback running while it is true.
     */
    private boolean configurationChanging;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; start and stop refresh animation
     * expand and collapse its action view only when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate from the
     * playlist's expandability and saved in instance state.
     */
    private boolean needRefreshAction;
    
    /**
     * Receivers are registered with this manager in onStart and unregistered in onStop, so they
     * only hear broadcasts sent through LocalBroadcastManager within the app.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The menu action (1 ringtone, 2 notification, 3 alarm) waiting for a permission result; -1
     * means none. It doubles as the request code passed to requestPermissions.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode; both are set together, kept through permission
     * dialogs and reset to -1 when the flow ends or is declined.
     */
    private int pendingTrackIndex = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It is replaced by the service's instance when the two match
     * on connect, and by the manager's playlist on load or expand broadcasts.
     */
    private Playlist playlist;
    
    /**
     * Refreshed from PodcastPreferences in onStart; the player type sent to the service from this
     * class is the literal 1 rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Set when playerConnection connects and cleared in onDestroy; callers test it for null, since
     * it is absent until binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true after a connection; serviceBinding is set before bindService so onStart
     * does not bind twice, and onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    /**
     * A running cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * One Toast is created lazily and reused by the mode setters, so repeated mode changes update
     * a single toast instead of making a new one each time.
     */
    private Toast toast = null;
    
    /**
     * titleView and seekBar are nulled in onStop; titleView is looked up again lazily in
     * setTrackTitle, and playTrackAt clears it so the next lookup is fresh.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    
    private int emptyMarkerA = 0xdfffffff;
    private int emptyMarkerB = 0xdfffffff;
    private boolean serviceBinding = false;
    /**
     * The context menu offers ringtone, notification and alarm entries but not share;
     * onCreateItemContextMenu and onContextItemSelected both check these flags.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * True while the track info dialog (id 2) should be shown; it is saved in instance state and
     * cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    private boolean shareActionVisible = false;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState from the live scroll
     * view and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts of the info dialog sections. An empty or null value
     * hides that section, and all of them are saved and restored so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) shows; it is saved
     * as "GettingTrackInfo" so a recreated activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * The string of the last live stream whose metadata query failed with code -1 or -3;
     * hasNewErrorHtml returns false for it so that stream is not queried again. volatile makes a
     * write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the main thread, so work posted
     * here may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at onCreate; onPause stops playback only when the rotation is unchanged, so
     * a pause caused by rotating the device keeps audio playing.
     */
    private int initialRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh launch; -1 means
     * none, and it is consumed once by the connection or by updateAdapter.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Each tick applies the flag, then flips it; since the flag starts false, the first tick hides
     * the time view and the second shows it.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    
    /**
     * Polls the service once a second while it plays. The reposting stops as soon as isPlaying is
     * false, so something must post the runnable again to restart the loop.
     */
    private Runnable progressTicker = new Runnable() {
        
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                
                // A position of -1 means there is nothing to report; the seek bar still gets -1
                // but the time label shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);

                    // Looked up lazily because the view may not have been found before the first
                    // tick.
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                else {
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                
                // Only a playing service reschedules, so a paused or stopped player leaves the
                // seek bar at its last value.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };
    
    private ServiceConnection playerConnection = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, read through serviceRef.get(); the
            // cast assumes the bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // If the service already holds a non-empty playlist that matches ours, adopt the
                // service's instance so the rows show its current index and state. A non-matching
                // service playlist is left alone; a null or empty one is given ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.matches(servicePlaylist);
                    
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                
                // A launch-requested track wins over track 0; both flags are cleared so autoplay
                // happens once per request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }
    };
    
    private boolean cacheBound;
    
    /**
     * Binds the cache service state: on connect it selects "audio_cache.dat" and then calls
     * mergeAndDelete with the activity's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping playlistLoader on disconnect means it has to be recreated after the cache
            // service returns.
            playlistLoader = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266203_cache.dat");
        }
    };
    private PlaylistLoader playlistLoader;

    //
    // Instance methods
    //
    
    private String buildListeningText(AudioItem item) {
        // Builds share text as title, optional "(artist, album, year)" using only the non-empty
        // parts, then the URL, all wrapped in the listening_to string. Example: title "Song",
        // artist "A", no album, year "1999", URL "u" gives "Song (A, 1999) u". An item with an
        // empty title yields only its URL, and a null item passes "" to the format string.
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
                
                // The brackets appear only when at least one of artist, album or year is present,
                // so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    
                    if (hasArtist) {
                        title += artist;
                        
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    
                    title += ")";
                }
                
                // The URL is appended after a space; title is non-empty in this branch, so the
                // length check always adds the space here.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    
                    title += item.url;
                }
                
                text = title;
            }
            else {
                String url = item.url;
                
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        
        // The wrapping happens even when text is still empty, so the caller gets the format
        // string's own words with an empty argument.
        text = this.getString(R.string.listening_to, text);
        
        return text;
    }
    
    private void setSoundFromMenu(int type, int trackIndex) {
        // Saved before any check so the permission dialog and result callbacks can find which
        // action and row to apply.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, confirm first and request only on OK; otherwise
            // request straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu action code 1 to 3, so
                                        // onRequestPermissionsResult can switch on it to pick the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio266203.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio266203.this.pendingRequestCode);
                                        break;

                                    // The negative button shares this listener, so anything other
                                    // than OK abandons the pending action.
                                    default:
                                        Audio266203.this.pendingRequestCode = -1;
                                        Audio266203.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio266203.this.pendingRequestCode = -1;
                                Audio266203.this.pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio266203.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.pendingRequestCode);
            }
            
            // Returns without clearing the pending values, because the permission callbacks still
            // need them.
            return;
        }
        
        // Request codes 1-3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm)
        switch (pendingRequestCode) {
            case 1:
                this.setAsSound(pendingTrackIndex, 1);
                break;
            
            case 2:
                this.setAsSound(pendingTrackIndex, 2);
                break;
            
            case 3:
                this.setAsSound(pendingTrackIndex, 4);
                break;
            
            default:
                break;
        }
        
        // Cleared after a direct run so a later permission result cannot replay this action.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    private void loadPlaylistFile(long expiry) {
        // Asks the playlist manager to load the saved JSON playlist if it is no older than expiry
        // milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver.
        Intent serviceIntent = new Intent("com.evretec.ringtones.Audio266203.PlaylistManager.action.LOAD", null, Audio266203.this, Audio266203_PlaylistManager.class);
        
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266203_playlist.json");
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        Audio266203.this.startService(serviceIntent);
    }
    
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Cleared at once so a later cancel of the progress dialog does not try to cancel a task
        // that has already finished.
        Audio266203.this.pendingTask = null;
        Audio266203.this.pendingItem = null;
        
        if (handler != null) {
            // Dialog work is posted to handler so it runs on the main thread whichever thread
            // delivered the metadata.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio266203.this.removeDialog(3);
                    
                    // The comparison is by identity with the TrackInfo2.empty() instance passed
                    // when a stream is skipped, which goes to the plain branch.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        String title = trackInfo.getSongTitle();
                        
                        if (title.length() > 0) {
                            // A non-empty song title is put under the item title after a blank
                            // line, e.g. "Radio" and "Tune" become "Radio", two separators, then
                            // "Tune".
                            title = audioItem.title + nl + nl + title;
                        }
                        else {
                            title = audioItem.title;
                        }
                        
                        Audio266203.this.trackInfoTitle = title;
                        // A non-zero status selects the online string; the listener, peak, max and
                        // bitrate lines follow, each on its own line.
                        String status = Audio266203.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String line = Audio266203.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String shoutcast = status + nl + line;
                        
                        line = Audio266203.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += nl + line;
                        line = Audio266203.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += nl + line;
                        line = Audio266203.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcast += nl + line;
                        Audio266203.this.trackInfoShoutcast = shoutcast;
                    }
                    else {
                        Audio266203.this.trackInfoTitle = audioItem.title;
                        Audio266203.this.trackInfoShoutcast = "";
                    }
                    
                    // Stream items have no artist, album or year here, so those sections are
                    // blanked and hidden by onPrepareDialog.
                    Audio266203.this.trackInfoArtist = "";
                    Audio266203.this.trackInfoAlbum = "";
                    Audio266203.this.trackInfoYear = "";
                    Audio266203.this.trackInfoDescription = audioItem.description;
                    Audio266203.this.trackInfoScrollY = 0;
                    Audio266203.this.showingTrackInfo = true;
                    Audio266203.this.showDialog(2);
                    hasNewErrorHtml(audioItem.url);
                }
            });
        }
    }
    
    private void setAdapterPlaylistIndex(Playlist newPlaylist) {
        // Carries the service's position over to a newly loaded playlist and then gives it to the
        // service. Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null) {
                Playlist.prepare();
                
                // The index is moved only when the service's playlist does not match the current
                // one but does match the new one; a service playlist that matches neither makes
                // the method return without handing over the new playlist.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    
                    int index = servicePlaylist.getCurrentIndex();
                    
                    // The service's index is trusted only if the new playlist has the service's
                    // current item at that slot; otherwise the item is searched for, first as an
                    // item and then by URL. Example: index 3 holds another item, the current item
                    // sits at 5, so 5 is used.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    
                    // An index that is still -1 or out of range leaves the new playlist's own
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                
                // The playback state is copied whenever the service has a playlist, even when no
                // index was moved.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }
    
    private void playTrackAt(int index) {
        // The index is set even when nothing can be played yet, so the row still shows as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so without an adapter or a bound service nothing is
        // sent to the player.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            // startService is used as well as the binding so playback can continue after the
            // activity unbinds in onStop.
            startService(serviceIntent);
            // Forces setTrackTitle to look the title view up again on its next call.
            titleView = null;
            
            // If the connection was lost, bind again; playerConnection will then adopt or hand
            // over the playlist.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }
    
    private void setAsSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid row, a
        // non-live item, and a phone radio when type is 1 (ringtone). Only then is
        // SetRingtoneService started, and its result comes back as broadcasts to
        // SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                
                if (item != null) {
                    if (item.source.isLive()) {
                        final String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder goes with the item so the service can locate the
                        // item's file.
                        serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    }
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
            final String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }
    
    private String getSoundTypeName(int type) {
        // Maps sound type 1, 2 or 4 to a display name; any other value throws. The callers in this
        // class pass only those three values.
        final int typeNameId;
        
        switch (type) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        String typeName = getString(typeNameId);
        return typeName;
    }
    
    private static String getAnalyticsEventName() {
        // Always yields "soundboard_event".
        String eventName = "Soundboard".toLowerCase() + "_event";
        return eventName;
    }
    
    private void expandPlaylist() {
        // Rebuilds the playlist from resources through the manager. An empty expander playlist
        // carrying the current shuffle and repeat modes and the class name as id is stored as the
        // manager's current playlist before the service starts. The service gets the four resource
        // array ids and saves the result. PLAYLIST_EXPANDED then delivers the list, and the
        // refresh animation runs until that broadcast arrives.
        Intent serviceIntent = new Intent("com.evretec.ringtones.Audio266203.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266203_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio266203.this);
        expander.key = "Audio266203/playlist_3";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio266203_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266203_track_files);
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266203_track_titles);
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266203_track_descriptions);
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266203_track_types);
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266203_playlist.json");
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio266203.this.startService(serviceIntent);
        startRefreshAnimation();
    }
    
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context menu listener; later
        // calls only swap its playlist so rows keep their views.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio266203);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Scrolls back to the row saved by saveScrollPosition, which the refresh action stores
        // before expanding.
        restoreScrollPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                
                // Autoplay starts only when the service is stopped, or when it is paused on a
                // different playlist. A track the service is paused on in this playlist is not
                // restarted.
                if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                
                // Cleared whether or not playback started, so the launch extra takes effect at
                // most once.
                autoPlayTrack = -1;
            }
            else {
                // Nothing to do when no autoplay is pending; the flag is already false on this
                // path.
                if (!pendingAutoPlay) {
                    return;
                }
                
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            
            pendingAutoPlay = false;
        }
    }
    
    private RepeatMode getRepeatMode() {
        // The stored preference wins; loadRepeatMode supplies OFF as its default, so the playlist,
        // service and OFF fallbacks apply only when getSharedPreferences returns null.
        RepeatMode repeatMode = loadRepeatMode();
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    private ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
        ShuffleMode shuffleMode = loadShuffleMode();
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    private RepeatMode loadRepeatMode() {
        // Stored values come from setRepeatMode as enum names; valueOf throws
        // IllegalArgumentException for a name that is not a RepeatMode constant.
        SharedPreferences preferences = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        RepeatMode repeatMode = null;
        
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(mode);
        }
        
        return repeatMode;
    }
    
    private ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        ShuffleMode shuffleMode = null;
        
        if (preferences != null) {
            String mode = preferences.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(mode);
        }
        
        return shuffleMode;
    }
    
    private void restoreScrollPosition() {
        // The saved row lives in the activity-private preferences under "listIndex"; 0 is used
        // when nothing was saved.
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1 (none fully visible, or an empty list)
            // becomes 0, and commit writes synchronously before the activity moves on.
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
    
    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode is pushed to the service, the playlist and the shared preferences, so
        // getRepeatMode returns it on the next call and after a restart.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences preferences = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Only a non-empty message shows a toast; the options menu passes null so menu choices
        // change the mode silently.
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
    
    private void setShuffleMode(ShuffleMode mode, String message) {
        // Mirrors setRepeatMode for shuffle: service, playlist and preferences are updated, then
        // an optional toast.
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        
        SharedPreferences preferences = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", mode.name());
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
    
    private boolean isPlayingThisPlaylist() {
        // True only when the service exists and its playlist matches this activity's playlist; the
        // transport buttons and AudioServiceReceiver use this to decide whether the service is
        // acting for this screen.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) ? true : false;
    }
    
    private boolean canWriteSettings() {
        // From API 23 (M) the WRITE_SETTINGS grant must be checked with Settings.System.canWrite;
        // older releases grant it at install, so true is returned.
        final boolean canWrite;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        
        return canWrite;
    }
    
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? true : false);
    }

    private boolean hasTelephony() {
        // A device is treated as having a phone unless it reports PHONE_TYPE_NONE; a null
        // TelephonyManager counts as having one.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stored so onActivityResult can resume the action once the user returns from the system
        // settings screen.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page for this package's modify system settings
                                // grant; the result comes back to onActivityResult with request
                                // code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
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
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so it must branch on the button passed to it;
        // back or outside taps go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    private boolean hasNewErrorHtml(String html) {
        // True when the string is non-null and differs from lastBadHtml, meaning the stream has
        // not already failed a metadata query.
        return (html != null && !html.equals(lastBadHtml)) ? true : false;
    }
    
    private void setTrackTitle(String text) {
        // Stored before the view update so the text survives even when the title view is missing.
        statusText = text;
        
        if (titleView == null) {
            titleView = Audio266203.this.findViewById(R.id.track_title);
        }
        
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered in progressWhenReady and replayed
        // by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        // Clearing the flag means a menu created later will not start the animation again.
        progressWhenReady = false;
    }
    
    private void savePlaylist() {
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // starts.
        Intent serviceIntent = new Intent("com.evretec.ringtones.Audio266203.PlaylistManager.action.SAVE", null,
                Audio266203.this, Audio266203_PlaylistManager.class);
        
        serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266203_playlist.json");
        Audio266203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    //
    // Event handlers
    //
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            
            if (viewId == R.id.play) {
                // Play hands over this playlist and starts its current index, or 0 when there is
                // no playlist, with player type 1.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(serviceIntent);
                    
                    String eventName = getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist the rewind goes to the service;
                // otherwise only the local index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Same split as prev: skip through the service, or advance locally with a MANUAL
                // reason.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode newMode;
                int message;
                
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns shuffle off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    newMode = ShuffleMode.SHUFFLE;
                    message = R.string.audio_shuffle_is_on;
                }
                else {
                    newMode = ShuffleMode.SEQUENTIAL;
                    message = R.string.audio_shuffle_is_off;
                }
                
                String text = Audio266203.this.getString(message);
                setShuffleMode(newMode, text);
            }
            else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own
                // toast.
                switch (repeatMode) {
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
    public void onItemClick(int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index < 0) {
            return;
        }
        
        playTrackAt(index);
        String eventName = getAnalyticsEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem item = playlist.getItem(rowIndex);
            
            if (item != null) {
                // The header shows the track title, or a generic title when the row has no item.
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
            if (ringtoneMenuEnabled && hasTelephony()) {
                // Each item id is the row index, so onContextItemSelected recovers the row from
                // getItemId and the action from the group id. The ringtone entry needs a phone
                // radio.
                menu.add(1, rowIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            
            if (notificationMenuEnabled) {
                menu.add(2, rowIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmMenuEnabled) {
                menu.add(3, rowIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareMenuEnabled) {
                menu.add(4, rowIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266203_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Code 50 is the write-settings request; on a grant the pending action runs again through
        // setSoundFromMenu, which then checks storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundFromMenu(pendingRequestCode, pendingTrackIndex);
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
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = true;
        // The item id carries the row index; -1 marks an item not tied to a row and goes to the
        // superclass.
        int index = item.getItemId();
        
        if (index != -1) {
            final int group = item.getGroupId();
            Intent serviceIntent = null;
            
            switch (group) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // WRITE_SETTINGS is checked first; setSoundFromMenu then handles the
                        // storage permission before setting the sound.
                        if (canWriteSettings()) {
                            setSoundFromMenu(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    
                    break;
                
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundFromMenu(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    
                    break;
                
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundFromMenu(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    
                    break;
                
                case 4: {
                    if (shareMenuEnabled) {
                        int message = 0;
                        String text = "";
                        
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            
                            if (audioItem != null) {
                                // The share text is built from the row's item, and the app name is
                                // used if it comes out empty.
                                text = buildListeningText(audioItem);
                                
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeHelper.getAppName(this, themeColor));
                                }
                                
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                serviceIntent = sendIntent;
                            }
                            else {
                                message = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            message = R.string.error_no_playlist;
                        }
                        
                        if (message != 0) {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        
                        if (serviceIntent != null) {
                            startActivity(serviceIntent);
                        }
                    }
                    
                    break;
                }
                
                // Track info
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            Audio266203.this.showDialog(3);
                        }
                    }
                    
                    break;
                }
                
                // Download and play
                case 11:
                    // Group 11 downloads a non-live item and plays it when done. A PLAY intent
                    // carrying the track, player type 1, playlist id, manager prefs prefix, title
                    // and a PendingIntent to reload the playlist file is wrapped as a
                    // PendingIntent for the cache service to fire.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(); with flags 0 a matching existing PendingIntent
                            // would be reused with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            serviceIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
                                    this, AudioService.class);
                            serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            
                            serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio266203_PlaylistManager.getPrefsName());
                            
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }
                            
                            Intent loadIntent = Audio266203_PlaylistManager.createLoadIntent(this, "Audio266203_playlist.json");
                            serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            
                            if (autoPlayPendingIntent != null) {
                                // The bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY set starts it.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, autoPlayPendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    
                                    Audio266203.this.startService(cacheIntent);
                                }
                                
                                String eventName = getAnalyticsEventName();
                                String eventLabel = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    
                    break;
                
                // Download
                case 12:
                    // Group 12 queues a download without playback, through the bound service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService == null) {
                                serviceIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else {
                                cacheService.downloadFile(audioItem.url);
                            }
                        }
                    }
                    
                    break;
                
                // Cancel download
                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    
                    break;
                
                // Play
                case 14:
                // Groups 14 and 15 both start the row's track.
                case 15: {
                    playTrackAt(index);
                    
                    String eventName = getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                    
                    break;
                }
                
                // Pause
                case 16:
                    // Pause and stop apply only when the service is on this playlist and the row
                    // is playable, so another screen's playback is not touched.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    
                    break;
                
                // Stop
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    
                    break;
                
                // Reset the cached file size
                case 18:
                    // Group 18 sets the cached size to 0; when this playlist is playing the row,
                    // playback is reset first. Rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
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
                
                // Delete cached file
                case 19:
                    // Group 19 deletes the cached file, through the bound service or a DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null) {
                            if (cacheService == null) {
                                serviceIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
                                startService(serviceIntent);
                            }
                            else {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    
                    break;
                
                default:
                    isHandled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            isHandled = super.onContextItemSelected(item);
        }
        
        return isHandled;
    }
    
    @Override
    public void onCreate(Bundle state) {
        // Tracks whether the info dialog was shown or being fetched before recreation; a non-null
        // pendingItem also counts.
        boolean wasShowingTrackInfo = false;
        // super.onCreate runs first, so the layout exists before the recycler view is looked up.
        super.onCreate(state);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        this.setToolbarTitle(R.string.Audio266203_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Restores the dialog texts, the status title and the refresh flags saved by
        // onSaveInstanceState.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        
        // When the manager is idle, an expandable playlist is loaded from its file and arrives by
        // broadcast, while a plain one is built from the resource arrays and shown at once.
        if (!Audio266203_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio266203.this, R.array.Audio266203_track_types,
                    R.array.Audio266203_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh launch accepts a saved playlist up to one day old. When track info was
                // shown or being fetched, the max age is 0.
                long expiry = (!showingTrackInfo && !wasShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                
                loadPlaylistFile(expiry);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio266203/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio266203_track_files,
                        R.array.Audio266203_track_titles,
                        R.array.Audio266203_track_descriptions,
                        R.array.Audio266203_track_types);
                resourceExpander.source = PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        }
        else {
            if (state == null) {
                // While the manager is busy, a fresh launch only recomputes expandability for the
                // refresh item; the playlist itself comes with the manager's broadcast.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266203_track_types, R.array.Audio266203_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio266203_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        Audio266203.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
            // Recorded for onPause's rotation comparison.
            initialRotation = display.getRotation();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        LayoutInflater inflater;
        android.support.v7.app.AlertDialog.Builder builder;
        
        // Managed dialogs: onCreateDialog builds each id once, onPrepareDialog runs on every show,
        // and removeDialog discards one so the next show rebuilds it.
        switch (id) {
            // Track info
            case 2:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                
                dialog = builder.setTitle(R.string.track_info_dialog_title)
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
                        }).create();
                break;
            
            // Progress while track info is loading
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and removes the dialog
                // so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio266203.this.removeDialog(3);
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
        
        // shareActionVisible is false, so the share action is removed from the toolbar.
        if (shareActionVisible) {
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
        
        // The refresh item is kept only for expandable playlists; a pending animation request is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressWhenReady) {
                startRefreshAnimation();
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
        
        // Leaving the screen for good stops playback, but a configuration change keeps it going.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
        
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        
        switch (item.getItemId()) {
            // The shuffle and repeat menu choices are handled only when a playlist exists;
            // otherwise they fall through to the superclass.
            case R.id.shuffle_mode_off:
                {
                    ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        setShuffleMode(newMode, null);
                        isHandled = true;
                    }
                    else {
                        isHandled = false;
                    }
                }
                
                break;
            
            case R.id.shuffle_mode_on:
                {
                    ShuffleMode newMode = ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        setShuffleMode(newMode, null);
                        isHandled = true;
                    }
                    else {
                        isHandled = false;
                    }
                }
                
                break;
            
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    isHandled = true;
                }
                else {
                    isHandled = false;
                }
                
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                else {
                    isHandled = false;
                }
                
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                else {
                    isHandled = false;
                }
                
                break;
            
            case R.id.refresh: {
                // The scroll position is saved first so updateAdapter can restore it when the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                
                String eventName = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
            
            case R.id.share: {
                String content = "";
                
                // The text comes from the service's track title and URL, skipping the "no track"
                // placeholder. Without a service track, the playlist's current item is used, and
                // the app name is the last resort.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getTrackTitle();
                    
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        
                        content += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = buildListeningText(playlist.getCurrentItem());
                }
                
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(sendIntent);
                isHandled = true;
                break;
            }
            
            case R.id.goto_current_track: {
                // This action always reports that there is no current track.
                String text = getString(R.string.no_current_track);
                
                isHandled = true;
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                break;
            }
            
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                
                isHandled = true;
                break;
            
            default:
                isHandled = false;
                break;
        }
        
        return (isHandled || super.onOptionsItemSelected(item));
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Playback stops when the screen pauses without a rotation change; a rotation keeps the
        // audio running across recreation.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            
            if (display != null) {
                int rotation = display.getRotation();
                
                if (initialRotation == rotation) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio266203.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
        
        saveScrollPosition();
        // Cleared here because onRetainCustomNonConfigurationInstance runs later, between onStop
        // and onDestroy, during a configuration change, so the flag is true only when onDestroy
        // follows a configuration change.
        configurationChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            // Each section shows its heading, rule and text when the text is non-empty and hides
            // all three otherwise; a missing view is skipped.
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                String text;
                TextView textView;
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                
                if (titleText != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    titleText.setText(title);
                }
                
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                text = trackInfoArtist;
                
                if (text != null && text.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                text = trackInfoAlbum;
                
                if (text != null && text.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                text = trackInfoYear;
                
                if (text != null && text.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackInfoShoutcast;
                
                if (text != null && text.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                text = trackInfoDescription;
                
                if (text != null && text.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling earlier would be limited by the old content height.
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Id 3 starts the fetch for pendingItem. Live streams use StreamInfoTask, assets use
            // AssetInfoTask and others use RemoteInfoTask; each result ends in dialog 2.
            final AudioItem audioItem = pendingItem;
            
            if (audioItem != null) {
                
                if (audioItem.source.isLive()) {
                    
                    // A stream that already failed is not queried again and goes straight to the
                    // basic dialog with the empty info.
                    if (hasNewErrorHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                            
                            @Override
                            public void onMetadata(TrackInfo2 info) {
                                showTrackInfo(audioItem, info);
                            }
                            
                            @Override
                            public void onError(String html, int errorCode) {
                                
                                // Only error codes -1 and -3 mark the stream as bad; other errors
                                // leave it eligible for another try.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { audioItem.url });
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // The callback removes the progress dialog, records the tag fields or
                            // blanks them when trackInfo is null, and shows the info dialog.
                            Audio266203.this.removeDialog(3);
                            Audio266203.this.pendingItem = null;
                            Audio266203.this.trackInfoTitle = audioItem.title;
                            
                            if (trackInfo != null) {
                                Audio266203.this.trackInfoArtist = trackInfo.artist;
                                Audio266203.this.trackInfoAlbum = trackInfo.album;
                                Audio266203.this.trackInfoYear = trackInfo.year;
                            }
                            else {
                                Audio266203.this.trackInfoArtist = "";
                                Audio266203.this.trackInfoAlbum = "";
                                Audio266203.this.trackInfoYear = "";
                            }
                            
                            Audio266203.this.trackInfoShoutcast = "";
                            Audio266203.this.trackInfoDescription = audioItem.description;
                            Audio266203.this.trackInfoScrollY = 0;
                            Audio266203.this.showingTrackInfo = true;
                            Audio266203.this.pendingTask = null;
                            Audio266203.this.showDialog(2);
                        }
                    };
                    
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        
                        try {
                            String filename = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder, e.g. folder
                                // "sounds" and URL "a.mp3" open "sounds/a.mp3".
                                filename = folder + "/" + filename;
                            }
                            
                            AssetFileDescriptor descriptor = this.getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { descriptor });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog still shows with the title
                            // and description only.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio266203.this.removeDialog(3);
                                        Audio266203.this.pendingItem = null;
                                        Audio266203.this.pendingTask = null;
                                        Audio266203.this.trackInfoTitle = audioItem.title;
                                        Audio266203.this.trackInfoArtist = "";
                                        Audio266203.this.trackInfoAlbum = "";
                                        Audio266203.this.trackInfoYear = "";
                                        Audio266203.this.trackInfoShoutcast = "";
                                        Audio266203.this.trackInfoDescription = audioItem.description;
                                        Audio266203.this.trackInfoScrollY = 0;
                                        Audio266203.this.showingTrackInfo = true;
                                        Audio266203.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.url });
                    }
                }
            }
            else {
                // Without an item, for example after a restore that saved none, the progress
                // dialog is dropped and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            Audio266203.this.removeDialog(3);
                            Toast.makeText(Audio266203.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RepeatMode repeatMode;
        int checkedItemId;
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            
            if (subMenu != null) {
                // The submenu item matching the current repeat mode is checked; modes other than
                // ALL_TRACKS and ONE_TRACK select "off".
                repeatMode = getRepeatMode();
                
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu action codes; a grant sets the sound with types 1, 2
        // and 4. The pending values are cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                
                break;
            
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist the manager's last status decides: EXPANDED re-expands, SAVED
        // reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio266203_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration change so onDestroy and onUserLeaveHint keep playback running.
        configurationChanging = true;
        Object existing = super.onRetainCustomNonConfigurationInstance();

        return existing;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        
        // The pending item is saved only when a fetch is in progress, so onCreate can tell whether
        // the progress dialog needs to resume.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the previous value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds the soundboard service with a START action and player type 1; the guard keeps a
        // second onStart from binding twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when null, and onStop nulls it after
        // unregistering, so registrations stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // The playlist is saved only for expandable playlists and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Audio266203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding here means the service stays alive only through startService while the screen
        // is stopped.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {

        // A color of -1 leaves the stored toolbar color unchanged.
        if (color != -1) {
            toolbarColor = color;
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
        
        // When the user leaves by choice, such as pressing Home, playback stops unless a
        // configuration change is under way.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability comes from the shared static parentChecker with the "material" key.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    //
    // Inner classes
    //
    
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not move this screen's rows or seek bar.
            if (!Audio266203.this.isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                // The state and type extras are read but not used; any state change just redraws
                // all rows.
                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int type = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title and is kept as statusText.
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    /**
     * Reconciles the cache records for each playlist item with the files on disk and the player's
     * state, off the main thread. activity must be set before execute. The Boolean result says
     * whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {

        Audio266203 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean itemsFound = false;
            
            if (playlist != null && activity.cacheService != null) {
                boolean isKeepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.none() stands in for the current
                    // item so no row counts as current.
                    AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.none());
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A pinned record stays pinned only if caching is enabled and its
                                // file exists. Example: with caching disabled, pinnedFileFound is
                                // false and the record is unpinned.
                                if (cacheItem.pinned) {
                                    boolean pinnedFileFound = (isKeepCached && isCachedKeep(cacheItem.fileName));
                                    
                                    if (!pinnedFileFound) {
                                        activity.cacheService.setItemPinned(url, false);
                                        itemsFound = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A downloaded record is pinned when its file is kept,
                                    // otherwise reset to NONE; either way the rows need redrawing.
                                    boolean downloadedFileFound = (isKeepCached && isCachedKeep(cacheItem.fileName));
                                    
                                    if (downloadedFileFound) {
                                        activity.cacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    
                                    itemsFound = true;
                                }

                                CacheState state = cacheItem.state;
                                
                                // Queued records are downloaded only when auto download is on and
                                // the item is a downloadable, non-live track.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!playing || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    itemsFound = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (playing && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheState state;
                                    
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheState.PLAYING;
                                    }
                                    
                                    activity.cacheService.setItemStatus(url, state);
                                    itemsFound = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                                    itemsFound = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the pin and download reconciliation runs; urlFound
                    // becomes true whenever a record changed.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean urlFound;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                
                                if (cacheItem.pinned) {
                                    urlFound = (isKeepCached && isCachedKeep(cacheItem.fileName));
                                    
                                    if (!urlFound) {
                                        activity.cacheService.setItemPinned(url, false);
                                        urlFound = true;
                                    }
                                    else {
                                        urlFound = false;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    urlFound = (isKeepCached && isCachedKeep(cacheItem.fileName));
                                    
                                    if (urlFound) {
                                        activity.cacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    
                                    urlFound = true;
                                }
                                else {
                                    urlFound = false;
                                }

                                // Once any item has changed, itemsFound stays true.
                                itemsFound = (itemsFound ? itemsFound : urlFound);
                            }
                        }
                    }
                }
            }
            else {
                
                if (activity.playlist != null) {

                    if (activity.cacheService == null) {
                    }
                }
            }
            
            return itemsFound;
        }

        private boolean isCachedKeep(String filename) {
            // True only when the cache service is bound, the name is non-empty and the file at the
            // service's path exists.
            boolean found = false;
            
            if (activity.cacheService != null && filename != null && filename.length() > 0) {
                String filepath = activity.cacheService.getFilePath(filename);
                File file = new File(filepath);
                found = file.exists();
            }
            
            return found;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast succeeds; a cancelled
            // task does not redraw.
            boolean itemsFound = (Boolean) result;

            if (!isCancelled() && itemsFound && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
    
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // old list; it is also true when the service has no playlist.
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = Audio266203.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio266203.this.getShuffleMode();
                Playlist loadedPlaylist = Audio266203_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes, then gets the service's position
                    // through setAdapterPlaylistIndex before the rows are rebuilt.
                    Audio266203.this.playlist = loadedPlaylist;
                    Audio266203.this.playlist.repeatMode = repeatMode;
                    Audio266203.this.playlist.shuffleMode = shuffleMode;
                    Audio266203.this.setAdapterPlaylistIndex(Audio266203.this.playlist);
                    Audio266203.this.updateAdapter();
                    
                    // The loaded list is saved back through the manager right away.
                    Audio266203.this.savePlaylist();
                    
                    if (playing) {
                        audioService.setPlaylist(Audio266203.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources.
                Audio266203.this.expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, but the result is not saved here because expandPlaylist
                // asked the manager to save after expanding.
                boolean controllingPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = Audio266203.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio266203.this.getShuffleMode();
                Playlist loadedPlaylist = Audio266203_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null) {
                    Audio266203.this.playlist = loadedPlaylist;
                    Audio266203.this.playlist.repeatMode = repeatMode;
                    Audio266203.this.playlist.shuffleMode = shuffleMode;
                    Audio266203.this.setAdapterPlaylistIndex(Audio266203.this.playlist);
                    Audio266203.this.updateAdapter();

                    if (controllingPlaylist) {
                        audioService.setPlaylist(Audio266203.this.playlist);
                        audioService.playerType = 1;
                    }
                }
                
                // The animation stops even when no playlist came back.
                Audio266203.this.stopRefreshAnimation();
            }
            else if ("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evretec.ringtones.Audio266203.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio266203.this.stopRefreshAnimation();
                            break;
                        
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        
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
