/*
 * Drives a soundboard screen that lists audio tracks in a RecyclerView and plays them through a
 * bound audio service. From each row the user can set the track as ringtone, notification or alarm
 * sound, share it, manage its cached download or view its track info. The playlist is either built
 * at once from four parallel resource arrays or, when those arrays are expandable, requested from
 * a playlist manager service that answers with local broadcasts; a "not loaded" answer triggers an
 * expand, and each result replaces the playlist, updates the audio service and redraws the list.
 * Binding to the audio service and registering the local receivers happen in onStart and are
 * undone in onStop, so service updates reach the screen only while it is started. Setting a sound
 * chains write-settings access, then storage permission, then a request to a separate ringtone
 * service, carrying the row across dialogs and results in pendingRequestCode and pendingPosition.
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
 * The activity is its own click listener for the transport and mode buttons, its own row-click
 * listener for the adapter and its own context-menu provider. The adapter is built with this
 * instance for all three roles in refreshList.
 */
public class Audio266202 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * File name the playlist manager loads from and saves to. The same name goes into the load,
     * expand and save intents and into the load intent attached to download-then-play requests, so
     * all of them refer to one stored list.
     */
    private static final String LAST_PLAYLIST_FILE = "Audio266202_playlist.json";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum age on ordinary loads.
     * onCreate passes 0 instead while a track info dialog is shown or being restored, and
     * onRestart always passes this value.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * Ids for the managed dialogs. onCreateDialog builds them, onPrepareDialog fills them each
     * time they are shown, and removeDialog discards the progress dialog so the next showDialog
     * builds and prepares it afresh.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Name of the shared preferences file holding repeat and shuffle modes. It is separate from
     * the per-activity store from getPreferences that keeps LIST_INDEX_KEY.
     */
    private static final String STORAGE_KEY = "com.evretec.ringtones.SoundBoardActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "SHUFFLE_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Actions sent to AudioCacheService as plain intents when no cacheService instance is
     * connected. When one is connected, its methods are called directly instead.
     */
    private static final String DOWNLOAD_ACTION = "com.evretec.ringtones.AudioCache.action.DOWNLOAD";
    private static final String DELETE_ACTION = "com.evretec.ringtones.AudioCache.action.DELETE";

    /**
     * Local broadcast actions from the audio service. onStart registers AudioServiceReceiver for
     * these five actions, and the receiver reacts to the state, position and error ones.
     */
    private static final String AUDIO_STATE_CHANGED_ACTION = "com.evretec.ringtones.broadcast.STATE_CHANGED";
    private static final String AUDIO_POSITION_CHANGED_ACTION = "com.evretec.ringtones.broadcast.POSITION_CHANGED";
    private static final String AUDIO_TRACK_CHANGED_ACTION = "com.evretec.ringtones.broadcast.TRACK_CHANGED";
    private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION = "com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_ERROR_ACTION = "com.evretec.ringtones.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.evretec.ringtones.extra.FROM_URI";
    private static final String EXTRA_TRACK_INDEX = "com.evretec.ringtones.extra.TRACK_INDEX";
    private static final String EXTRA_AUTOPLAY = "com.evretec.ringtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.evretec.ringtones.extra.AUTOPLAY_INTENT";
    /**
     * Resource ids of the four parallel arrays (files, titles, descriptions, track types) that the
     * manager expands into a playlist. onCreate reads the same arrays when it builds the list
     * itself.
     */
    private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYER_TYPE = "com.evretec.ringtones.extra.PLAYER_TYPE";
    /**
     * Int extra on the launching intent naming a row to play at once. onCreate reads it only on a
     * fresh start, not on recreation.
     */
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";

    /**
     * Keys for the saved instance state bundle written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";

    /**
     * The three SET codes serve both as permission request codes and as context-menu group ids, so
     * one value identifies the action from menu selection to permission result.
     * REQUEST_CODE_WRITE_SETTINGS tags the return from the system write-settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Context-menu group id for sharing one row; it must not collide with the three SET codes or
     * the other group numbers handled in onContextItemSelected.
     */
    private static final int MENU_SHARE = 4;

    private static boolean playerRunning = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether up-navigation has a parent to go to.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the theme color has not been read yet; onCreate fills it, and it is later passed to
     * ThemeHelper.getAppName for the share fallback text.
     */
    int themeColor = -1;
    /**
     * Contents of the track info dialog. They are filled just before
     * showDialog(DIALOG_TRACK_INFO), read by onPrepareDialog and written to the saved state so a
     * dialog open during recreation shows the same text. An empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True when the options menu should keep the refresh item. It is set only for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that showRefreshAction ran before the menu item existed; onCreateOptionsMenu checks
     * it and expands the item then.
     */
    private boolean startProgressWhenReady;

    /**
     * Stores the text before touching the view so that onSaveInstanceState can keep it even when
     * the layout lacks a title view. The view is looked up lazily because onStop and playTrack
     * clear the cached reference.
     */
    private void setStatusText(String status) {
        this.statusText = status;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private String statusText;

    /** Toast with which to display a single message */
    private Toast toast = null;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Playlist shown in the list. It is replaced by whatever the manager loads or expands, or by
     * the audio service's own instance when onServiceConnected finds both describe the same list.
     */
    private Playlist playlist;
    /**
     * Whether the track arrays need the manager's expand step. It decides between manager loading
     * and building the list directly, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private PlaylistLoader playlistLoader;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Background cache reconciliation, cancelled with interruption in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once per dialog creation. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    private int toolbarColor;

    boolean showingTrackInfo;
    /**
     * Marks a configuration change. It is set in onRetainCustomNonConfigurationInstance, which
     * runs after onPause during a change, and cleared in onPause, so onDestroy sees true only on a
     * change-driven destroy and then leaves playback running.
     */
    private boolean configChanging;
    private AudioService audioService;
    /**
     * Overwritten in onStart from the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;

    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * serviceBound tracks a live connection. serviceStartRequested stops onStart from issuing a
     * second bindService while one is pending. onStop resets both after unbinding so the next
     * start binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * -1 in both means no set-sound request is waiting. They carry the action and row across the
     * rationale dialog, the write-settings screen and the permission result, and each exit path
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Per-action switches checked both when building the row context menu and when handling its
     * selection.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;

    private boolean showShareAction = false;
    private boolean showShareMenuItem = false;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    private boolean blinkVisible = false;

    /**
     * If the menu is already built, the action view is expanded now. Otherwise the request is
     * remembered. For example, onCreate calls this before any menu exists, which sets
     * startProgressWhenReady; onCreateOptionsMenu then sees the flag, calls this again with the
     * item present, and the flag goes back to false.
     */
    private void showRefreshAction() {
        boolean needSpinner = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needSpinner = false;
        }
        startProgressWhenReady = needSpinner;
    }

    /**
     * Collapses the spinner and drops any deferred request, so a menu built later will not show
     * it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Display rotation at creation. onPause compares against it to tell a rotation from leaving
     * the screen.
     */
    private int startRotation = -1;

    /**
     * Row to auto-play, -1 for none. Whichever comes first consumes it once: onServiceConnected
     * (when a playlist exists) or refreshList (when the service exists).
     */
    private int autoPlayTrack = -1;

    private int cachedSeekPosition = -536870913;
    private int cachedSeekLimit = -536870913;

    /**
     * Item whose info is being fetched. It is saved as a parcelable so that after recreation the
     * progress dialog, prepared again, restarts the fetch.
     */
    AudioItem pendingTrackItem;

    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when results arrive.
     */
    TrackInfoTask pendingTask;

    /**
     * Value the stream info task's error callback reported for error codes -1 or -3. A live stream
     * whose uri equals it is not queried again, and the value is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * When true, track 0 is played as soon as both a playlist and the service are available;
     * onCreate starts it at false.
     */
    private boolean pendingAutoPlay;

    /**
     * On connect, takes the service from the binder's serviceRef and reconciles playlists, but
     * only if this screen already has a playlist. If the service holds a non-empty list that
     * isSamePlaylist matches, that instance is adopted so the rows show its live state. If the
     * service has no list or an empty one, ours is handed over. A different non-empty list is left
     * playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder serviceBinder = (ServiceBinder) service;
        audioService = (AudioService) serviceBinder.serviceRef.get();
        serviceBound = true;
        if (playlist != null && audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          if (currentPlaylist != null && currentPlaylist.size() != 0) {
            if (playlist.isSamePlaylist(currentPlaylist)) {
              playlist = currentPlaylist;
              audioService.playerType = 1;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
              }
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);
          }
          // An explicit row from the launching intent takes precedence over the generic play-first
          // request, and both are cleared so auto-play fires at most once.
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
      public void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
      }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // Selects the shared cache data file, then hands this screen's own cache file name to
        // mergeAndDelete.
        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheBound = true;
        cacheService.selectFile("audio_cache.dat");
        cacheService.mergeAndDelete("Audio266202_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // The loader reference is cleared along with the connection.
        cacheBound = false;
        // playlistLoader is dropped together with the connection.
        playlistLoader = null;
      }
    };

    /**
     * Each tick sets the time view to the current blinkVisible state and then flips it, so calls
     * alternate between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });

    /**
     * Pulls the position from the service and mirrors it on the seek bar and time label. -1 means
     * no position, so the label shows 0:00. It reposts itself only while the service reports
     * playing, so the loop ends by itself once playback stops; nothing runs without a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Repeat once per second
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text. With a title, it appends whichever of artist, album and year are
     * non-empty in parentheses; for example, title "Bell", artist "A", no album and year "2001"
     * give "Bell (A, 2001)". A web-link item then gets a space and its uri. An empty title falls
     * back to the uri alone. The result is always wrapped in the listening_to string, including
     * for a null item.
     */
    private String formatTrackLabel(AudioItem item) {
        String trackText = "";
        String title = null;
        String artist = null;
        String album = null;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
                trackText = description;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Stores the first fully visible row. NO_POSITION, which happens when the list is empty or no
     * row fits completely, is stored as 0. commit writes synchronously, so the value is on disk
     * before onPause returns or before refresh starts the expand.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, defaulting to 0. refreshList calls this after swapping the
     * adapter's data, so a reload keeps the user's place.
     */
    private void restoreListPosition() {
        int firstVisibleIndex = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            firstVisibleIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * The answer comes back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver; a "not loaded" answer leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.evretec.ringtones.Audio266202.PlaylistManager.action.LOAD", null, this,
                Audio266202_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, LAST_PLAYLIST_FILE);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Gates AudioServiceReceiver and decides whether prev and next go to the service or only move
     * this screen's selection.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The manager reads a playlist skeleton from its static slot, so the skeleton (name, manual
     * source, current modes, class name as id) must be set before startService. The same name and
     * id are used for the list onCreate builds directly. The save-after-expanding extra makes the
     * manager store the result, which is why PLAYLIST_EXPANDED does not save again. The spinner
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.evretec.ringtones.Audio266202.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266202_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266202/playlist_2";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio266202_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio266202_track_files);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio266202_track_titles);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio266202_track_descriptions);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio266202_track_types);
        expandIntent.putExtra(EXTRA_FILENAME, LAST_PLAYLIST_FILE);
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position. Pending auto-play runs only when the service is stopped, or paused on a different
     * list, so it never interrupts this list's own session. For example, with the service paused
     * on this same list, nothing plays but autoPlayTrack is still cleared. Without a playlist or
     * service, the request waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio266202);
            recyclerView.setAdapter(adapter);
        } else {
            // If the recycler view already has an adapter, assume it's a PlaylistAdapter.
            // It would be generally unsafe to make this assumption, but this activity
            // doesn't desire to set any other adapters on the recycler view.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
          boolean isPlayingThisPlaylist;
          if (autoPlayTrack >= 0) {
            isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean shouldAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
            if (shouldAutoPlay) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
          } else if (pendingAutoPlay) {
            isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean shouldAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
            if (shouldAutoPlay) {
              playTrack(0);
            }
          } else {
            // No auto-play is pending, so pendingAutoPlay is left as it is.
            return;
          }
          pendingAutoPlay = false;
        }
    }

    /**
     * Before API 23 no special grant exists, so this is always true there; from API 23 on, the
     * user must allow it on the system settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having telephony. PHONE_TYPE_NONE both hides the
     * ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the current playlist into the manager's static slot first, because the started service
     * reads it from there; the same file name keeps load and save paired.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evretec.ringtones.Audio266202.PlaylistManager.action.SAVE", null,
                this, Audio266202_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, LAST_PLAYLIST_FILE);
        Audio266202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isMounted;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony present for ringtones. The first failing check shows a long toast naming the
     * sound type. When all pass, SetRingtoneService receives the item, playlist folder and
     * RingtoneManager type, and its outcome comes back as a local broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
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
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the action and row before anything else, because the rationale dialog and
     * onRequestPermissionsResult read them back from the fields. If the permission is already
     * granted, the sound is set at once and the pending values are cleared. If a rationale is due,
     * a confirm dialog asks first: OK requests the permission with the stored code, while Cancel
     * or dismissal drops the request.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266202.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Maps the request code back to a RingtoneManager type; any other code does nothing
            // but still clears the pending values.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Opens the system screen that grants write-settings access to this package. The return
     * arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues with the
     * storage permission step. Cancelling or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and switches on which button was pressed. Dismissal by back
     * or outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Fills the track info fields from stream metadata, or from the item alone when there is none.
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity, and both it and null lead to the
        // item-only branch.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            // For example, item title "Radio" with song title "Tune" gives "Radio", two line
            // separators, then "Tune". A non-zero status selects the online text, followed by
            // current and unique listeners, peak, maximum and bitrate, each on its own line.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch first so a state save no longer restarts it. The dialog work is
     * then posted to the main-thread handler because this can be invoked from a task callback. The
     * scroll offset resets so the new dialog opens at the top.
     */
    private void showStreamTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // Makes the service use the given playlist, keeping its current track where the lists match.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match ours but is the same list as the new one,
                // the service's current track is carried over. Its index is kept if the new list
                // has the same item there; otherwise the item is searched for, first by item and
                // then by uri. For example, if the service is at index 3 on b.mp3 and the new list
                // holds b.mp3 at 5, the new list gets index 5. A service list unrelated to the new
                // one makes this return without touching the service.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the swap so the
                // rows keep showing play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Reconciles cache records with files on disk and with current playback, off the main thread,
     * and reports whether any record changed so onPostExecute can redraw the rows. Started tasks
     * are cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Both settings are read once per pass, so a change during the pass applies to the
                // next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {

                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // While the service plays another list, an empty item stands in for the
                    // playing one, so sameAsPlayingItem is computed against that placeholder.
                    AudioItem playingItem = playingThisList ? audioService.getCurrentItem() :
                            AudioItem.empty();

                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked on every row so that cancel(true) from onStop ends the pass
                        // between rows.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String filename = item.uri;
                        boolean sameAsPlayingItem = item.isSameAs(playingItem);
                        if (cacheService.hasItem(filename)) {
                            CacheItem cachedItem = cacheService.getCacheItem(filename);

                            // A pinned record is unpinned when caching is disabled, its file name
                            // is empty, or the file is gone. An unpinned DOWNLOADED record is
                            // pinned if its file exists and reset to NONE if it does not.
                            if (cachedItem.pinned) {
                                boolean isFileInCache =
                                        cacheEnabled &&
                                                cacheService != null &&
                                                cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0
                                                && (new File(cacheService.getFilePath(
                                                cachedItem.fileName)).exists());
                                if (!isFileInCache) {
                                    cacheService.setItemPinned(filename, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState status = cachedItem.state;
                                if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileInCache =
                                            cacheEnabled &&
                                                    cacheService != null &&
                                                    cachedItem.fileName != null
                                                    && cachedItem.fileName.length() > 0
                                                    && (new File(cacheService.getFilePath(
                                                    cachedItem.fileName)).exists());
                                    if (isFileInCache) {
                                        cacheService.setItemPinned(filename, true);
                                    } else {
                                        cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // Download, playing and streaming handling uses the state read from
                            // the record fetched at the start of this row.
                            CacheItem.CacheState status = cachedItem.state;

                            // Queued rows start downloading only when auto download is allowed,
                            // and only for cacheable items that are not live streams.
                            if (allowAutoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A row left marked as playing or streaming while it is not the
                                // service's current track is marked STOPPED.
                                if (!playingThisList || !sameAsPlayingItem) {
                                    cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Set status to PLAYING or STREAMING for known track.
                        if (playingThisList && sameAsPlayingItem) {
                            CacheItem.CacheState newStatus = null;
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it is and moves on to the next row.
                            if (audioService.isPlaying()) {
                                newStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                newStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            cacheService.setItemStatus(filename, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only the pin and file reconciliation runs, since no
                    // row can be marked playing.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String filename = item.uri;
                        if (cacheService.hasItem(filename)) {
                            CacheItem cachedItem = cacheService.getCacheItem(filename);
                            if (cachedItem.pinned) {
                                boolean isFileInCache =
                                        cacheEnabled &&
                                                cacheService != null &&
                                                cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0
                                                && (new File(cacheService.getFilePath(
                                                cachedItem.fileName)).exists());
                                if (!isFileInCache) {
                                    cacheService.setItemPinned(filename, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState status = cachedItem.state;
                                if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileInCache =
                                            cacheEnabled &&
                                                    cacheService != null &&
                                                    cachedItem.fileName != null
                                                    && cachedItem.fileName.length() > 0
                                                    && (new File(cacheService.getFilePath(
                                                    cachedItem.fileName)).exists());
                                    if (isFileInCache) {
                                        cacheService.setItemPinned(filename, true);
                                    } else {
                                        cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled pass does not redraw, even if it changed records before stopping.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        CacheSyncTask() {
        }
    }

    /**
     * True for any non-null uri that differs from the last recorded value, so with nothing
     * recorded every live stream is queried.
     */
    private boolean hasNewBadHtml(String metInfo) {
        boolean isNew = metInfo != null && !metInfo.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Sets the playlist's current index, then reads the item through the adapter, so recyclerView
     * must already hold an adapter. Nothing is sent unless the service is connected; then the
     * service receives this playlist and a play intent for that index, and the cached title view
     * is dropped so the next status text looks it up again. When the connection has been marked
     * lost, the same intent is also used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(playIntent);
                titleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action as its group id and the row index as its item id, which is how
     * onContextItemSelected recovers both. The ringtone entry also requires telephony, and a null
     * item gets a generic header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            String title = null;
            if (item != null) {
              title = item.title;
              menu.setHeaderTitle(title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction && hasTelephony()) {
                menu.add(REQUEST_CODE_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(REQUEST_CODE_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(REQUEST_CODE_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, which the toasts in setAsRingtone would propagate.
     */
    private String getTypeLabel(int typeCode) {
        int stringCode;
        String label;
        switch (typeCode) {
            case RingtoneManager.TYPE_RINGTONE:
                stringCode = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringCode = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringCode = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeCode);
        }
        label = getString(stringCode);
        return label;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row index set in onCreateItemContextMenu; -1 marks an entry not built
        // there, so it goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: stores the item and shows the progress dialog. onPrepareDialog for that
        // dialog starts the actual fetch, so this order is required.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent = null;
        AudioItem audioItem;
        switch (groupId) {
            case REQUEST_CODE_SET_RINGTONE:
                if (showRingtoneAction) {
                    // Write-settings access is checked first; when it is missing, that grant is
                    // requested and onActivityResult later continues with the storage permission
                    // step for the same row.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                    }
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                    }
                }
                break;
            case MENU_SHARE:
                if (showShareAction) {
                    String msgText = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            msgText = formatTrackLabel(audioItem);
                            // Falls back to the app name wrapped in listening_to when the label
                            // comes out empty.
                            if (msgText.length() == 0) {
                                msgText = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this,
                                                themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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
                // Download, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per download keeps the PendingIntents distinct.
                        // Android matches PendingIntents by request code and intent identity while
                        // ignoring extras, so two rows could otherwise collapse into one play
                        // request.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        // Player type 1 is the same value this screen assigns to
                        // audioService.playerType everywhere.
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                        if (currentList != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266202_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", audioTitle);
                        }
                        // The playlist load intent travels inside the play intent as its own
                        // PendingIntent with another fresh request code. The service that runs the
                        // play request can thereby reach the manager's load for this list.
                        Intent loadIntent = Audio266202_PlaylistManager.createLoadIntent(this, LAST_PLAYLIST_FILE);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoPlayIntent != null) {
                            // When a cache service instance is connected, it is asked directly;
                            // otherwise an intent carries the uri, the autoplay flag and the
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent(DOWNLOAD_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // When no cache service instance is connected, an intent carries the
                        // request with autoplay off.
                        if (cacheService == null) {
                            intent = new Intent(DOWNLOAD_ACTION,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null) {
                    if (cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Both group ids start playback of the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act only on the row that is the current track of the
                    // list the service is playing; any other row is ignored.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (samePlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (samePlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    // Resets the player when this row is current, and in either case zeroes the
                    // cached size for the row's uri if the cache service is connected, then
                    // redraws the rows.
                    if (samePlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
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
            case 19:
                // Delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent(DELETE_ACTION,
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Receives the manager's results. For LOADED and EXPANDED, whether the service was on this
     * list is worked out before the playlist field is replaced, comparing against the old list; a
     * service with no list counts as on it. The stored repeat and shuffle modes are then applied
     * to the new list before it reaches the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisList = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingThisList = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266202_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // Writes the loaded list back right away; the expanded branch skips this
                    // because its expand request already asked the manager to save.
                    savePlaylist();

                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the list is built from the resource arrays.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisList = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingThisList = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266202_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Hidden even when the manager returned no playlist, so the spinner cannot stay
                // up.
                hideRefreshAction();
            } else if ("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra(EXTRA_STATUS);
                if (statusText != null) {
                    // Enum valueOf throws IllegalArgumentException on a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, hiding the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service is playing this screen's list. State changes redraw
     * all rows, position updates move the seek bar and time label, and errors show the message as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (AUDIO_STATE_CHANGED_ACTION.equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the broadcast carries no position.
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if (AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
            } else if (AUDIO_TRACK_CHANGED_ACTION.equals(action)) {
            } else if (AUDIO_ERROR_ACTION.equals(action)) {
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop.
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

    /**
     * Defaults to OFF when nothing is stored. A stored name that is not a constant makes valueOf
     * throw. Null is returned only if the preferences object itself is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * The stored preference wins. Only a null load falls back to the playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * The same precedence as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * Pushes the mode to the service and the playlist, then persists its enum name so
     * loadRepeatMode can parse it back. A single Toast is reused, so rapid taps replace the
     * message instead of queueing several.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Mirrors setRepeatMode for shuffle: service, playlist, persisted name, then the reused toast;
     * a null or empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (audioService != null) {
            audioService.setShuffleMode(newShuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }
        SharedPreferences prefs = getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getAnalyticsEventName() {
      return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266202_activity_title);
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
     * Class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is waiting, the
     * storage permission step continues for the same row. Otherwise the request is dropped. The
     * base class still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Pause and stop go straight
     * to the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                startService(playIntent);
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
            // Prev and next are routed to the service only while it plays this list. Otherwise
            // they just move this screen's selection and redraw, and without a playlist a toast is
            // shown.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF, each step with its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(newShuffleMode, toastMessage);
                return;
            }
            Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String toastMessage = getString(R.string.audio_shuffle_is_off);
            setShuffleMode(newShuffleMode, toastMessage);
        } else if (id == R.id.indicator_repeat) {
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
     * Sets up the list and layout manager before anything can call refreshList, restores dialog
     * and status state from the bundle, and takes the auto-play row only on a fresh start. It then
     * obtains the playlist: a manager load for expandable arrays, or a direct build from the
     * arrays otherwise. If the manager is already busy, nothing new is started and its result
     * arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266202_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            // A saved pending item means a fetch was underway, which counts as restoring track
            // info and changes the max age used below.
            pendingTrackItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // Starts a load only when the manager is idle, so a recreated activity does not queue a
        // second load or expand.
        if (!Audio266202_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266202_track_types,
                    R.array.Audio266202_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a dialog being restored passes 0 instead of 86,400,000 ms as the
                // max age.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // The same name and id as expandPlaylist uses, but filled straight from the four
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266202/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio266202_track_files,
                        R.array.Audio266202_track_titles,
                        R.array.Audio266202_track_descriptions,
                        R.array.Audio266202_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; on recreation it was restored
            // from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266202_track_types, R.array.Audio266202_track_files);
            }
            // Shows the spinner while an expand is running; it is deferred until the menu exists.
            if (Audio266202_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the starting rotation that onPause compares against.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            startRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset. OK and cancel both clear showingTrackInfo so the
                // dialog is not restored.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts the running task and removes the dialog, so a later
                // request builds a fresh one and onPrepareDialog starts a new fetch. Nothing
                // happens when no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Shown as an always-visible action with the share icon when enabled, removed from the
        // menu otherwise.
        if (showShareMenuItem) {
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
        // Keeps the refresh item only for expandable lists and applies any spinner request made
        // before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant builds the rest of the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Playback stops on a real destroy but not on a configuration change, which is what
        // configChanging tells apart.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat and shuffle choices are handled only when a playlist exists; otherwise they
            // fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // While the service is active, the share text comes from its now-playing text,
                // skipping the no_track placeholder, plus the uri for a web link. Otherwise the
                // current row's label is used.
                if (audioService != null && audioService.isActive()) {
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
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the app name.
                String msgText = shareText.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(shareIntent);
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
        // The base class sees only items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the screen pauses at the rotation it was created in. A rotation
        // change gives a different value, so playback continues through it; for example, created
        // at ROTATION_0 and paused at ROTATION_90 means no stop.
        if (audioService != null && audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                // Stop only when the pause isn't caused by a rotation
                if (startRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Reset before onRetainCustomNonConfigurationInstance, which runs later in a configuration
        // change and sets it again.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown with its heading and divider when its field is non-empty and set
        // to GONE otherwise. The title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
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
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the newly filled text is laid
                            // out; scrolling before layout would be clamped to the old content
                            // height.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is shown and picks the fetch by item kind. Live
            // streams use a stream task, assets an asset task on an opened descriptor, and all
            // others a remote task. Without a pending item, which can happen after a failed fetch,
            // the dialog is removed with a toast.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // A live stream is queried only when its uri differs from lastBadHtml; otherwise
                // the info dialog opens at once with TrackInfo2.empty().
                if (trackItem.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastBadHtml.
                    // Otherwise the info dialog opens at once with TrackInfo2.empty().
                    if (hasNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 metadata) {
                                showStreamTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only error codes -1 and -3 are remembered.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showStreamTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                // Shared by the asset and remote tasks. It removes the progress dialog and fills
                // the fields, with blank artist, album and year when no info came back, before
                // showing the info dialog.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        pendingTrackItem = null;
                        trackInfoTitle = trackItem.title;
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
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTask = null;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus "/" plus the uri when a
                        // folder is set, else the uri alone; for example, folder "sounds" and uri
                        // "bell.mp3" give "sounds/bell.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the dialog still appears with the title
                        // and description only, posted to the handler so it runs after this
                        // preparation returns.
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    pendingTrackItem = null;
                                    pendingTask = null;
                                    trackInfoTitle = trackItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets, and assets with no error, are queried remotely by
                // uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio266202.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat sub-menu entry matching the effective mode, defaulting to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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

    /**
     * The result carries only the code, so the row comes from pendingPosition. A granted
     * permission sets the sound; any outcome, denial included, clears the pending values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable list, the manager's last status decides: EXPANDED triggers
        // a fresh expand, and SAVED triggers a load with the one-day max age. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266202_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Marks a configuration change so onDestroy leaves playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending item lets onCreate treat the restart as restoring track info and have
        // the fetch run again.
        if (pendingTrackItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the previous value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the soundboard START action only when neither connected nor pending;
        // onServiceConnected completes the setup.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent bindIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls them after
        // unregistering, so a start-stop cycle never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED_ACTION);
            filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(AUDIO_POSITION_CHANGED_ACTION);
            filter.addAction(AUDIO_TRACK_CHANGED_ACTION);
            filter.addAction(AUDIO_ERROR_ACTION);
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
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266202.PlaylistManager.broadcast.ERROR");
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
        // Saves the list only when it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio266202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds and clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        // Cached views are dropped and looked up again on next use; the spinner and any deferred
        // spinner request are cleared.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color, so the previous toolbar color is kept.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app, for example with the home button, stops playback unless a configuration
        // change is underway.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * The layout must provide the recycler, track title, current time and content ad views that
     * onCreate and the helpers look up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
