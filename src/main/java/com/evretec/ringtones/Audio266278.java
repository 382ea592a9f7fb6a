/*
 * Shows one soundboard playlist in a list and lets the user play tracks, share them, get track
 * info or set a track as ringtone, notification or alarm sound. The playlist is either built at
 * once from the Audio266278 resource arrays or loaded and expanded by Audio266278_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the
 * playback service through playerConnection and registers the receivers, and onStop undoes both,
 * so every service call checks audioService for null. Setting a sound runs through a chain of
 * write-settings and storage-permission prompts, which share the pendingRingtoneType and
 * pendingPosition fields across callbacks. Track info uses two managed dialogs: the progress
 * dialog starts a background lookup, and its result fills the trackInfo fields shown by the info
 * dialog, which survive recreation through the saved instance state.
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
 * Displays a list of sound files from a specified soundboard data file, allowing
 * the user to play a sound or download and assign it as a ringtone, etc.
 */
public class Audio266278 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	// Intent extra key used to pass the index of a track to play when the activity starts
	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

	// Preference keys
	private static final String PREF_REPEAT = "REPEAT_MODE";
	/**
	 * Stored as the enum constant's name and read back with ShuffleMode.valueOf, so renaming a
	 * constant makes older saved values fail to parse.
	 */
	private static final String PREF_SHUFFLE = "SHUFFLE_MODE";
	/**
	 * Kept in the activity's own preferences from getPreferences, not in the PREFS_NAME file, and
	 * holds the topmost fully visible row of the list.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * Shared preferences file that holds the repeat and shuffle modes, so both modes persist
	 * across launches.
	 */
	private static final String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";

	// Broadcast Receiver intent filter action strings
	private static final String LOCAL_BROADCAST_ACTION_SET_RINGTONE =
            "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET";

	// Request codes for permission requests and activity results
    private static final int RINGTONE_PERM_REQUEST = 1;
    /**
     * Codes 1 to 3 also serve as pendingRingtoneType values; requestStorageAndSet and
     * onRequestPermissionsResult map them to the RingtoneManager ringtone, notification and alarm
     * types.
     */
    private static final int NOTIFICATION_SOUND_PERM_REQUEST = 2;
    private static final int ALARM_SOUND_PERM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Parent activity for this activity
    private static final String PARENT_CATEGORY_CLASSES = "material";
	/**
	 * String array resource that getParentClassNamesArray returns as this activity's possible
	 * parents.
	 */
	private static final int PARENT_ARRAY_RESOURCE_ID =
	        R.array.activity_000_classes;
	/**
	 * Static, so all instances share one checker; isParentReachable asks it with the "material"
	 * category.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean sFirstRun = true;

	// UI constants
	private int toolbarColor;
    /**
     * -1 means the colour has not been fetched; onCreate then asks ThemeHelper, and the value is
     * passed when looking up the app name for share text.
     */
    int themeColor = -1;

    // Menu objects
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    /**
     * These flags decide both which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    /**
     * When true the share item stays in the options menu as an always-shown action; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;
    /**
     * Whether the options menu keeps the refresh item; it is restored from the saved state so a
     * recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; showRefreshAction checks this to decide whether to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resources need expanding by the playlist manager rather than a direct
     * build; it governs saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Flipped on each blink tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Player status view objects
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private String statusText;
    private Toast statusToast = null;

    private int unsetPositionMs = -536870913;
    private int unsetDurationMs = -536870913;

    // Cache service objects
    private CacheSyncTask cacheSyncTask;

    // Information dialog objects
    private View trackInfoView; // the View object for the track info dialog layout
    /** Whether we are currently displaying the track info dialog */
    boolean showingTrackInfo;
    /**
     * The running track-info task, or null; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask infoLoader;
    /** Last stream URL for which getting the track info failed */
    volatile String lastBadHtml;

	// Service objects
	private AudioCacheService cacheService;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause, so during onDestroy it
     * tells a configuration change apart from a real finish and decides whether playback is
     * stopped.
     */
    private boolean retainingInstance;
    /** Broadcast Receiver to receive broadcast messages from the playback service */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered, between onStart and onStop; onStart
     * uses null to avoid registering twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created in onCreate; the list shows the playlist through a PlaylistAdapter, and many
	 * handlers redraw it with notifyDataSetChanged.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Replaced by the playlist manager's broadcasts or by the service's own instance of the same
     * playlist when the service connects.
     */
    private Playlist playlist; // the playlist to show and play
    /**
     * Honoured once both the playlist and the service exist, by refreshList or by
     * onServiceConnected, and then cleared.
     */
    private boolean autoPlayPending; // whether playback should be started once the playlist is ready
    /**
     * Index from the AUTOPLAY_TRACK_KEY extra on a fresh launch, or -1 for none; it takes priority
     * over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack = -1;

	/** The local broadcast manager instance used to communicate with the services */
	private LocalBroadcastManager localBroadcastManager;

    // Player service objects
    private AudioService audioService;
	/**
	 * serviceBinding marks a bind already requested but not yet connected, so onStart does not
	 * bind a second time meanwhile.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Overwritten in onStart with the player type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Handler to use to handle UI changes from non-UI threads
    private final Handler uiHandler = new Handler();

    // Display rotation when the activity was created
    private int initialRotation = -1;

	// Event category name for analytics
	private static String getEventName() {
		// Returns "soundboard_event", the lower-cased category name followed by a suffix.
		return "Soundboard".toLowerCase() + "_event";
	}

    /**
     * Handle a request from the layout for a View click event to apply to
     * one of our widgets.
     *
     * @param view  the View widget that the click applies to
     */
    @Override
    public void onClick(View view) {
        // Clicks can come with a null view; there is nothing to act on then.
        if (view == null)
            return;

        int id = view.getId();
        // Play hands this activity's playlist to the service before sending the play intent, so
        // the service plays this list; with no playlist the index sent is 0.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            Intent service = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            int position = (playlist != null ? playlist.getCurrentIndex() : 0);
            service.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            service.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            startService(service);

            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause and stop are sent as service intents to the bound service's own class, so they
            // reach the same service instance.
            Intent service = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(service);

        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent service = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(service);

        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local playlist cursor moves and the list is redrawn so the
            // highlighted row follows it.
            if (isPlayingPlaylist()) {
                Intent service = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(service);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                // With neither a playing service nor a playlist there is nothing to step through,
                // so the user is told there is no playlist.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent service = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(service);
            } else if (playlist != null) {
                // The local cursor moves with the MANUAL reason, as a user step rather than an
                // automatic advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL; setShuffleMode applies, stores and announces the change.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, message);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, message);
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step applied, saved and
            // announced with its own message.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /** Create a String explaining what the user is listening to right now */
    private String buildListeningText(AudioItem trackItem) {
        // Stays empty for a null item, so the result is then the listening_to string formatted
        // with an empty track text.
        String trackText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            // A non-empty title gets any album, artist and year appended in parentheses,
            // comma-separated and skipping empty ones; for example title "Bell", no album, artist
            // "X" and year "Y" gives "Bell (X, Y)".
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // metadata exists: append it in parentheses
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist)
                            trackTitle += ", " + artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // append the address of remote tracks
                if (trackItem.isRemote())
                    trackTitle = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + trackItem.uri;

                trackText = trackTitle;
            } else {
                // Without a title the item's uri is used instead; if that is also empty, the track
                // text stays empty.
                String filename = trackItem.uri;
                if (filename != null && filename.length() > 0)
                    trackText = trackItem.uri;
            }
        }
        // The track text is placed into the listening_to format string, which is what both share
        // paths send.
        trackText = getString(R.string.listening_to, trackText);
        return trackText;
    }

    /** Toggles the visibility of the current time view */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Sets visibility from the current flag and then flips it, so successive runs
            // alternate the time view between shown and hidden; a null view skips the toggle and
            // the flip.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and time view with the player position, once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the service is bound and the seek bar exists, so it is harmless
            // to run early.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player has none; the bar is then given that value
                    // and the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself one second later only while the service is playing, so
                    // the updates stop when playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the two SetRingtoneService actions that onStart registers this receiver for.
            String action = intent.getAction();
            if (LOCAL_BROADCAST_ACTION_SET_RINGTONE.equals(action)) {
            } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/** Broadcast receiver to handle receiving messages from the Playlist Manager service */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded playlist from the manager. playNow is worked out against the old playlist
			// before it is replaced: true when the service has no playlist or holds the same one.
			if ("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playNow = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before the swap so the user's stored choices override the
                // modes saved with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the loaded playlist through a static holder instead of
				// the broadcast; a null result leaves everything as it was.
				Playlist loadedPlaylist = Audio266278_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // keep the current playback modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first so its current track is kept, then the list is
                    // redrawn and the playlist saved back with the applied modes.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // save new playlist state
                    savePlaylist();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
			} else if ("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist wasn't saved before or couldn't be loaded: expand it now
				expandPlaylist();

			} else if ("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except that there is no save here, since the
                // expand request asked the manager to save after expanding.
                boolean playNow = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266278_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // keep the current playback modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Expansion is over, so the refresh progress started by expandPlaylist is stopped.
                hideRefreshAction();
			} else if ("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; valueOf throws for any other
				// string. Only ERROR_EXPANDING needs the progress stopped.
				String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

    /** Broadcast receiver for messages from the Audio Cache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Broadcast receiver to handle receiving messages from the service */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's events do not touch this screen.
            if (!isPlayingPlaylist())
                return;
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				// A state change redraws every row so each row's play state indicator matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // seek bar position: update seek bar
                if (seekBar != null) {
                    // The broadcast carries the position; the bar and time text are updated only
                    // while the seek bar exists.
                    int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title shown to the user.
                String errorMessage = intent.getStringExtra(
                        "com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }

        }
    }

    /** Defines callbacks for the audio service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; this also ends the binding phase that
			// onStart or playTrack began.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// With a playlist here and a non-empty one in the service, the activity adopts the
			// service's instance when both are the same playlist, so current index and state are
			// shared; a different playlist in the service is left untouched.
			if (playlist != null && audioService != null) {
			    Playlist audioServicePlaylist = audioService.getPlaylist();
			    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // use the service's instance of this playlist
                        playlist = audioServicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        // update list adapter with the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    // no playlist in service yet: initialize it with the same playlist we are using
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                }

                // A specific auto-play track wins over a plain pending start, which plays from
                // index 0; both flags are cleared once acted on.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy drops it.
			serviceBound = false;
		}
    };

    /** Defines callbacks for the cache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Once connected, the cache service is pointed at the shared cache data file, and the
            // activity-specific file is merged into it by the service's mergeAndDelete.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266278_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared only by this callback, as the connect callback sets it.
            cacheBound = false;
            // The playlist loader is dropped together with the cache service it belongs to.
            playlistLoader = null;
        }
    };

    // Handles the items of the context menu shown for a list item.
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent = null;
		// Items added by onCreateItemContextMenu use the list position as item ID and the action
		// as group ID; any other ID, including -1, goes to the parent class.
		int id = menuItem.getItemId();
        if (id != -1) {
            // the item ID holds the position of the list item
            int position = id;
            int group = menuItem.getGroupId();
            switch (group) {
                case 1:
                    // Setting a sound needs write-settings access first; with it the flow goes to
                    // the storage permission step, otherwise to the write-settings prompt, and
                    // both remember the position.
                    if (showRingtoneMenu) {
                        if (canWriteSettings())
                            requestStorageAndSet(RINGTONE_PERM_REQUEST, position);
                        else
                            requestWriteSettings(RINGTONE_PERM_REQUEST, position);
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings())
                            requestStorageAndSet(NOTIFICATION_SOUND_PERM_REQUEST, position);
                        else
                            requestWriteSettings(NOTIFICATION_SOUND_PERM_REQUEST, position);
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings())
                            requestStorageAndSet(ALARM_SOUND_PERM_REQUEST, position);
                        else
                            requestWriteSettings(ALARM_SOUND_PERM_REQUEST, position);
                    }
                    break;
                // Share builds the same listening text as the options menu for the chosen row; the
                // send intent is started after the switch.
                case 4: {
                    if (showShareMenu) {
                        // share this track
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String trackText = buildListeningText(selectedItem);
                                // An empty text falls back to the app's name in the listening_to
                                // format.
                                if (trackText.length() == 0) {
                                    String appTitle = ThemeHelper.getAppName(this, themeColor);
                                    trackText = getString(R.string.listening_to, appTitle);
                                }
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent
                // that the cache service fires after the download, along with a second
                // PendingIntent that loads the saved playlist file so the service can rebuild the
                // playlist.
                case 11: {
                    // download the track, then play it
                    if (playlist != null) {
                        int trackIndex = position;
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the two created here do not match or replace one another.
                            int autoPlayActionRequestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playTrackIntent = new Intent("com.evretec.ringtones.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playTrackIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                            playTrackIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (playlist != null)
                                playTrackIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
                            playTrackIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio266278_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playTrackIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            // pass an Intent that lets the service load the playlist
                            Intent playlistLoadIntent = Audio266278_PlaylistManager.createLoadIntent(this,
                                    "Audio266278_playlist.json");
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    playlistLoadIntent,
                                    0);
                            playTrackIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadPendingIntent);
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    autoPlayActionRequestCode,
                                    playTrackIntent,
                                    0);
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the auto-play
                            // PendingIntent attached.
                            if (autoPlayPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri,
                                            false,
                                            true,
                                            autoPlayPendingIntent);
                                } else {
                                    // cache service isn't connected: start the download through the service intent
                                    Intent action = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    action.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                    action.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    action.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(action);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Plain download, skipped for live streams and items that are not downloadable;
                // the intent path returns at once because there is nothing left to run.
                case 12: // download
                    if (playlist != null) {
                        int trackIndex = position;
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    // cache service isn't connected: start the download through the service intent
                                    Intent action = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    action.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                    action.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                    startService(action);
                                    return true;
                                }
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs a bound cache service; when it is not bound the request is
                    // dropped.
                    if (playlist != null && cacheService != null) {
                        int trackIndex = position;
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds, so a command on another row does not touch the playing
                    // track.
                    if (audioService != null) {
                        if (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null) {
                        if (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                // For the current track, the player is reset before the cached size is zeroed;
                // other rows only have their size zeroed, which needs the cache service. The list
                // is redrawn only when something changed.
                case 18:
                        if (audioService != null && playlist != null) {
                            int trackPosition = position;
                            boolean refresh = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackPosition)) {
                                // this track is the current one: reset the player first
                                audioService.playerType = 1;
                                audioService.setAutoAdvance(false);
                                audioService.reset();
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(trackPosition), 0);
                                }
                                refresh = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(trackPosition), 0);
                                    refresh = true;
                                }
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    break;
                case 19: // delete from cache
                    if (playlist != null) {
                        int trackIndex = position;
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent and handling ends there.
                            if (cacheService == null) {
                                // cache service isn't connected: delete through the service intent
                                Intent action = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                action.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                startService(action);
                                return true;
                            }
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                // Track info: the chosen item is stored and the progress dialog is shown; its
                // onPrepareDialog step starts the lookup.
                case 6: {
                    // show track info
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                    }
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                    break;
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Only the share branch sets an intent; every handled group then reports the item as
            // consumed.
            if (intent != null)
                startActivity(intent);
            return true;
		} else {
		    // this is a global menu ID: let parent handle it
		    return super.onContextItemSelected(menuItem);
		}
	}

    /** Create the track info dialog or the progress dialog */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows the track info and dialog 3 shows progress while it is loading; any other
        // ID goes to the parent class.
        switch (id) {
        case 2:
            // The inflated layout is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear showingTrackInfo so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            // Indeterminate, because the lookup reports no progress, only a result.
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                           @Override
                                           public void onCancel(DialogInterface dialogInterface) {
                                               // stop getting the track info
                                               if (infoLoader != null) {
                                                   // Cancelling stops the lookup and removes the dialog
                                                   // instead of dismissing it, so the next showDialog
                                                   // builds it fresh and prepares a new lookup.
                                                   infoLoader.cancel(true);
                                                   infoLoader = null;
                                                   trackInfoItem = null;
                                                   removeDialog(3);
                                               }
                                           }
                                       }
            );
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /** Prepare a dialog just prior to showing it */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs before each showing of a managed dialog, so the info is refilled
        // and loading restarts every time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // track info
                // Fills the info layout only while showingTrackInfo is set; each section below
                // shows its heading, separator and text when its value is non-empty and hides all
                // three with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                                    public void run() {
                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Captured in a final local because the callbacks below run later, after
                // trackInfoItem may have been cleared.
                final AudioItem info = trackInfoItem;
                if (info != null) {
                    if (info.type.isLiveStream()) {
                        // try to get track info from the stream URL, unless it failed before
                        if (hasNewErrorHtml(info.uri)) {
                            trackInfoItem = info;
                            StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 result) {
                                    onTrackInfoLoaded(info, result);
                                }

                                @Override
                                public void onError(String url, int result) {
                                    // Error codes -3 and -1 record the URL in lastBadHtml, so the
                                    // next request for that stream skips the lookup.
                                    if (result == -3 || result == -1)
                                        lastBadHtml = url;
                                }
                            };
                            StreamInfoTask htmlTask = new StreamInfoTask(callback);
                            infoLoader = htmlTask;
                            htmlTask.execute(new String[]{info.uri});
                        } else {
                            // skip getting the stream info
                            TrackInfo2 streamInfo = TrackInfo2.empty();
                            onTrackInfoLoaded(info, streamInfo);
                        }
                    } else {
                        trackInfoItem = info;
                        // Shared by the asset and remote lookups: it closes the progress dialog,
                        // copies the title and description from the item, takes artist, album and
                        // year from the result or blanks them on null, and opens the info dialog.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(3);
                                trackInfoItem = null;
                                trackInfoTitle = info.title;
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
                                trackInfoDescription = info.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                infoLoader = null;
                                showDialog(2);
                            }
                        };
                        boolean isLocalFile = info.isAsset();
                        if (isLocalFile) {
                            // get ID3 info from asset file
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoLoader = assetTask;
                            try {
                                String url = info.uri;
                                // An asset path gets the playlist folder in front; for example
                                // folder "sounds" and uri "a.mp3" give "sounds/a.mp3", while a
                                // null or empty folder leaves the uri as is.
                                String assetDir = playlist != null ? playlist.folder : null;
                                String path;
                                if (assetDir == null || "".equals(assetDir))
                                    path = url;
                                else
                                    // prepend the asset filename with its directory
                                    path = assetDir + "/" + url;
                                // If the asset cannot be opened, the fallback below shows the
                                // item's own title and description with the other fields blank,
                                // posted to the UI thread like the normal result.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoItem = null;
                                            infoLoader = null;
                                            trackInfoTitle = info.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = info.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio266278.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Files that are neither assets nor live streams are looked up by URL
                            // in a background task.
                            RemoteInfoTask streamTask = new RemoteInfoTask(callback);
                            infoLoader = streamTask;
                            streamTask.execute(new String[]{info.uri});
                        }
                    }

                } else {
                    // no item to get the info for: show toast
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio266278.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /** Updates the cache states of the playlist's items in the background */
    final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's playlist and
		 * services through it.
		 */
		Audio266278 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns whether any cache entry changed; the list is redrawn only
            // then and only if the task was not cancelled.
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            Playlist pl = activity.playlist;
            if (pl != null && activity.cacheService != null) {

                // Read once per run, so a settings change is seen on the next run.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // the current item of this playlist, or an item that matches nothing
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String downloadUrl = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(downloadUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUrl);
                                // Pinned entries stay pinned only while caching is enabled and the
                                // file still exists. Unpinned downloaded entries become pinned
                                // when the file is there, or fall back to NONE.
                                if (cacheItem.pinned) {
                                    // pinned file: unpin it if the file is gone
                                    if (!(keepFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(downloadUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemPinned(downloadUrl, true);
                                    else
                                        activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // The state comes from the cache item fetched before the updates
                                // above, so a DOWNLOADED entry reset to NONE here is not also
                                // handled below.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued entries are downloaded, except
                                // live streams and items that are not downloadable; rows marked
                                // PLAYING or STREAMING that are no longer current become STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    // not playing anymore: set status to STOPPED
                                    activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status is set from the service on every run and
                            // changed is set even when the status was already the same, so the
                            // list redraws each time while the track plays or is paused.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the pinning rules run; continue skips
                    // entries that need no change, so changed is set only for rows actually
                    // updated.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String downloadUrl = item.uri;
                            if (activity.cacheService.hasItem(downloadUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUrl);
                                if (cacheItem.pinned) {
                                    if (keepFiles && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemPinned(downloadUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepFiles && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemPinned(downloadUrl, true);
                                    else
                                        activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                if (activity.cacheService != null) {

                }
            }

            return changed;
        }
    }

    /** Whether the cached file with the given name exists */
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the name
        // is resolved to a path by the service and checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** Set repeat mode, save it as the default, and show status message */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        // Applies the mode to the service and the playlist when present, then stores it so the
        // next launch starts with it.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // save this setting to be the default the next time the app starts
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, mode.name());
                // commit writes synchronously, so the new mode is on disk before the next read
                // through loadRepeatMode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // Show a toast with the new setting
            if (message != null && message.length() > 0) {
                // One toast is created and reused, so rapid taps update its text instead of
                // queueing a toast per tap; the menu paths pass a null message and skip it.
                if (statusToast == null)
                    statusToast = Toast.makeText(this,
                            "",
                            Toast.LENGTH_SHORT);
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Works like setRepeatMode for the shuffle mode: applies it to the service and the playlist,
     * stores its name, and shows the message in the shared toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message) {
        if (audioService != null)
            audioService.setShuffleMode(mode);
        if (playlist != null)
            playlist.shuffleMode = mode;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Records the pending request, then either asks for the storage permission, explaining first
     * when the platform advises it, or sets the sound at once when the permission is already held.
     */
    private void requestStorageAndSet(int permRequestCode, int position) {
        this.pendingRingtoneType = permRequestCode;
        this.pendingPosition = position;
        // Check if we have write permission, needed to set the file as ringtone/etc.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why this feature needs the permission before asking again
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // A positive answer requests the permission with the pending type
                                // as request code, so onRequestPermissionsResult knows which sound
                                // to set; the position waits in pendingPosition.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(Audio266278.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        // pendingPosition will be used when onRequestPermissionsResult is called
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining leaves nothing to resume, so both pending
                                        // values return to -1.
                                        pendingRingtoneType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                            }
                        }
                        );
            } else {
                // request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permRequestCode);
                // pendingPosition will be used when onRequestPermissionsResult is called
            }
        } else {
            // Permission already granted
            switch (permRequestCode) {
                // The request code is mapped to its RingtoneManager type; an unknown code sets
                // nothing, and the pending values are cleared in every case.
                case RINGTONE_PERM_REQUEST:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERM_REQUEST:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERM_REQUEST:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /** Prompt for the user's permission to use a feature, with the given message */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener dialogClickListener,
                                      final DialogInterface.OnCancelListener dialogCancelListener)
    {
        // One listener serves both buttons, telling them apart by the button value it receives;
        // dismissing the dialog some other way goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create().show();

    }

    /** Check if the audio service is playing the playlist of this activity */
    private boolean isPlayingPlaylist() {
        // True only when the service is bound, a playlist exists and the service holds the same
        // playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Return whether getting the info for the given URL hasn't failed before */
    private boolean hasNewErrorHtml(String errorHtml) {
        // True for a non-null URL that differs from the last failing one; a null URL counts as
        // already failed, so nothing is looked up for it.
        return errorHtml != null && !errorHtml.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds; the result arrives as a LOADED, NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // load the playlist on the background service
        Intent intent = new Intent("com.evretec.ringtones.Audio266278.PlaylistManager.action.LOAD",
                null, this, Audio266278_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
                "Audio266278_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /** Expand the playlist from the track resources on the background service */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266278.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio266278_PlaylistManager.class);
        // The skeleton playlist with name, source, current modes and class is set as the manager's
        // current playlist before the service starts, so the manager fills that object from the
        // four resource arrays.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio266278/playlist_78";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio266278_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266278_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266278_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266278_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266278_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266278_playlist.json");
        // The manager saves the expanded playlist to the same file that loadPlaylist reads, which
        // is why the EXPANDED handler does not save.
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress runs until an EXPANDED broadcast or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    /** Show the playlist in the list, and start any pending auto-play */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter, which also receives this activity as click and
        // context menu listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio266278));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Auto-play waits until both playlist and service exist; when the service is missing, the
        // flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on another playlist; `&&` binds
                // tighter, so a stopped service always plays. The requested track is cleared
                // either way.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /** Give the audio service the new playlist, keeping its current track if it plays the same playlist */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that is neither equal to the activity's playlist nor the same
        // playlist blocks the handover, so another list's playback is not replaced.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Compares with the activity's playlist field, which both callers have already set
                // to newPlaylist.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service playlist's current index is reused as-is in newPlaylist. This is
                    // done only when newPlaylist's item at that index is the item the service
                    // reports as current.
                    int playlistIndex = audioServicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            playlistIndex = newPlaylist.indexOf(audioServiceItem);
                            if (playlistIndex == -1) {
                                // not found by item: use the file name as fallback
                                playlistIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex))
                        newPlaylist.setCurrentIndex(playlistIndex);
                }
                // The playback state is copied so the new instance reports the same play, pause or
                // stop state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public void onItemClick(int index) {
        // only respond to normal clicks on the list
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void onTrackInfoLoaded(final AudioItem info, final TrackInfo2 streamInfo) {
        // Cleared before the post so a new lookup can start even before the runnable runs; the
        // runnable does the UI work because the callback may arrive off the UI thread.
        infoLoader = null;
        trackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The result is compared by reference with TrackInfo2.empty(); a real result
                    // shows the song title below the station title after a blank line, plus online
                    // or offline status, listener counts and bitrate.
                    if (streamInfo != null && streamInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // set the fields in the track info dialog
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0?
                                (info.title + newline + newline + streamInfo.getSongTitle()) :
                                info.title);
                        String status = ((streamInfo.status != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        // no stream info: show item's basic fields instead
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are blanked and
                    // hidden in the info dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio266278.this.showDialog(2);
                    hasNewErrorHtml(info.uri);
                }
            });
    }

    /**
     * Hands the current playlist to the manager's static holder before starting the SAVE request,
     * so the manager finds the playlist already set when the request arrives.
     */
    private void savePlaylist() {
		// save playlist on background service
		Intent intent = new Intent("com.evretec.ringtones.Audio266278.PlaylistManager.action.SAVE",
				null, this, Audio266278_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
				"Audio266278_playlist.json");
        Audio266278_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void restoreListPosition() {
		// restore saved list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to the top row when no position was saved.
			int position = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

    private void saveListPosition() {
		// retrieve the topmost fully-visible item
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible the layout manager returns -1, which equals View.NO_ID,
			// so the top row is saved instead.
			if (firstPosition == View.NO_ID)
				firstPosition = 0;

			// save this info to the activity preferences
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstPosition);
					editor.commit();
				}
			}
		}
	}

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when no preferences object is available, because it
        // reads with OFF as default; only then do the playlist, the service and finally OFF serve
        // as fallbacks.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            // no setting found in shared preferences: get it from the playlist or service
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                                                             MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString(PREF_REPEAT,
                            Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                                                             MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString(PREF_SHUFFLE,
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same as the repeat mode: SEQUENTIAL is the default, and an unknown stored name makes
            // valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    private void setTrackTitle(String trackTitle) {
        // The text is kept in statusText for onSaveInstanceState; the view is looked up again when
        // needed because onStop and playTrack drop the reference.
        this.statusText = trackTitle;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    private void setCurrentTimeText(String timeText) {
        // Looked up lazily, since the time view may not have been found yet.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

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

	@Override
	public void onStart() {
        // Binds the soundboard service unless a binding exists or is under way, then registers the
        // three local receivers; each step is skipped if already done, so repeated starts add no
        // duplicates.
        super.onStart();

            // bind the audio service if it's not already bound
            if (!serviceBound && !serviceBinding) {
                serviceBinding = true;
                Intent service = new Intent("com.evretec.ringtones.soundboard.action.START",
                        null, this, SoundboardService.class);
                service.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            }
            // The player type is refreshed from the stored preferences on each start.
            playerType = PodcastPreferences.getPlayerType(this);

            // register audio service broadcast receiver if not already registered
            if (audioServiceReceiver == null) {
                IntentFilter localIntentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
                localIntentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
                localIntentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
                localIntentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
                localIntentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
                localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                // Relies on localBroadcastManager, which onCreate sets before the first onStart.
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null)
                    localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
            }

            // Register a broadcast receiver for ringtone set-service messages
            if (setRingtoneReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(LOCAL_BROADCAST_ACTION_SET_RINGTONE);
                intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null)
                    localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }

            // Register a broadcast receiver for playlist manager messages
            if (playlistManagerReceiver == null) {
                IntentFilter localPlaylistFilter = new IntentFilter("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localPlaylistFilter.addAction("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localPlaylistFilter.addAction("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localPlaylistFilter.addAction("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                localPlaylistFilter.addAction("com.evretec.ringtones.Audio266278.PlaylistManager.broadcast.ERROR");
                localPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null)
                    localBroadcastManager.registerReceiver(playlistManagerReceiver, localPlaylistFilter);
            }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if access is now granted, the stored request
        // continues to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Allowed to proceed with the pending ringtone request, if any
                if (pendingRingtoneType != -1 && pendingPosition != -1) {
                    requestStorageAndSet(pendingRingtoneType, pendingPosition);
                }
            } else {
                // WRITE_SETTINGS not allowed: clear parameters
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Build options and overflow menu */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item stays only when showShareAction is set; the refresh item stays only when
		// needRefreshAction is set.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Add a "Share" action to the Action Bar
        if (showShareAction) {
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

        if (needRefreshAction) {
            // A refresh requested before the menu existed starts its progress now that the item
            // can be found.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                    int itemPosition) {
        // Adds entries only for a valid row; each entry carries the row position as its item ID
        // and the action as its group ID, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem selectedItem = playlist.getItem(itemPosition);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, as reported by
            // hasPhoneService.
            if (showRingtoneMenu && hasPhoneService())
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title resource, also used as the toolbar title in onCreate.
        return getString(R.string.Audio266278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * The trackInfo fields hold the text shown by the info dialog; they are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog content survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, restored by a posted scrollTo when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending, so it is saved as
     * a parcelable and read back on recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;

    /**
     * Whether to let theme code set colors for customizable window items.
     *
     * @return true to let theme code override colors, false not to
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // false keeps theme code from overriding the window colours.
        return false;
    }

    /** Get array of parent class names */
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the PARENT_ARRAY_RESOURCE_ID array resource.
        String [] parentClassNames =
                getResources().getStringArray(
                        PARENT_ARRAY_RESOURCE_ID);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Return whether a parent of this activity can be reached */
    @Override
    protected boolean isParentReachable() {
        // Reachability is answered by the shared parent checker for the "material" category.
        return parentChecker.isReachable(this, PARENT_CATEGORY_CLASSES);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows its progress; without the item the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the menu isn't created yet: show it once it is
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared too, so a later menu creation does not restart progress
        // that has already ended.
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23 (M) on, write access to system settings must be granted by the user; older
        // versions grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }
    /**
     * Stores the pending request and explains why write-settings access is needed; a positive
     * answer opens the system screen for this package, and any other answer or cancelling clears
     * the pending values.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        // only the most recent request is kept
        this.pendingRingtoneType = ringtoneType;
        this.pendingPosition = position;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // go to app's settings to allow the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                // The answer returns through onActivityResult with
                                // REQUEST_CODE_WRITE_SETTINGS, which then resumes the stored
                                // request.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                // the pending request is continued in onActivityResult
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // canceled: clear parameters
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Receive the result of a permission request.
     *
     * @param requestCode request code identifying which request the result is for
     * @param permissions the requested permissions
     * @param grantResults whether each permission was granted
     *                     ({@code PackageManager.PERMISSION_GRANTED}) or denied
     *                     ({@code PackageManager.PERMISSION_DENIED})
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The sound is set only when the first result is PERMISSION_GRANTED; an empty result array
        // counts as denied. The position comes from pendingPosition, set before the request.
        switch (requestCode) {
            case RINGTONE_PERM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_SOUND_PERM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_SOUND_PERM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                // Other request codes go to the parent class, yet the pending values below are
                // still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, so a stale position can never be used by a later answer.
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /** Set the item as a phone ringtone, a notification sound, or an alarm sound
     * using the SetRingtoneService */
    private void setItemAsSound(int position, int ringtoneType) {
        // Check we've got external storage mounted before continuing
        if (isExternalStorageMounted()) {

            // The checks run in order: external storage mounted, a playlist present, a valid
            // index, not a live stream, and a phone for ringtones; each failure shows its own
            // toast.
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // a live stream can't be saved as a file
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this,
                                message,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // no phone on this device: a ringtone can't be used
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, its playlist folder and the
                            // RingtoneManager type; its outcome comes back as the broadcasts
                            // SetRingtoneReceiver is registered for.
                            Intent service = new Intent(this,
                                    SetRingtoneService.class);
                            service.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", trackItem);
                            service.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their names; any other value throws
        // IllegalArgumentException.
        int resourceId = R.string.notification_sound;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /** Return whether this device has a phone, and hence whether a ringtone can be used */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules a
        // ringtone out.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; storage mounted read-only is treated as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /** Handler for menu item taps (inflated from soundboard_list_options_menu) */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean consumed = false;

        switch (menuItem.getItemId()) {
            case R.id.share: {
                String trackText = "";
                // Share text comes first from the service's now-playing text, unless it is the
                // no_track placeholder, plus any remote address; then from the playlist's current
                // item; then from the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // include name of current track
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackName);
                    }
                    // include the address of a remote track
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackText = buildListeningText(currentItem);
                }
                if (trackText.length() == 0) {
                    String appTitle = ThemeHelper.getAppName(this, themeColor);
                    trackText = getString(R.string.listening_to, appTitle);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.refresh:
                // Save the list position, then expand the playlist again
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(service);
                }
                consumed = true;
                break;
            // Mode items act only when a playlist exists and set the mode without a toast;
            // otherwise they are not consumed and go to the parent class.
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }

        // Unconsumed items go to the parent class.
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
		// stop playback, unless the activity is only being rotated
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (initialRotation == currentRotation) {
                    Intent service = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
	                startService(service);
                }
            }
        }
		saveListPosition();

		// Cleared here so only a retain call made after this pause marks the coming onDestroy as a
		// recreation.
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called for configuration changes, so onDestroy then keeps playback running.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /** Set up the activity */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Set first because onStart registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266278_activity_title);

        // set up the list view
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

    	// restore settings
    	boolean wasShowingTrackInfo = false;
    	// Restores the dialog fields, the title, the refresh flags and the last failing stream
    	// URL; a saved pending item means a lookup was under way.
    	if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem savedInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (savedInfoItem != null) {
                trackInfoItem = savedInfoItem;
                wasShowingTrackInfo = true;

            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			String trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null)
				setTrackTitle(trackTitle);

	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

		// process any auto-play request passed to this class
		Intent intent = getIntent();
        boolean fromNotification = false;
		// Auto-play extras are read only on a fresh launch, so recreation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is made; its broadcast
        // will deliver the playlist. Expandability is computed here only on a fresh launch, since
        // recreation restores it.
        if (Audio266278_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266278_track_types, R.array.Audio266278_track_files);
            }

            if (Audio266278_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266278_track_types, R.array.Audio266278_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // reload the saved playlist if it's older than a day, unless track info is being shown
                long maxAge = (!showingTrackInfo && !wasShowingTrackInfo)? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            } else {
                // build the playlist from the track resources
                String filename = "Audio266278/playlist_78";
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = filename;
                playlistExpander = playlistExpander.addTracks(
                                this, R.array.Audio266278_track_files,
                                        R.array.Audio266278_track_titles,
                                        R.array.Audio266278_track_descriptions,
                                        R.array.Audio266278_track_types);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = this.getClass().getName();

                playlist = playlistExpander.build();
                refreshList();
            }

        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // remember the initial rotation of the display
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout when the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // stop playback unless the activity is only being recreated
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent service = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(service);
        }

        // A running info lookup is cancelled so its callback does not show dialogs for a destroyed
        // activity.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }

        trackInfoItem = null;
        audioService = null;

    	super.onDestroy();
    }

    /** Check the current repeat mode in the menu */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the current mode; any mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeOptions = menuItem.getSubMenu();
            if (repeatModeOptions != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedRepeatMode = repeatModeOptions.findItem(selectedId);
                if (selectedRepeatMode != null)
                    selectedRepeatMode.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // On return from stopped, an expandable playlist is refreshed from the manager's stored
        // status: EXPANDED expands again, SAVED reloads a saved file up to a day old, and any
        // other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266278_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
        super.onResume();
    }

    @Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// The pending item is saved only while a lookup is running, so onCreate can tell a lookup
		// was in progress.
		if (trackInfoItem != null)
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // value is stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View scrollViewGroup = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollViewGroup != null) {
                trackInfoScrollY = scrollViewGroup.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

    @Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio266278_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        // The cache sync task is cancelled so it cannot redraw the list after the screen is gone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbind from the audio service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
            serviceBinding = false;
		}
    	// Each receiver is unregistered and its field nulled, which lets onStart register it
    	// again.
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
        // The view references are dropped and looked up again when next used.
        titleView = null;
        seekBar = null;

        // Any refresh progress is stopped, since the menu may be rebuilt before the activity is
        // seen again.
        hideRefreshAction();
    }

    @Override
	protected void onToolbarSwatchReady(int swatch,
                                        int accent) {
        // -1 means no swatch colour, so the previous toolbar colour is kept.
        if (swatch != -1) {
            toolbarColor = swatch;
        }
	}

    /** Called when the activity is about to go into the background as the result of user choice. */
    @Override
    protected void onUserLeaveHint() {
        // stop playback unless the activity is only being recreated
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent service = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(service);
        }
    }

    @Override
    protected void setContentView() {
        // Inflates the audio_main layout, which contains the list and the ad layout that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    // Starts playing this activity's playlist from the given track.
    private void playTrack(int requestedIndex) {
        // The playlist's cursor moves first; the item is then looked up through the adapter, and
        // nothing plays without both an adapter item and a bound service.
        if (playlist != null)
            playlist.setCurrentIndex(requestedIndex);

        // Check for an item at the requested index
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            currentItem = (AudioItem)adapter.getItem(requestedIndex);
        if (currentItem != null && audioService != null) {
            // The service gets this playlist with auto-advance off, so it plays just the chosen
            // track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            Intent service = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            service.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", requestedIndex);
            startService(service);

            // Dropping the reference forces setTrackTitle to look the title view up again.
            titleView = null;
            // bind to the service if it's not bound yet
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }
}
