/*
 * Shows a fixed soundboard playlist in a list, plays its tracks through a bound playback service,
 * and lets the user set a track as ringtone, notification or alarm sound. When the playlist is
 * expandable, onCreate asks the Audio266247_PlaylistManager service to load or expand it, and the
 * answer comes back as a local broadcast that PlaylistManagerReceiver turns into a new playlist
 * for the list and the service; otherwise the playlist is built from resource arrays on the spot.
 * Play, pause, stop and skip are sent as intents to the bound AudioService, and the service and
 * this activity share the Playlist object. Setting a sound goes through a chain: the
 * write-settings screen, then the storage permission, then SetRingtoneService, with
 * pendingRequestCode and pendingRingtoneType carrying the request across dialogs and callbacks.
 * Track-info dialogs are filled by async tasks, and dialog and refresh state is kept through
 * rotation in the saved bundle.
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
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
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
 * Receives list row clicks and context-menu creation from PlaylistAdapter and view clicks from the
 * playback buttons, so every user action on the list reaches this activity.
 */
public class Audio266247 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;
	
	/**
	 * Launch extra holding the index of a track to start once the service is bound; it is read
	 * only on a fresh launch, never after rotation.
	 */
	private static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate only when a saved
	 * bundle is present.
	 */
	private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVE_CURRENT_ITEM = "GettingTrackInfo";
	private static final String SAVE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String SAVE_NEED_REFRESH = "NeedRefreshAction";
	private static final String SAVE_PLAYLIST_CAN_EXPAND = "PlaylistIsExpandable";
	private static final String SAVE_STATUS_TEXT = "StatusText";
	
	/**
	 * Dialog ids for showDialog: DIALOG_GET_TRACK_INFO is a progress dialog shown while a task
	 * fetches metadata, and it is removed and replaced by DIALOG_TRACK_INFO when the data arrives.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	// Track to play automatically, taken from the launching intent
	private int autoPlayTrack = -1;
	
	// Bound services
	private AudioService audioService;
	/**
	 * Set when the cache service connection comes up; CacheSyncTask and the download, cancel and
	 * delete menu actions use it directly and fall back to intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * When true, the next service connection or refreshList starts track 0; each path that acts on
	 * it clears it so the first track is started at most once.
	 */
	private boolean refreshPending;
	
	/**
	 * Display rotation taken in onCreate; onPause compares it with the current rotation to tell a
	 * rotation from the user leaving.
	 */
	private int rotation = -1;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change so onDestroy and
	 * onUserLeaveHint keep playback running; onPause resets it.
	 */
	private boolean leavingActivity;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Menu item for progress icon
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu calls showRefresh again when it sees this set.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist can be
	 * expanded.
	 */
	private boolean needRefresh;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager rather than built directly.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True while the track-info dialog is meant to be visible; cleared by its OK button and by
	 * cancelling, and saved across rotation.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	
	/**
	 * Content view of the track-info dialog, filled in onPrepareDialog and read in
	 * onSaveInstanceState for its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's description, restored by a posted scrollTo once the dialog is
	 * laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// For retrieving track info metadata
	TrackInfoTask currentTask;
	/**
	 * Item whose info is being fetched; while non-null the progress dialog is pending, and it is
	 * saved as a parcelable so a rotated activity can keep the dialog until the new info arrives.
	 */
	AudioItem currentItem;
	/**
	 * Written from the stream task's error callback and read by isNewBadHtml; volatile so a write
	 * from the task's thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	
	// Our copy of the playlist. If the service isn't playing
	// any playlist, we can start one by starting the service
	// with this playlist.
	private Playlist playlist;
	
	/**
	 * Last text put in the title view, kept so setTitleText can restore it after rotation.
	 */
	private String statusText;
	
	/**
	 * One Toast reused for mode messages, so quick repeated taps replace the text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;
	
	private int saveFlagsA = -536870913;
	private int saveFlagsB = -536870913;
	
	// Whether the service is bound
	private boolean serviceBound = false;
	/**
	 * Marks a bind in flight so onStart does not bind a second time; onStop clears it together
	 * with serviceBound.
	 */
	private boolean serviceStarting = false;
	
	/**
	 * Flags deciding which entries onCreateItemContextMenu adds and whether the share item appears
	 * in the options menu; share is off in both places.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = false;
	private boolean showShareAction = false;
	
	private boolean titleVisible = false;
	// Toggles the visibility of the current time view
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current flag and then flips it, so the time label alternates
			// between visible and invisible; nothing happens until the label has been found.
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});
	
	/**
	 * pendingRequestCode holds the set type (1 ringtone, 2 notification, 3 alarm), which is also
	 * used as the permission request code, and pendingRingtoneType holds the playlist position;
	 * both are -1 when no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();
	private PlaylistLoader playlistLoader;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheBound;
	
	/**
	 * Theme colour from ThemeHelper.getThemeColor, computed once in onCreate while still -1 and
	 * passed to ThemeHelper.getAppName when share text is built.
	 */
	int defaultSound = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	// Task that syncs the cache states with the playlist
	private CacheSyncTask cacheSyncTask;

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position from the service, moves the seek bar and writes the formatted
			// time; a position of -1 shows "0:00" instead.
			if (audioService != null && seekBar != null) {
				int newPosition = audioService.getPosition();
				if (newPosition != -1) {
					seekBar.setProgress(newPosition);
					
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String timeString = TimeFormatter.format(newPosition);
						currentTimeView.setText(timeString);
					}
				} else {
					seekBar.setProgress(newPosition);
					
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// Reposts itself every 1000 ms only while the service is playing, so the loop ends
				// by itself when playback stops or pauses.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	// Connect interface to background service
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service in serviceRef; the cast assumes the
			// bound service hands back an AudioService.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			// If we have already loaded the playlist, hand it to the service
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				// An empty service, such as a freshly started one, takes this playlist outright; a
				// busy service keeps its own playlist unless isSame reports it is this one, in
				// which case this activity adopts the service's object so both see the same
				// current index.
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					// If the old playlist is empty, we can always take over
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					// Only take over a playlist that is the same one this
					// Activity was bound to.
					if (playlist.isSame(oldPlaylist)) {
						// Use the playlist from the service
						playlist = oldPlaylist;
						
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				// A launch track takes precedence over refreshPending; both are cleared so
				// refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					// Play the first track
					playTrack(0);
					refreshPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	// Connect interface to background service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The cache service becomes reachable for downloads, deletes and the cache sync.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			
			// Selects the shared cache data file first, then passes this activity's own cache file
			// name to mergeAndDelete.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio266247_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This class's setContentView() override supplies R.layout.audio_main, and the recycler
		// lookup below needs that layout in place once super.onCreate returns.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio266247_activity_title);
		
		recyclerView = findViewById(R.id.recycler);
		// Rows keep a fixed size, so adapter changes do not resize the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultSound == -1) {
			defaultSound = ThemeHelper.getThemeColor(this);
		}
		
		// Restore saved state after device rotation
		boolean showingRestoredInfo = false;
		// Restores the dialog, metadata and refresh-spinner state saved before a rotation; on a
		// fresh launch every field keeps its initial value.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD7_HTML);
			
			currentItem = savedInstanceState.getParcelable(SAVE_CURRENT_ITEM);
			if (currentItem != null) {
				// Keep the dialog until we get the new track info
				showingRestoredInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
			// Puts the previous title back right away, before the service reconnects.
			if (statusText != null) setTitleText(statusText);
			
			progressStarted = savedInstanceState.getBoolean(SAVE_START_PROGRESS);
			needRefresh = savedInstanceState.getBoolean(SAVE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_CAN_EXPAND);
		}
		
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotated activity does not replay the
		// launch track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Leave this false until we've either loaded or
		// downloaded the playlist.
		refreshPending = false;
		
		// A load already running in the manager, for example one started by the previous instance,
		// is not restarted; this branch only decides the refresh item and shows the spinner if an
		// expansion is in progress.
		if (Audio266247_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// Computed only on a fresh start; after rotation both flags come from the bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266247_track_types, R.array.Audio266247_track_files);
			}
			if (Audio266247_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266247_track_types, R.array.Audio266247_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Loads the saved JSON copy; the max age is 0 when a track-info dialog is shown or
				// being restored, and otherwise DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms.
				loadPlaylist(showingTrackInfo || showingRestoredInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio266247/playlist_47";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio266247_track_files,
						R.array.Audio266247_track_titles, R.array.Audio266247_track_descriptions,
						R.array.Audio266247_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				// Modes come from the shared preferences first, so the user's last choice survives
				// across launches.
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = currentRepeatMode();
				resourceExpander.className = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Stored for the rotation check in onPause.
		if (display != null) rotation = display.getRotation();
	}
	
	/**
	 * Builds the share text for an item, wrapped in the R.string.listening_to format. A null item
	 * yields the format with an empty subject.
	 */
	private String describeItem(AudioItem item) {
		String subject = "";
		if (item != null) {
			subject = item.title;
			if (subject != null && subject.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Add artist, album and year if available
				if (hasArtist || hasAlbum || hasYear) {
					subject = subject + " (";
					if (hasArtist) {
						subject = subject + artist;
						if (hasAlbum) {
							subject = subject + ", " + album;
						}
						if (hasYear) {
							subject = subject + ", " + year;
						}
					} else if (hasAlbum) {
						subject = subject + album;
						if (hasYear) {
							subject = subject + ", " + year;
						}						
					} else if (hasYear) {
						subject = subject + year;
					}
					subject = subject + ")";
				}
				// Append the link for web items
				if (item.isWebLink()) {
					if (subject.length() > 0) {
						subject = subject + " ";
					}
					String description = item.uri;
					subject = subject + description;
				}
			} else {
				subject = "";
				String playlistDescription = item.uri;
				if (playlistDescription != null && playlistDescription.length() > 0) {
					subject = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, subject);
	}
	
	/**
	 * Second step of the set-sound chain. setType 1, 2 or 3 selects ringtone, notification or
	 * alarm, and position is the playlist index. Both are stored first because the permission
	 * result only brings back the request code. When storage permission is missing, a rationale
	 * dialog or a direct request is made with setType as request code and the method returns with
	 * the fields still set; when granted, setRingtone runs at once and the fields are cleared.
	 */
	private void requestStoragePermission(int setType, int position) {
		pendingRequestCode = setType;
		pendingRingtoneType = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The stored pendingRequestCode equals setType here; it is read back
						// because the listener runs later, after the user answers.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio266247.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setType);
			}
			// Returns without clearing the pending fields; onRequestPermissionsResult reads and
			// clears them.
			return;
		} else {
			// Maps the set type to the RingtoneManager type; any other value sets nothing.
			switch (setType) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	private void loadPlaylist(long maxAge) {
		// Start the service to load the playlist
		Intent loadIntent = new Intent("com.evretec.ringtones.Audio266247.PlaylistManager.action.LOAD",
				null, this, Audio266247_PlaylistManager.class);
		// The manager answers by local broadcast: PLAYLIST_LOADED with the result in
		// getLoadedPlaylist, or PLAYLIST_NOT_LOADED, which makes the receiver expand from
		// resources.
		loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266247_playlist.json");
		loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	/**
	 * Fills the dialog fields from stream metadata. Called from the stream task callback, so the
	 * UI work is posted to the main-thread handler. currentTask and currentItem are cleared first
	 * so a rotation after this point does not restore a pending fetch.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		currentItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);
				String subtitle = "";
				// Compared by identity with the shared empty instance; in that case only the item
				// title is shown.
				if (info == null || info == TrackInfo2.empty()) {
					trackInfoTitle = item.title;
				} else {
					// Put current song title in the subtitle
					String sep = System.getProperty("line.separator");
					// Example: item title "Radio" and song "Tune" give "Radio", a blank line and
					// "Tune"; an empty song title leaves just "Radio".
					trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
					// Five lines: online or offline status, current and unique listeners, peak
					// listeners, maximum listeners and bitrate, separated by the platform line
					// separator.
					subtitle = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep 
						+ getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
						+ getString(R.string.metadata_max_listeners, info.maxListeners) + sep
						+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Stream statistics go into the stream section; artist, album and year are emptied
				// so onPrepareDialog hides those sections.
				trackInfoShoutcast = subtitle;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				
				isNewBadHtml(item.uri);
			}
		});
	}
	
	/**
	 * True when the uri differs from the value last stored in lastBadHtml; a null uri yields
	 * false, so nothing is fetched for it.
	 */
	private boolean isNewBadHtml(String html) {
		// Have we tried to retrieve this item before?
		return html != null ? !html.equals(lastBadHtml) : false;
	}
	
	/**
	 * Applies the mode to the bound service and to the local playlist, then saves it under
	 * REPEAT_MODE in the shared preferences file that currentRepeatMode reads; commit writes
	 * synchronously. Menu paths pass a null message to change the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// Use Toast to let the user know the mode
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
	 * Same pattern as setRepeatMode for the shuffle mode under SHUFFLE_MODE; the indicator button
	 * passes a message, the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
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
	 * One listener serves both buttons and tells them apart by the which argument; cancel gets its
	 * own listener so the pending request is also cleared on back or outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * First step of the set-sound chain when the app cannot write system settings: the user is
	 * sent to the write-settings screen for this package with request code 50, and
	 * onActivityResult continues with requestStoragePermission once access is granted.
	 */
	private void requestSettingsPermission(int ringtoneType, int position) {
		pendingRequestCode = ringtoneType;
		pendingRingtoneType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.evretec.ringtones"));
					// Request code 50 is the value onActivityResult checks for.
					startActivityForResult(settingsIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	
	/**
	 * Stores the text in statusText so it can be restored after rotation; the view is looked up
	 * lazily because playTrack and onStop drop the cached reference.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	// Whether the service is playing this activity's playlist
	private boolean isPlayingPlaylist() {
		// False when either the service or the local playlist is missing.
		return audioService != null && playlist != null ? playlist.isSame(audioService.getPlaylist()) : false;
	}
	
	/**
	 * Moves the local playlist to the position, then, if the adapter has an item there and the
	 * service is bound, hands the playlist to the service and sends its play action with
	 * TRACK_INDEX. The index moves even when nothing is played.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = null;
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			
			audioService.playerType = 1;
			
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropped so the next setTitleText looks the view up again.
			titleView = null;
			// Binds with the same play intent when no connection exists, so onServiceConnected can
			// still hand the playlist over.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Last step of the set-sound chain. Checks external storage, the playlist and the index,
	 * refuses live streams and, on devices without a phone radio, the ringtone type; then
	 * SetRingtoneService receives the item, the playlist folder and the type. Each refusal shows a
	 * toast naming the reason.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Don't try to set a live stream as the ringtone, etc.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio266247.this, SetRingtoneService.class);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					Audio266247 activity = Audio266247.this;
					activity.startService(intent);
				} else {
					Toast.makeText(Audio266247.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio266247.this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}
	
	private String ringtoneTypeName(int ringtoneType) {
		// Valid values for type are RingtoneManager.TYPE_RINGTONE,
		// RingtoneManager.TYPE_NOTIFICATION, and RingtoneManager.TYPE_ALARM.
		int stringId;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(stringId);
	}
	
	/**
	 * Lower-cases the activity type and appends "_event", giving "soundboard_event".
	 */
	private static String soundboardEvent() {
		String activityTitle = "Soundboard".toLowerCase();
		return activityTitle + "_event";
	}
	
	private void expandPlaylist() {
		// Start the service to expand the playlist from the resources
		Intent expandIntent = new Intent("com.evretec.ringtones.Audio266247.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio266247_PlaylistManager.class);

		// Builds a playlist header with name, source, modes and class name but no tracks, and
		// hands it to the manager through the static setLoadedPlaylist rather than as an intent
		// extra.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio266247/playlist_47";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.className = this.getClass().getName();
		
		Playlist input = expander.build();
		Audio266247_PlaylistManager.setLoadedPlaylist(input);
		
		// The resource ids tell the manager which arrays to add as tracks; SAVE_AFTER_EXPANDING
		// makes it store the result in the JSON file, and it answers with PLAYLIST_EXPANDED or an
		// ERROR broadcast.
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266247_track_files);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266247_track_titles);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266247_track_descriptions);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266247_track_types);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266247_playlist.json");
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);	
		startService(expandIntent);

		// The spinner stays until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or
		// ERROR_EXPANDING.
		showRefresh();
	}
	
	private void refreshList() {
		if (recyclerView == null) return;
		
		// The adapter is created once; later calls only swap its playlist so scroll state and
		// listeners stay in place.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266247));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scrolls back to the position saved by saveListIndex, 0 when none was saved.
		restoreListIndex();
		
		if (playlist != null && audioService != null) {
			// Starts the launch track only when the service is stopped, or paused on another
			// playlist, so playback already running is not interrupted; the launch track is
			// consumed either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				
				// Play the first track
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Neither a launch track nor a pending refresh, so there is nothing to clear.
				return;
			}
			refreshPending = false;
		}
	}
	
	/**
	 * Preferences come first; savedRepeatMode returns OFF when the key is absent, so the playlist,
	 * service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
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
	 * Same order as currentRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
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
	
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return null;
	}
	
	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			String shuffleModeName = settings.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return null;
	}
	
	private void restoreListIndex() {
		// Uses this activity's own preferences, separate from the shared mode preferences.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListIndex() {
		if (layoutManager != null) {
			// Stores the first fully visible row; NO_POSITION, as with an empty list, is stored as
			// 0. Called from onPause and before a refresh.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266247_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	private boolean canWriteSettings() {
		// From API 23 writing system settings needs user-granted access; older versions grant it
		// at install, so true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
		// many tablets, returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	// Whether a cached file with this name exists on storage
	private boolean cachedFileExists(String fileName) {
		// False when the cache service is not bound or the name is empty; otherwise the service
		// maps the name to a path and the file system is checked.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Hands the playlist to the service and plays its current index, or index 0 when
				// there is no playlist.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 1;
						
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
						startService(intent);
						
						soundboardEvent();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// When the service plays this playlist it moves the track itself; otherwise
					// only the local cursor moves and the list is redrawn, without starting
					// playback.
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					} else if (playlist != null){
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null){
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
					
				case R.id.indicator_shuffle: {
					// Toggles between SEQUENTIAL and SHUFFLE; any other mode goes back to
					// SEQUENTIAL.
					Playlist.ShuffleMode shuffleMode = currentShuffleMode();
					switch (shuffleMode) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;

					case SHUFFLE:
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
					}
					break;
				}
					
				case R.id.indicator_repeat: {
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a
					// toast.
					Playlist.RepeatMode repeatMode = currentRepeatMode();
					switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
					}
					break;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen: if access was granted and a request is pending,
		// the chain continues with the storage permission; otherwise the pending request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);
		
		soundboardEvent();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Encodes each action as the menu group (1 ringtone, 2 notification, 3 alarm, 4 share) and
		// the row position as the item id, which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is left out on devices without phone service, matching the
			// refusal in setRingtone.
			if (showRingtoneOption && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int actionId = item.getItemId();
		// An item id of -1 carries no position, so the superclass handles it.
		if (actionId == -1) {
			return super.onContextItemSelected(item);
		}
		int menuGroup = item.getGroupId();
		switch (menuGroup) {
		case 1:
			if (showRingtoneOption) {
				// If we can write settings, write the ringtone. If not,
				// schedule the write for after the user grants permission.
				if (canWriteSettings()) {
					requestStoragePermission(1, actionId);
				} else {
					requestSettingsPermission(1, actionId);
				}
			}
			break;
			
		case 2:
			if (showNotificationOption) {
				// If we can write settings, write the ringtone. If not,
				// schedule the write for after the user grants permission.
				if (canWriteSettings()) {
					requestStoragePermission(2, actionId);
				} else {
					requestSettingsPermission(2, actionId);
				}
			}
			break;
			
		case 3:
			if (showAlarmOption) {
				// If we can write settings, write the ringtone. If not,
				// schedule the write for after the user grants permission.
				if (canWriteSettings()) {
					requestStoragePermission(3, actionId);
				} else {
					requestSettingsPermission(3, actionId);
				}
			}
			break;
			
		case 4:
			if (showShareOption) {
				// Builds plain-text share content from the item, falling back to the app name when
				// the description is empty.
				String subject = "";
				
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(actionId);
					if (selectedItem != null) {
						subject = describeItem(selectedItem);
						if (subject.length() == 0) {
							subject = getString(R.string.listening_to, ThemeHelper.getAppName(this, defaultSound));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
					} else {
						intent = null;
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					intent = null;
				}
				
				if (intent != null) startActivity(intent);
			}
			break;
			
			case 11:	// Download from context menu
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(actionId);
					// Download-then-play: live streams and items that are not downloadable are
					// skipped.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate codes from RequestCodes.next keep this PendingIntent and the
						// load PendingIntent below apart from earlier ones with matching intents.
						int autoPlayRequestCode = RequestCodes.next();
						
						Playlist passPlaylist = playlist;
						String passTitle = audioItem.title;
						
						// The play intent is wrapped in a PendingIntent together with a
						// PendingIntent that reloads the playlist file, so the cache service can
						// start playback after the download even if this activity is gone.
						Intent passIntent  = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
						passIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", actionId);
						passIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
						
						if (passPlaylist != null) {
							passIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", passPlaylist.id);
						}
						passIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
								Audio266247_PlaylistManager.getActionPrefix());
						if (passTitle != null && !passTitle.isEmpty()) {
							passIntent.putExtra("com.evretec.ringtones.extra.TITLE", passTitle);
						}
						String playlistFilename = "Audio266247_playlist.json";
						Intent loadIntent = Audio266247_PlaylistManager.createLoadIntent(this, playlistFilename);
						PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						passIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", loadPending);
						
						PendingIntent autoPlayPending = PendingIntent.getService(this, autoPlayRequestCode, passIntent, 0);
						if (autoPlayPending != null) {
							// Start downloading the track and autoplay when
							// download is complete
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayPending);
							} else {
								Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoPlayPending);
								startService(downloadIntent);
							}
							
							soundboardEvent();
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
				// Plain download with AUTOPLAY false; the same stream and downloadable checks
				// apply.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(actionId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:	// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(actionId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;	
				
			case 14:
			case 15:
				// Both groups play the row at the given position.
				playTrack(actionId);
				soundboardEvent();
				getActivityTitleForAnalytics();
				break;
				
			case 16:	// Pause from context menu
				// Pause and stop act only when the row is the current track of the service's
				// playlist, so a menu on another row cannot pause unrelated playback.
				if (audioService != null
						&& playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
				
			case 17:	// Stop from context menu
				if (audioService != null
						&& playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId)) {
					// Stop the player
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
				
			case 18:
				// For the current track the player is reset as well; in both branches the cached
				// size becomes 0 and the list is redrawn when something changed.
				boolean refresh = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(actionId), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(actionId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:	// Delete
				// Removes the cached copy through the bound service or through a DELETE intent
				// when it is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(actionId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;	
				
			case 6:	// Track info
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(actionId);
					if (audioItem != null) {
						currentItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The Activity caches each dialog by id until removeDialog, while onPrepareDialog runs on
		// every showDialog; removing DIALOG_GET_TRACK_INFO after each fetch is what makes the next
		// request start a new task.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Back cancels the running task and clears the fetch state so a rotation does not
			// restore it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						currentItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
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
		// The share item is pinned to the toolbar with its icon when share is enabled, otherwise
		// removed.
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefresh();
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
		// Clean up extra objects
		if (audioService != null && !leavingActivity) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		
		// Cancel any running track info task
		if (currentTask != null) {
			// Cancels a pending metadata task so its callback does not fill dialogs on a destroyed
			// activity.
			currentTask.cancel(true);
			currentTask = null;
		}
		currentItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The current-track item only shows a toast here.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat and shuffle items count as handled only when a playlist exists; otherwise
				// the superclass sees them.
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.refresh:
				// Expand the playlist again
				saveListIndex();
				// The scroll position is saved before expansion so refreshList can return to it
				// once the new playlist arrives.
				expandPlaylist();
				soundboardEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				Intent intent;
				String subject = "";
				// Prefers the service's now-playing text unless it is the no-track placeholder,
				// appending the uri for web links; without a service track the local current item
				// is described, and an empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (subject.length() > 0) {
							subject = subject + " ";
						}
						String playlistDescription = audioItem.uri;
						subject = subject + playlistDescription;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = describeItem(playlist.getCurrentItem());
				} else {
					subject = "";
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, ThemeHelper.getAppName(this, defaultSound));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				handled = true;
				break;
			}
				
			case R.id.shuffle_mode_on:
				if (playlist != null) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				if (playlist != null) {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeAction = menu.findItem(R.id.repeat_mode);
        if (modeAction != null) {
        	SubMenu modeMenu = modeAction.getSubMenu();
        	if (modeMenu != null) {
        		// Checks the submenu entry matching the current repeat mode; OFF and unknown modes
        		// check repeat_mode_off.
        		Playlist.RepeatMode repeatMode = currentRepeatMode();
        		int resId = R.id.repeat_mode_off;
        		switch (repeatMode) {
        		case ALL_TRACKS:
        			resId = R.id.repeat_mode_all;
        			break;

        		case ONE_TRACK:
        			resId = R.id.repeat_mode_single;
        			break;

        		case OFF:
        		default:
        			break;
        		}
        		MenuItem currentAction = modeMenu.findItem(resId);
        		if (currentAction != null) {
					currentAction.setChecked(true);
        		}
        	}
        }
        return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null) {
			if (audioService.isPlaying()) {
				// Stop playback unless the screen has been rotated
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// Stops playback when the rotation is unchanged, meaning the user left the screen.
				// Example: onCreate saw ROTATION_0 and the device is now at ROTATION_90, so this
				// is a rotation and playback keeps going into the new instance.
				if (display != null) {
					int newRotation = display.getRotation();
					if (rotation == newRotation) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
			}
		}
		
		// Saves the list position so a later refreshList can scroll back to it.
		saveListIndex();
        leavingActivity = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section below, artist, album, year, stream and description, shows its heading,
			// divider and text only when its field is non-empty and hides all three with GONE
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the no-title string instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out; scrolling
							// earlier would have no content height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,  trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GET_TRACK_INFO:
			// Starts the fetch for currentItem; live streams use StreamInfoTask, asset files
			// AssetInfoTask and other items RemoteInfoTask, and each task is stored in currentTask
			// so cancel and onDestroy can stop it.
			if (currentItem != null) {
				final AudioItem item = currentItem;
				if (item.type.isLiveStream()) {
					// A stream whose uri matches lastBadHtml is not queried again; the dialog
					// opens straight away with only the item title.
					if (isNewBadHtml(item.uri)) {
						currentItem = item;
						StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
							@Override
							public void onMetadata(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String error, int state) {
								// Error states -3 and -1 store the error string in lastBadHtml;
								// other states leave it unchanged.
								if (state == -3 || state == -1) {
									lastBadHtml = error;
								}
							}
						};

						StreamInfoTask asyncTask = new StreamInfoTask(callback);
						currentTask = asyncTask;
						asyncTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					currentItem = item;
					TrackInfoCallback taskCompleted = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// Swaps the progress dialog for the info dialog; a null result leaves
							// artist, album and year empty so their sections are hidden.
							removeDialog(DIALOG_GET_TRACK_INFO);
							currentItem = null;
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
							currentTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask asyncTask = new AssetInfoTask(taskCompleted);
						currentTask = asyncTask;
						try {
							AssetFileDescriptor afd;
							AssetManager assetManager = getAssets();
							String audioPath = item.uri;
							// Asset paths are prefixed with the playlist folder when it is set;
							// example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
							String playlistDescription = playlist != null ? playlist.folder : null;
							if (playlistDescription != null && !"".equals(playlistDescription)) {
								audioPath = playlistDescription + "/" + audioPath;
							}
							afd = assetManager.openFd(audioPath);
							asyncTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							currentItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACK_INFO);
									currentItem = null;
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
							});
						}
					} else {
						RemoteInfoTask asyncTask = new RemoteInfoTask(taskCompleted);
						currentTask = asyncTask;
						asyncTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without an item the progress dialog is removed again from a posted runnable and
				// a toast reports the failure.
				if (handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
						Toast.makeText(Audio266247.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;

		default:
			// Nothing to initialize
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the set types passed to requestPermissions, and
		// pendingRingtoneType holds the row position; the sound is set only when the first result
		// is granted.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
			case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
			case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
			
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared whatever the outcome, so a later result cannot reuse a stale position.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the screen re-reads the manager's status: an EXPANDED playlist is expanded
		// again, a SAVED one is reloaded with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio266247_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();					
			} else if (status == PlaylistStatus.SAVED) {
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
	public Object onRetainCustomNonConfigurationInstance() {
		// The support library calls this only during a configuration change, before onDestroy, so
		// the flag tells onDestroy and onUserLeaveHint not to stop playback.
		leavingActivity = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        
        // Save any background tasks so reference is not lost
        if (currentItem != null) {
        	// A pending fetch item is saved so the new instance keeps the progress dialog until
        	// info arrives.
        	outState.putParcelable(SAVE_CURRENT_ITEM, currentItem);
        }
        outState.putString(SAVE_LAST_BAD7_HTML, lastBadHtml);
        
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		// Reads the live scroll offset of the open dialog so the restored dialog opens at
        		// the same place.
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        	}
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_START_PROGRESS, progressStarted);
        outState.putBoolean(SAVE_NEED_REFRESH, needRefresh);
        outState.putBoolean(SAVE_PLAYLIST_CAN_EXPAND, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Refreshes the player type preference on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds the playback connection once; the serviceStarting flag stops a second bind while
		// the first is still connecting.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered once per start and unregistered in onStop; the
		// null checks stop double registration.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.ERROR");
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
		// Saves an expandable playlist so its current state is in the JSON file for the next load,
		// unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio266247_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		// Cancelling lets the sync loop stop at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds so the service is no longer held by this activity; both flags reset so the next
		// onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped and looked up again after the next start.
		titleView = null;
		seekBar = null;
		
		// Collapses any spinner; it is shown again only when a new load or expansion is started.
		hideRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatchType) {
		// A colour of -1 keeps the previous toolbar colour.
		if (color != -1) {
			toolbarColor = color;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Stop playback when the user leaves, except across configuration changes
		if (audioService != null) {
			// Stops playback when the user leaves the app, for example with Home, but not during a
			// configuration change.
			if (!leavingActivity) {
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
	}
	
	private void showRefresh() {
		// Show progress icon if available
		boolean startProgress = false;
		// Expands the refresh item's action view as a spinner when the menu exists; otherwise
		// progressStarted asks onCreateOptionsMenu to show it later.
		if (refreshMenuItem != null) {
			startProgress = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgress = true;
		}
		progressStarted = startProgress;
	}
	
	private void hideRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears the replay flag so a recreated menu does not show the spinner again.
		progressStarted = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.evretec.ringtones.Audio266247.PlaylistManager.action.SAVE",
				null, Audio266247.this, Audio266247_PlaylistManager.class);
		// The playlist travels through the static setLoadedPlaylist, and only the file name goes
		// in the intent.
		saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266247_playlist.json");
		Audio266247_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	// Hands a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service plays something other than the activity's current playlist, it
				// is updated only if isSame matches it to the new one; otherwise the method
				// returns and the service keeps its playlist.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// Keeps the service's index when the new playlist has the same item there;
					// otherwise looks up the playing item by object and then by uri. Example: the
					// service is at index 3 playing "b.mp3" and the new playlist holds it at 5, so
					// index 5 is used.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state so the new playlist reflects what the service is
				// doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	
	/**
	 * Handles the manager's replies: a loaded or expanded playlist replaces the activity's one and
	 * is synced to the service, a missing saved copy triggers expansion, and an expansion error
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the one being replaced.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| (audioService.getPlaylist().isSame(playlist)));
				
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist oldPlaylist = Audio266247_PlaylistManager.getLoadedPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					
					// Keep setting from shared prefs
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					syncServicePlaylist(playlist);
					
					refreshList();
					
					// Save playlist for next time
					savePlaylist();
				
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy was usable, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| (audioService.getPlaylist().isSame(playlist)));			
				
				// Take over playlist if saved playlist is same as current
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist oldPlaylist = Audio266247_PlaylistManager.getLoadedPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Unlike the load branch no save is started, since the expansion request asked
					// the manager to save.
					syncServicePlaylist(playlist);
					
					refreshList();
					
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefresh();
			} else if ("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.evretec.ringtones.Audio266247.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException if the status name is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status) {
					case ERROR_EXPANDING:
						hideRefresh();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Updates the list, seek bar and title from the playback service's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Ignore all broadcasts if we are playing some other playlist
			if (!isPlayingPlaylist()) {
				// Events from the service about another playlist would update the wrong rows, so
				// they are dropped.
				return;
			}
			
			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				
				// Update icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Redraws all rows so each one's play or pause icon matches the new state.
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					
					// Example: a position of 65000 moves the bar and shows whatever
					// TimeFormatter.format makes of 65000.
					seekBar.setProgress(position);
					
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String timeString = TimeFormatter.format(position);
						currentTimeView.setText(timeString);
					}
				}
				
			} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (message != null) {
					// The error text replaces the title and is saved with it across rotation.
					setTitleText(message);
				}
			}
		}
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist, then redraws
	 * the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio266247 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// active track; active is only ever read together with samePlaylist.
					AudioItem activeTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();
					// Checks isCancelled on each item so a cancel from onStop ends the loop early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUrl = item.uri;
							boolean active = item.matches(activeTrack);
							
							if (activity.audioCacheService.hasItem(fromUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
								// Update whether it is cached
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										// File missing or caching disabled
										activity.audioCacheService.setItemPinned(fromUrl, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(fromUrl, true);
									} else {
										// File missing or caching disabled
										activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Try to download any queued items
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// If an item is playing or streaming in the cache service
									// but not the audio service, set the status to STOPPED
									if (!samePlaylist || !active) {
										activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// Check active item
							if (samePlaylist && active) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fromUrl,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fromUrl,
												CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUrl,
											CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// If AudioService isn't active, can update cached status
					// but not playback status
					int playlistSize = activity.playlist.size();
					// Without a playback service only the pinned and downloaded flags can be
					// checked, not playback states.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUrl = item.uri;

							if (activity.audioCacheService.hasItem(fromUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
								// Update whether it is cached
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										// File missing or caching disabled
										activity.audioCacheService.setItemPinned(fromUrl, false);
										modified = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
											activity.audioCacheService.setItemPinned(fromUrl, true);
										} else {
											// File missing or caching disabled
											activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			// Reports whether any record changed so onPostExecute can skip a needless redraw.
			return modified;
		}

		@Override
		protected void onCancelled() {
			
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// Redraws on the main thread only when the task was not cancelled and something
			// changed.
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
