/*
 * Shows a soundboard of audio tracks in a RecyclerView and drives their playback, downloads and
 * use as ringtone, notification or alarm sound through separate services. On creation it either
 * builds the playlist straight from string-array resources or asks Audio266284_PlaylistManager to
 * load or expand it, and PlaylistManagerReceiver then installs the result in the list adapter and
 * the bound AudioService. Item taps, transport buttons and context-menu choices become intents or
 * direct calls to AudioService, AudioCacheService or SetRingtoneService, and local broadcasts from
 * those services redraw the list. Assigning a sound passes through a write-settings step and a
 * storage-permission step, with the target held in pendingType and pendingIndex between callbacks.
 * Track-info dialogs fetch metadata on background tasks and keep their text in fields that survive
 * recreation through the saved-instance bundle, while repeat and shuffle modes persist in shared
 * preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity receives row taps and context-menu requests from PlaylistAdapter through its two
 * listener interfaces, and clicks on the play, pause, stop, previous, next, shuffle and repeat
 * views through onClick.
 */
public class Audio266284 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debug = true;
    /**
     * Last text written by setTrackTitle; it is saved under STATUS_TEXT and written back to the
     * title view in onCreate, so an error message stays visible after rotation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every playback
     * path checks it for null and quietly does nothing while the activity isn't bound.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between a connection callback and the unbind in onStop;
     * serviceBindRequested keeps onStart and startServiceForPlaylist from issuing a second
     * bindService while the first connection is still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistLoader playlistLoader;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    /**
     * Cancelled and dropped in onStop so a sync finishing later cannot touch an adapter of a
     * stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Both are set by cacheServiceConnection; while audioCacheService is null, the download and
     * delete menu actions fall back to starting AudioCacheService with an intent instead of
     * calling it directly.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cached lookup of R.id.track_title; it is cleared in onStop and when playback is started so
     * the next setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text; captured in onSaveInstanceState, reset to 0
     * for each new dialog and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the contents of the track-info dialog. The info callbacks and
     * setStreamTrackInfo fill them, onSaveInstanceState stores them and onCreate reads them back,
     * and onPrepareDialog hides the heading, divider and text of any section whose string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info result dialog is open; its OK and cancel handlers set it false.
     * While true after recreation, onCreate passes a zero age to startPlaylistLoad.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up. It is parcelled
     * under GETTING_TRACK_INFO and restored in onCreate, where its presence also counts as
     * restoring track info.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; the progress dialog's cancel handler and onDestroy cancel it with
     * interruption and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream-info error callback and compared against a track uri in
     * shouldShowTrackInfoFor; it is kept across recreation under LAST_BAD_7_HTML.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources have to go through Audio266284_PlaylistManager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no explicit track index is waiting, refreshPlaylistView and onServiceConnected
     * start track 0; onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause; while true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance; // Activity will be stopped on orientation change
    /**
     * Refresh action whose expanded action view serves as the progress indicator; it is null
     * before the menu is built and when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefresh;
    private Audio266284.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Playlist the list shows. PlaylistManagerReceiver replaces it with each loaded or expanded
     * playlist, and onServiceConnected swaps in the service's own instance when both describe the
     * same list.
     */
    private Playlist playlist;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Permission request code and track index of a sound assignment awaiting a permission result;
     * -1 in both means nothing is pending, and every outcome path sets them back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused for mode messages, so a quick run of shuffle or repeat taps replaces the
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int lastFlagA = -536870913;
    private int lastFlagB = -536870913;
    /**
     * Shared-preferences file holding the repeat and shuffle modes; the list position goes to the
     * activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";
    /**
     * Key of the saved first visible row in the activity's getPreferences file.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Extra keys for the intent sent to SetRingtoneService in setAsRingtoneOrSound.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_PLAYER_TYPE = "com.evretec.ringtones.extra.PLAYER_TYPE";
    /**
     * Playlist file name handed to the manager for loading, expanding and saving.
     */
    private static final String PLAYLIST_FILENAME = "Audio266284_playlist.json";
    /**
     * Cache file name passed to mergeAndDelete when the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio266284_cache.dat";
    /**
     * Used as the expander name for this activity's playlists.
     */
    private static final String FILES_FOLDER = "Audio266284/playlist_84";
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper.
     */
    int themeColor = -1;
    private int toolbarSwatch;
    /**
     * These three codes also serve as pendingType values, and each maps to one RingtoneManager
     * type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Context-menu entries use these ids as the group id, while the item id carries the row
     * position; onContextItemSelected splits the two back apart.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_STREAM_TRACK_ID = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYING_ID = 16;
    private static final int CONTEXT_MENU_STOP_PLAYING_ID = 17;
    private static final int CONTEXT_MENU_RESET_TRACK_ID = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD_ID = 19;
    /**
     * Which sound and share entries onCreateItemContextMenu adds; the ringtone entry also needs
     * isPhone.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    /**
     * When false, onCreateOptionsMenu removes the share item altogether.
     */
    private boolean showShareToolbarIcon = false;
    /**
     * Ids of the two managed dialogs: the track-info result and the progress dialog that starts
     * the fetch.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int DOWNLOAD_TRACK_INFO_DIALOG = 3;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Launch-intent extra carrying a track index to play once the playlist and service are ready.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266284_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    private static String getSoundboardEventName() {
        // Returns "soundboard_event": the lower-cased type name with "_event" appended.
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Sends the LOAD action to Audio266284_PlaylistManager for PLAYLIST_FILENAME, with startAge as
     * the MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the broadcasts that answer it.
     * Callers pass either DateUtils.DAY_IN_MILLIS (86,400,000 ms) or 0 while track info is being
     * restored.
     */
    private void startPlaylistLoad(long startAge) {
        Intent loadIntent = new Intent("com.evretec.ringtones.Audio266284.PlaylistManager.action.LOAD",
                null, this, Audio266284_PlaylistManager.class);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", startAge);
        startService(loadIntent);
    }

    /**
     * Reconciles the cache service's record of each playlist track with the files on disk and with
     * the player's state, then redraws the list if anything changed. Every read goes through the
     * activity field, which has to be assigned before execute.
     */
    class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio266284 activity;

        /**
         * For each track the cache service knows about, a pinned entry whose file is gone, or any
         * pinned entry while caching is off, is unpinned; an unpinned DOWNLOADED entry is pinned
         * if its file exists and reset to NONE otherwise. The result reports whether any entry was
         * altered, and onPostExecute uses it to decide on a redraw.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound the loop also queues auto-downloads, marks stale
                // PLAYING or STREAMING entries STOPPED and copies the player's state onto the
                // current track.
                if (activity.audioService != null) {
                    // Tracks of the playing playlist also get their playing state updated
                    String startFilename;
                    // Only when this activity's playlist is the one loaded in the service can any
                    // of its tracks be the playing one.
                    boolean startPlaylistIsPlaying = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // Get the current item
                    AudioItem currentAudioItem =
                            startPlaylistIsPlaying ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int startCount = activity.playlist.size();
                    for (int i = 0; i < startCount; i++) {
                        // Checked once per track, so a cancel from onStop ends the walk early and
                        // returns whatever changes were already made.
                        if (isCancelled()) {
                            return changed;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            startFilename = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(startFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(startFilename);
                                if (cacheItem.pinned) {
                                    // With caching disabled this is false even when the file is
                                    // present, so turning the cache off unpins every entry on the
                                    // next sync.
                                    boolean cacheItemExists = cacheEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cacheItemExists) {
                                        activity.audioCacheService.setItemPinned(
                                                startFilename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheItemExists = cacheEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (cacheItemExists) {
                                        activity.audioCacheService.setItemPinned(startFilename, true);
                                    } else {
                                        // Has not yet been downloaded or has been deleted
                                        activity.audioCacheService.setItemStatus(startFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    // Set in both branches, because either pinning or resetting
                                    // the status alters the entry.
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are downloaded only with auto-download on, and
                                // never for live streams or tracks that aren't downloadable.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A track left marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the current track of the playlist the service
                                    // is playing.
                                    if (!startPlaylistIsPlaying || !itemIsCurrent) {
                                        activity.audioCacheService.setItemStatus(
                                                startFilename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the live
                            // service. Example: the service playing a streamed track of this
                            // playlist gives STREAMING, while the same track paused gives PAUSED.
                            if (startPlaylistIsPlaying && itemIsCurrent) {
                                CacheItem.CacheState state;
                                AudioCacheService cacheService =
                                        activity.audioCacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // This is the last step of the loop body, so continue only
                                    // skips writing a state; the entry keeps what the checks above
                                    // gave it.
                                    continue; // Unrelated service state
                                }
                                cacheService.setItemStatus(startFilename, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same as above but don't check for current item
                    int checkCount = activity.playlist.size();
                    for (int i = 0; i < checkCount; i++) {
                        if (isCancelled()) {
                            return changed;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.pinned) {
                                    boolean cacheItemExists = cacheEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cacheItemExists) {
                                        activity.audioCacheService.setItemPinned(
                                                uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheItemExists = cacheEnabled
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (cacheItemExists) {
                                        activity.audioCacheService.setItemPinned(uriString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriString,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService =
                        activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread; the adapter is redrawn only for a sync that was neither
            // cancelled nor without changes.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks the time view up on first use and ignores the call while the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView currentTimeView;
    /**
     * Toggled by progressRunnable, so successive runs alternately show and hide the current-time
     * view.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible; nothing happens until
     * currentTimeView has been looked up.
     */
    private BlinkTimer progressRunnable = new BlinkTimer(new Runnable(){
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }});

    /**
     * Builds the share text for a track: the title followed by whichever of album, artist and year
     * are non-empty in brackets, then the uri for web links; with no title the uri alone is used.
     * Example: title "Bell", album "Loops", no artist, year "2001" gives "Bell (Loops, 2001)". The
     * result is always passed through R.string.listening_to, even for a null item.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String status = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist =
                        audioItem.artist;
                String year =
                        audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Build a compound string
                if (hasAlbum || hasArtist || hasYear) {
                    // The bracket is opened only when at least one of the three attributes is
                    // present, so a bare title stays as it is.
                    String attributes = title + " (";
                    if (hasAlbum) {
                        attributes += album;
                        if (hasArtist) {
                            attributes += ", " + artist;
                        }
                        if (hasYear) {
                            attributes += ", " + year;
                        }
                    } else if (hasArtist) {
                        attributes += artist;
                        if (hasYear) {
                            attributes += ", " + year;
                        }
                    } else if (hasYear) {
                        attributes += year;
                    }
                    attributes += ")";
                    title = attributes;
                }
                status = title;
                // Web links get their uri appended so the shared text points at the source; a
                // space separates it from a non-empty title.
                if (audioItem.isWebLink()) {
                    if (status.length() > 0) status += " ";
                    status += audioItem.uri;
                }
            } else {
                // Without a title the uri itself becomes the status, and an empty or null uri
                // leaves it empty.
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0)
                    status = audioItem.uri;
            }
        }
        String listeningToText = getString(R.string.listening_to, status);
        return listeningToText;
    }

    /**
     * Sends the chosen track to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type. Storage must be mounted, the index must be valid and the track must
     * not be a live stream; each failed check shows a toast and returns. ringtoneType has to be
     * one of the three RingtoneManager types, because getRingtoneTypeName throws for anything else
     * when a toast is built.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(
                        trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds may be set on any device, but a ringtone only
                // where isPhone reports telephony.
                if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra(EXTRA_AUDIO_ITEM, item);
                    setIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    setIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Expands a new playlist.
     */
    private void expandPlaylist() {
        // Builds an empty playlist carrying this activity's folder name, MANUAL source, current
        // shuffle and repeat modes and class name as id, publishes it with setCurrentPlaylist,
        // then sends the EXPAND action with the four track resource arrays and a request to save
        // the result. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
        // both of which end the refresh progress.
        Intent expandIntent = new Intent("com.evretec.ringtones.Audio266284.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio266284_PlaylistManager.class);
        // Expand the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = FILES_FOLDER;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode =
                getShuffleMode();
        expander.repeatMode =
                getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        // Published before startService, so the playlist is already in place when the manager
        // handles the EXPAND intent.
        Audio266284_PlaylistManager.setCurrentPlaylist(playlist);
        // Pass the playlist on to PlaylistManager to expand
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266284_track_files);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266284_track_titles);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266284_track_descriptions);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266284_track_types);

        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Started here and ended by hideRefreshProgress in the PLAYLIST_EXPANDED and
        // ERROR_EXPANDING handlers or in onStop.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Once both playlist and service exist it handles a pending
     * auto-play: the explicit index wins over autoPlayPending, playback starts when the service is
     * stopped or is paused on another playlist, and an already playing service is left alone.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio266284);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play requested index?
            if (autoPlayTrack >= 0) {
                boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    startPlaying(autoPlayTrack);
                } else if (audioService.isPaused()) { // Paused
                    if (! thisPlaying) {
                        startPlaying(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    startPlaying(0);
                } else if (audioService.isPaused()) { // Paused
                    if (! thisPlaying) {
                        startPlaying(0);
                    }
                }
            } else {
                // Nothing was requested, so autoPlayPending is left as it is.
                return;
            }
            // Reached only after one of the two auto-play branches, whether or not playback was
            // started.
            autoPlayPending = false;
        }
    }

    /**
     * Index taken from the EXTRA_AUTO_PLAY_TRACK launch extra on a fresh start; -1 means none.
     * refreshPlaylistView or onServiceConnected uses it up, whichever first sees both playlist and
     * service.
     */
    private int autoPlayTrack = -1;

    // Start playing an item from the list
    // Sets this activity's playlist as the current playlist
    private void startPlaying(int position) {
        // The index is set on the playlist before the service receives it, so the service starts
        // from the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        // The item is looked up through the adapter, so nothing starts when the adapter has no
        // item for that position; recyclerView must already exist, which onCreate ensures.
        RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
        if (genericAdapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) genericAdapter).getItem(position);
        }
        if (audioItem != null) {
            startServiceForPlaylist(position);
        }
    }

    final static String EXTRA_TRACK_INDEX = "com.evretec.ringtones.extra.TRACK_INDEX";

    /**
     * Only acts while a service instance is known: it hands over this playlist, turns auto-play
     * off and sends the service's own play action with the track index. Going through startService
     * keeps the service running independently of the binding.
     */
    private void startServiceForPlaylist(int trackIndex) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent si = new Intent(audioService.getPlayAction(), null,  this, audioService.getClass());
            si.putExtra(EXTRA_TRACK_INDEX, trackIndex); // Handled in onStartCommand
            startService(si);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // onServiceDisconnected leaves audioService set but clears serviceBound, so after a
            // disconnect this rebinds using the same intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(si, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and commits it synchronously to PREFS_NAME,
     * so the next getRepeatMode returns it. A null or empty message, as the options menu passes,
     * suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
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
     * Mirrors setRepeatMode for shuffle: service, playlist and preferences are updated together,
     * and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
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
     * The saved preference wins. getSavedRepeatMode substitutes OFF for a missing key, so the
     * playlist, service and OFF fallbacks below are reached only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Resolved the same way as the repeat mode: preference first, then playlist, then service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * A stored string that isn't a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // As for the repeat mode, valueOf throws for a stored name that is no ShuffleMode
        // constant.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        startPlaying(position);
        getSoundboardEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry is added with its action id as the group id and the row position as the item id,
     * which onContextItemSelected decodes. An invalid position or a missing playlist leaves the
     * menu without entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The track title heads the menu; a null item falls back to the generic title
                // string.
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a device with telephony; the other
            // entries depend only on their flags.
            if (showRingtoneOption && isPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Play uses the playlist's current index, or 0 without a playlist. Previous and next go
        // through the service when it holds this playlist, and otherwise only move the playlist's
        // current index and redraw the list. Shuffle toggles and repeat cycles, each with a toast.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent si = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Passing the current index lets the service resume the track already selected
                    // in this list.
                    si.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    // Will start at current position if it is already playing
                    si.putExtra(EXTRA_PLAYER_TYPE, 1);

                    startService(si);
                    String eventName = getSoundboardEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent si = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(si);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent si = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(si);
                }
            } else if (viewId == R.id.prev) {
                // When the service isn't playing this list, previous and next just change the
                // highlighted track without starting playback.
                if (isPlaylistPlaying()) {
                    Intent si = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(si);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                    if (genericAdapter != null) {
                        genericAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent si = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(si);
                } else if (playlist != null) {
                    playlist.advance(
                            Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                    if (genericAdapter != null) {
                        genericAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Only SEQUENTIAL counts as off; any other shuffle mode is switched to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) { // Current mode is off
                    Playlist.ShuffleMode shuffleMode =
                            Playlist.ShuffleMode.SHUFFLE;
                    String modeStatus = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, modeStatus);
                } else { // Current mode is on, turn it off
                    Playlist.ShuffleMode shuffleMode =
                            Playlist.ShuffleMode.SEQUENTIAL;
                    String modeStatus = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, modeStatus);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // message.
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
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this reports true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device with no telephony manager is treated as a phone; only PHONE_TYPE_NONE counts as not
     * a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 marks an item
        // not built there, which goes to super.
        int viewHolderIndex = item.getItemId();
        if (viewHolderIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The progress dialog's onPrepareDialog reads pendingTrackItem and starts the actual
        // fetch, so the item must be set before showDialog.
        if (groupId == CONTEXT_MENU_TRACK_INFO_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(
                        viewHolderIndex);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DOWNLOAD_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound entry first ensures write-settings access, then the storage permission;
            // both routes end in setAsRingtoneOrSound with the position saved in pendingIndex.
            case CONTEXT_MENU_RINGTONE_ID:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetAs(PERMISSION_REQUEST_CODE_RINGTONE, viewHolderIndex);
                    } else {
                        requestWriteSettingsPermissionAndSetAs(PERMISSION_REQUEST_CODE_RINGTONE, viewHolderIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetAs(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, viewHolderIndex);
                    } else {
                        requestWriteSettingsPermissionAndSetAs(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, viewHolderIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_ID:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetAs(PERMISSION_REQUEST_CODE_ALARM_SOUND, viewHolderIndex);
                    } else {
                        requestWriteSettingsPermissionAndSetAs(PERMISSION_REQUEST_CODE_ALARM_SOUND, viewHolderIndex);
                    }
                }
                break;
            // Shares the track's listening-to text as plain text, or the app name inside the same
            // template if that text is empty; a missing item or playlist shows an error toast and
            // sends nothing.
            case CONTEXT_MENU_SHARE_ID:
                Intent intent = null;
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(
                                viewHolderIndex);
                        if (audioItem != null) {
                            String listeningToText = buildListeningToText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                            viewHolderIndex);
                    // Live streams and tracks that aren't downloadable cannot be downloaded, so
                    // the entry does nothing for them.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent is handed to the cache service as a pending intent, which
                        // starts it once the download completes.
                        int requestCode = RequestCodes.next();
                        Playlist sourcePlaylist = playlist;
                        String streamTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.evretec.ringtones.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, viewHolderIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                        if (sourcePlaylist != null) {
                            playIntent.putExtra(
                                    "com.evretec.ringtones.extra.PLAYLIST_ID", sourcePlaylist.id);
                        }
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266284_PlaylistManager.getActionPrefix());
                        if (streamTitle != null && !streamTitle.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", streamTitle);
                        }
                        // Include a playlist load that the cache service can run in case the
                        // audio service doesn't have a playlist yet when the cache service
                        // runs this pending intent.
                        Intent playlistLoadIntent = Audio266284_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        // Flags 0 give an ordinary PendingIntent; if creation returns null the
                        // user is told the audio service couldn't be started.
                        PendingIntent startingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // uri, auto-play on and the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        startingIntent);
                            } else {
                                Intent cacheDownloadIntent = new Intent(
                                        "com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                        startingIntent);
                                startService(cacheDownloadIntent);
                            }
                            String eventName = getSoundboardEventName();
                            String eventLabel = getActivityTitleForAnalytics();
                        } else { // Unable to make the pending intent
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_TRACK_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                            viewHolderIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The same bound or unbound split as above, but with auto-play off, so the
                        // file is only cached.
                        if (audioCacheService == null) {
                            Intent cacheDownloadIntent = new Intent(
                                    "com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                            cacheDownloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(cacheDownloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(
                            viewHolderIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_STREAM_TRACK_ID:
            // Both entries start the track through startPlaying.
            case CONTEXT_MENU_PLAY_TRACK_ID: {
                startPlaying(viewHolderIndex);
                String eventName = getSoundboardEventName();
                String eventLabel = getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE_PLAYING_ID:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrent(viewHolderIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case CONTEXT_MENU_STOP_PLAYING_ID:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrent(viewHolderIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // On the current track of the active playlist, reset clears the service's player and
            // zeroes the cached size; on any other row only the cached size is zeroed, which needs
            // the cache service. The list is redrawn whenever something was changed.
            case CONTEXT_MENU_RESET_TRACK_ID:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrent(viewHolderIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(viewHolderIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(viewHolderIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                            viewHolderIndex);
                    if (audioItem != null) {
                        // Unbound, the delete goes out as a DELETE intent to AudioCacheService;
                        // bound, the service is called directly.
                        if (audioCacheService == null) {
                            Intent cacheDeleteIntent = new Intent(
                                    "com.evretec.ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                            startService(cacheDeleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above counts as consumed, including those whose checks did nothing.
        return true;
    }

    /**
     * Stores the request code and track so the permission callbacks can finish the job. With the
     * permission already granted the sound is set at once and the pending pair cleared; otherwise
     * the system request goes out directly or after a rationale dialog, and the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSetAs(int requestCode, int trackIndex) {
        this.pendingType = requestCode;
        this.pendingIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this listener to both buttons, so which tells
                        // OK from Cancel; the request reuses pendingType as its request code.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio266284.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(permissionRequest, positiveClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to the ringtone type. Example: code 2 gives TYPE_NOTIFICATION,
            // so the track becomes the notification sound.
            int ringtoneType = -1;
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtoneOrSound(trackIndex, ringtoneType);
                    break;

                case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtoneOrSound(trackIndex, ringtoneType);
                    break;

                case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtoneOrSound(trackIndex, ringtoneType);
                    break;

                default:
                    // Shouldn't occur
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Always asks for confirmation first. On OK the system write-settings screen for this package
     * opens, and onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST_CODE rechecks the grant
     * and continues with the storage step using the saved pending values; Cancel or dismissal
     * clears them.
     */
    private void requestWriteSettingsPermissionAndSetAs(int requestCode, int trackIndex) {
        this.pendingType = requestCode;
        this.pendingIndex = trackIndex;

        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(permissionRequest, positiveClickListener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissal
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String permissionRequest, DialogInterface.OnClickListener positiveClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The callback carries only the request code, so the track comes from pendingIndex saved
     * before the request. The pending pair is cleared after every result, whether granted, denied
     * or handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist. State changes
     * redraw the list, position changes move the seek bar and time text, and errors replace the
     * track title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives position 0, shown as the start of the track.
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    updateProgressViews();
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Records the text in statusText so it is saved across recreation, then shows it if the title
     * view exists.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheActive();
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the new playlist with the current
     * repeat and shuffle modes and sync it to the service, LOADED also saves it, NOT_LOADED starts
     * an expansion, and an ERROR carrying ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; a service without any playlist also counts as playing
                // this one.
                boolean thisPlaying = audioService != null && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().isSameAs(
                        playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266284_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio266284.this.playlist = loadedPlaylist;
                    // The modes are reapplied because the loaded playlist carries whatever modes
                    // it was stored with, while preferences hold the user's current choice.
                    Audio266284.this.playlist.repeatMode = repeatMode;
                    Audio266284.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Audio266284.this.playlist);
                    refreshPlaylistView();
                    // Writes the loaded playlist back right away through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (thisPlaying) {
                        audioService.setPlaylist(Audio266284.this.playlist);
                        audioService.playerType = 1;
                    }
                    updateTrackListViews();
                    updateProgressViews();
                    isCacheActive();
                }
            } else if ("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean thisPlaying = audioService != null && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().isSameAs(
                        playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266284_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio266284.this.playlist = loadedPlaylist;
                    Audio266284.this.playlist.repeatMode = repeatMode;
                    Audio266284.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Audio266284.this.playlist);
                    refreshPlaylistView();
                    if (thisPlaying) {
                        audioService.setPlaylist(Audio266284.this.playlist);
                        audioService.playerType = 1;
                    }
                    isCacheActive();
                }
                // The progress ends even when the manager published no playlist.
                hideRefreshProgress();
            } else if ("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // valueOf throws IllegalArgumentException for a status string that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml; onPrepareDialog then shows the
     * stream dialog with empty metadata instead of starting a StreamInfoTask.
     */
    private boolean shouldShowTrackInfoFor(String uriString) {
        // Streams that got a bad 7 response are not queried again.
        return uriString != null && ! uriString.equals(lastBadHtml);
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file; without a saved value the list scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPos = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
     * commit writes synchronously before the activity pauses.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == -1) listPos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listPos);
                    editor.commit();
                }
            }
        }
    }

    /**
     * On connection the binder's serviceRef gives the service. If the service already holds a
     * non-empty playlist that is the same list, the activity adopts the service's instance so the
     * rows reflect live playback; if it holds none or an empty one, it receives this playlist. A
     * different non-empty playlist is left untouched. Any pending auto-play then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateProgressViews();

            if (playlist != null && audioService != null) {
                // Check if this activity's playlist was playing
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // From here on the activity and the service share one Playlist instance,
                        // so index changes in either are seen by both.
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(isCacheActive());
                        isCacheActive();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    // Set player type
                    audioService.playerType = 1;
                    audioService.setAutoPlay(isCacheActive());
                }
                isCacheActive();
                // The explicit index wins over autoPlayPending, and the return keeps track 0 from
                // starting as well.
                if (autoPlayTrack >= 0) {
                    startPlaying(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    startPlaying(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so
            // startServiceForPlaylist can still send intents and then rebind.
            serviceBound = false;
        }
    };

    /**
     * On connection the shared "audio_cache.dat" is selected first and CACHE_FILENAME is passed to
     * mergeAndDelete afterwards; on disconnection the bound flag and playlistLoader are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
            isCacheActive();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            playlistLoader = null;
            isCacheActive();
        }
    };

    /**
     * Copies the service's position to the seek bar and time text, and while the service is
     * playing reposts itself through the seek bar every 1000 ms; pausing or stopping ends the
     * chain. A position of -1 shows "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the view refresh is left to updateProgressViews and the
                // runnable doesn't repost.
                updateProgressViews();
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean updateProgressViews() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean isCacheActive() {
        return false;
    }

    private static boolean updateTrackListViews() {
        return false;
    }

    /**
     * False for an empty or null name or without the cache service; otherwise checks on disk the
     * path the service maps the name to.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Fills the track-info fields for a live stream. With metadata the title gets the current song
     * after a blank line, and the stream section lists status, current and unique listeners, peak
     * and maximum listeners and bitrate on separate lines. Example: title "Radio" and song "Tune"
     * give "Radio", two line separators, then "Tune".
     */
    private void setStreamTrackInfo(AudioItem audioItem, TrackInfo2 metadata) {
        String shoutcastInfo;
        // Compared by reference, so only the very instance TrackInfo2.empty() returns counts as no
        // metadata.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared so their sections are hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to the main thread's
     * queue so it may be called from a task callback. The posted work removes the progress dialog,
     * fills the fields, resets the scroll offset and shows the result dialog.
     */
    private void showStreamTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DOWNLOAD_TRACK_INFO_DIALOG);
                    setStreamTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    shouldShowTrackInfoFor(audioItem.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service and carries the service's playback state over. If the
     * service's playlist doesn't match the activity's and is a different list, the method returns
     * and the service keeps its own. For the same list the service's current track stays selected:
     * the index is kept if it still names that item, otherwise the item is searched by identity
     * and then by uri.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4, but the new list has a track inserted
                    // earlier, so index 4 now holds another item; indexOf finds the current item
                    // at 5 and setCurrentIndex(5) keeps playback and highlight aligned.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 after both searches leaves the new playlist's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service so the state in use carries over
                // to the new playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Without the menu item yet, the request is deferred through startProgressWhenReady and
     * replayed in onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also cancels any deferred request, so a later menu build won't restart the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist before sending SAVE, so the
     * manager saves this instance to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evretec.ringtones.Audio266284.PlaylistManager.action.SAVE", null, this,
                Audio266284_PlaylistManager.class);
        saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio266284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; canWriteSettings decides. With the grant in place and
        // a pending request, the storage-permission step follows with the saved code and track.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermissionAndSetAs(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores saved dialog and progress state, and on a fresh start reads the
     * auto-play index from the launch intent. If the manager is idle, an expandable playlist is
     * requested through startPlaylistLoad while a fixed one is built from resources and shown at
     * once; if the manager is busy, the activity only waits for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266284_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch in progress at save time also counts as restoring track info, which keeps
            // the next load from using the one-day age.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation doesn't replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // A busy manager will broadcast its own result, so no second load is started. Example:
        // with track info being restored the load uses age 0, otherwise DateUtils.DAY_IN_MILLIS,
        // which is 86,400,000 ms.
        if (!Audio266284_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio266284_track_types,
                    R.array.Audio266284_track_files);
            if (playlistIsExpandable) {
                needRefresh = true;
                // Reload a playlist older than a day unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable tracks are turned into a playlist synchronously from the four
                // resource arrays, with the same name, source, modes and id as the expanded case.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = FILES_FOLDER;
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio266284_track_files,
                        R.array.Audio266284_track_titles,
                        R.array.Audio266284_track_descriptions,
                        R.array.Audio266284_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here because the idle branch was
            // skipped; after recreation it came from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio266284_track_types,
                        R.array.Audio266284_track_files);
            }
            if (Audio266284_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is the reference onPause uses to tell a rotation from a real
        // departure.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: the result dialog, whose OK and cancel clear
     * showingTrackInfo, and an indeterminate progress dialog, whose cancel stops the fetch. Their
     * contents are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DOWNLOAD_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DOWNLOAD_TRACK_INFO_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With showShareToolbarIcon false the share item is removed from the menu.
        if (showShareToolbarIcon) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item, and with it the progress indicator, exists only for playlists that
        // need refreshing; a progress request made earlier is replayed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops playback when the activity is really finishing; during a configuration change
        // retainingInstance is true and the music keeps playing. Binding was already released in
        // onStop.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat and shuffle items are handled only with a playlist present, otherwise they fall
        // to super; stop and share are always consumed.
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getSoundboardEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Share text comes from the service's now-playing text unless it equals the
                // no-track string, plus the uri for web links; without a current track in the
                // service it is built from the playlist's current item. Empty text falls back to
                // the app name in the listening-to template.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningToText(playlist.getCurrentItem());
                }
                String listeningToText = shareText.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor))
                        : shareText;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback whenever the activity pauses without a rotation. Example: recorded
        // rotation 0, the user turns the device so the rotation becomes 1, the values differ and
        // playback continues; the recreated activity then records 1 in onCreate.
        if (audioService != null && audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                // Stop playback unless the pause comes from a rotation
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Cleared here; during a configuration change onRetainCustomNonConfigurationInstance runs
        // after onPause and sets it again before onDestroy checks it.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the result dialog shows its heading, divider and text only for a
        // non-empty field and hides all three otherwise; a missing title falls back to the
        // no-title string.
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll restore is posted because the text must be laid out before
                        // the offset can be applied.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                // Returns without restoring the scroll, since hidden description text leaves
                // nothing to scroll.
                return;
            }
        } else if (id == DOWNLOAD_TRACK_INFO_DIALOG) {
            // The fetch depends on the track: live streams query stream metadata, assets are read
            // through an asset file descriptor, and everything else is fetched remotely. Without a
            // pending item the progress dialog is removed and a toast explains that no info could
            // be fetched.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A uri equal to lastBadHtml isn't queried; the dialog shows just the title
                    // and description.
                    if (shouldShowTrackInfoFor(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.MetadataCallback listener = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackInfo2 metadata) {
                                showStreamTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public final void onError(String html, int code) {
                                // Only error codes -3 and -1 store the html in lastBadHtml.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask metadataTask = new StreamInfoTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showStreamTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                // Shared by the asset and remote tasks: it replaces the progress dialog with the
                // result, taking title and description from the item and artist, album and year
                // from the result, or empty strings for a null result.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        removeDialog(DOWNLOAD_TRACK_INFO_DIALOG);
                        pendingTrackItem = null;
                        trackInfoTitle = audioItem.title;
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
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        trackInfoTask = null;
                        showDialog(SHOW_TRACK_INFO_DIALOG);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "sounds" and uri "bell.mp3" give "sounds/bell.mp3"; a
                        // null or empty folder uses the uri as it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DOWNLOAD_TRACK_INFO_DIALOG);
                                    pendingTrackItem = null;
                                    trackInfoTask = null;
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                trackInfoTask = urlTask;
                // Everything that is neither a live stream nor an asset is queried by uri on a
                // RemoteInfoTask.
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DOWNLOAD_TRACK_INFO_DIALOG);
                        Toast.makeText(Audio266284.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu item matching the current mode. Example: ALL_TRACKS checks
        // repeat_mode_all, and any mode without its own case checks repeat_mode_off.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited: EXPANDED status triggers a fresh expansion,
        // SAVED a load with a one-day age, and any other status does nothing.
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks the coming destroy as a configuration change, which onDestroy and onUserLeaveHint
        // check before stopping playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, so onCreate restores null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the result dialog is open;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds through SoundboardService's START action unless bound or a bind is already
        // pending; onServiceConnected completes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each of the three local receivers is registered only while its field is null, and onStop
        // unregisters and nulls it, so every start registers exactly once.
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
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266284.PlaylistManager.broadcast.ERROR");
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
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio266284_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also clears serviceBindRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // View caches are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch and keeps the previous value.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing Home or similar stops playback unless the activity is being recreated for a
        // configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, whose views onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
