/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound playback service,
 * and lets the user set a track as ringtone, notification or alarm sound. The playlist comes from
 * one of two places. It is built straight from resource arrays, or it is loaded, expanded and
 * saved by a separate playlist manager service that reports back through local broadcasts handled
 * by PlaylistManagerReceiver. The playback service also reports state, position and errors through
 * local broadcasts. Those receivers are registered in onStart and removed in onStop, and the
 * service binding follows the same start/stop cycle. Setting a sound first checks the system
 * write-settings permission and then storage permission, and it remembers the chosen track in
 * pending fields across those round trips. Track details are fetched by background tasks and shown
 * in managed dialogs, and CacheSyncTask brings each item's cache state in line with local files
 * and the player.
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

import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and mode indicators, and as the
 * item-click and context-menu listener of the PlaylistAdapter built in refreshList.
 */
public class Audio266248 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of this screen, and used only by isParentReachable to decide
	 * whether the parent screen can be reached.
	 */
	private static ParentChecker sParentChecker = new ParentChecker(); 

	/**
	 * Ids for the managed dialogs: the progress dialog is shown while track details are fetched,
	 * and it is then removed and replaced by the track info dialog.
	 */
	private static final int ID_DIALOG_TRACK_INFO = 2;
	private static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids matched in onContextItemSelected; the item id of each context menu entry is the
	 * list position of the track it acts on.
	 */
	private static final int ID_CONTEXT_MENU_GROUP_VIEW_INFO = 6;
	private static final int ID_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int ID_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int ID_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int ID_CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int ID_CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int ID_CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int ID_CONTEXT_MENU_GROUP_STOP = 17;
	private static final int ID_CONTEXT_MENU_GROUP_DELETE_AUDIO_FILE = 18;
	private static final int ID_CONTEXT_MENU_GROUP_UNCACHE = 19;

	/**
	 * Codes 1 to 3 serve twice: as runtime permission request codes, and as the selector that
	 * saveWithPermission and onRequestPermissionsResult map to a RingtoneManager type. Code 50
	 * marks the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Sent as the player type extra and written to audioService.playerType each time this screen
	 * hands the service a playlist or starts playback.
	 */
	private static final int PLAYER_TYPE_SOUNDBOARD = 1;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	////////////////////////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the bound service is playing this screen's playlist,
			// so a player running another list does not move this screen's seek bar or rows.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

				// A state change only redraws the rows, so each row can reflect the service's
				// current play, pause or stop state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressSeekBar != null) {
					// The time label is looked up on first use and then kept, so a position
					// broadcast that arrives before the view is found still updates it later. The
					// same formatter is used by progressRunnable, so both paths show the same
					// text.
					int currentTime = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(currentTime);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(currentTime));
					}
				}
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				// The error text replaces the title line, and setStatusText also stores it so
				// onCreate can show it again after recreation.
				String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	}

	/**
	 * Handles replies from the playlist manager service. A load or expansion swaps the returned
	 * playlist in. A failed load starts an expansion from the resource arrays. An expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service
				// with the list being replaced. A service with no playlist counts as a match, so
				// the new list is handed over to it.
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The repeat and shuffle modes are captured before the swap, so the user's current
				// settings overwrite whatever modes the loaded list carried.
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loaded = Audio266248_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service's index and state are mapped onto the new list
					// first, then the rows are rebuilt (which may autoplay), and only then is the
					// list given back to the manager to be saved.
					loadPlaylistState(playlist);
					refreshList();
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
					}
				}
			} else if ("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist could be loaded, the playlist is rebuilt from the
				// resource arrays; the result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expanded = Audio266248_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadPlaylistState(playlist);
					refreshList();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
					}
				}
				// The spinner is stopped even when the manager returned no playlist, so a failed
				// expansion does not leave it running.
				stopRefreshAnimation();

			} else if ("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException when the status extra is not the
					// exact name of a PlaylistStatus constant.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}

		/**
		 * Moves the player's position onto dest and then makes dest the service's playlist. For
		 * example, if the service is on index 3 playing item X and X sits at index 5 in the
		 * reloaded list, the index check fails, indexOf finds X at 5, and dest's current index
		 * becomes 5.
		 */
		private void loadPlaylistState(Playlist dest) {
			if (audioService != null && dest != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null) {
					Playlist.prepare();

					// This compares against the activity's playlist field, not dest. When the
					// player's list matches that field, no index is remapped and only the playback
					// state is copied over.
					if (!playerPlaylist.matches((Object) playlist)) {
						if (!playerPlaylist.isSamePlaylist(dest)) {
							// A player busy with an unrelated playlist is left alone: this is the
							// one path that returns without giving dest to the service.
							return;
						}
						// The service's own index is kept only while dest holds the same item at
						// that index. Otherwise the item is searched for, first as an item and
						// then by its URI, and -1 means it was not found.
						int currentTrack = playerPlaylist.getCurrentIndex();
						if (currentTrack == -1 ||
								!AudioItem.areSame(dest.getItem(currentTrack), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentTrack = dest.indexOf(currentItem);
								if (currentTrack == -1) {
									currentTrack = dest.indexOfUri(currentItem.uri);
								}
							} else {
								currentTrack = -1;
							}
						}
						// An index that is -1 or out of range leaves dest's current index as it
						// was.
						if (dest.isValidIndex(currentTrack)) {
							dest.setCurrentIndex(currentTrack);
						}
					}

					dest.playbackState = audioService.getPlaybackState();
				}

				// Also reached when the service has no playlist at all, so dest simply becomes the
				// service's playlist.
				audioService.setPlaylist(dest);
				audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// NON-STATIC MEMBER VARIABLES
	////////////////////////////////////////////////////////////////////////////////////////////////

	int defaultColor = -1;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved across recreation and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private int lastX = -536870913;
	private int lastY = -536870913;
	/**
	 * True while the track info dialog is open. The OK button and cancel both clear it, and it is
	 * saved so that onCreate can decide how fresh a playlist to load.
	 */
	boolean showingTrackInfo;

	/**
	 * These flags gate both the context menu entries and their handling in onContextItemSelected;
	 * the ringtone entry also requires the device to have phone service.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = false;
	private boolean showShareAction = false;

	/**
	 * Blink phase for the time label, flipped on every run of refreshRunnable.
	 */
	private boolean titleVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the UI thread; task
	 * callbacks use it to show or remove dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate. onPause compares against it to tell a rotation from
	 * leaving the screen; -1 means it could not be read.
	 */
	private int lastRotation = -1;

	// Widgets
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The seek bar and title view are cleared in onStop and looked up again on demand.
	 */
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Set only when the refresh action is shown; startRefreshAnimation falls back to the
	 * progressWhenReady flag while it is null.
	 */
	private MenuItem refreshMenuItem;

	// Broadcast Receivers

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Sound Playback Service

	private AudioService audioService;
	/**
	 * serviceBindRequested blocks onStart from binding a second time while a connection is still
	 * pending. Both flags are cleared together when onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Reconciles the activity's playlist with the service's once the binding completes, then runs
	 * any autoplay that was waiting for the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The reference obtained from the binder may be null, so the code below checks
			// audioService before using it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// There are three cases. An empty service gets this screen's list without
				// starting. A service already on the same playlist is adopted, keeping its index
				// and state. A service on a different non-empty list is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
					audioService.setAutoStart(false);

				} else if (playlist.isSamePlaylist(servicePlaylist)) {

					// Use new playlist
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
					audioService.setAutoStart(false);

					// Refresh list
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack comes from the launching intent and takes priority over
				// autoPlayPending, which plays the first track. Both are cleared once used so a
				// later bind does not replay them.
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
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// Audio Cache Service

	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	private PlaylistLoader playlistLoader;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// selectFile is called before mergeAndDelete, so the per-screen cache file is handled
			// against the shared cache file that was just selected.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio266248_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loader is dropped with the cache connection, since it depends on that service.
			playlistLoader = null;
		}
	};

	// Cache Synchronization Task

	private CacheSyncTask cacheSyncTask;

	/**
	 * True when the track list comes from the playlist manager instead of being built in place; it
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set to play the first track once a playlist and a service are both ready; onCreate sets it
	 * to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy
	 * and onUserLeaveHint keep playback running across a configuration change.
	 */
	private boolean configChanging;
	private Playlist playlist;
	private int toolbarColor;
	private String statusText;
	/**
	 * Records that the refresh spinner should start as soon as the menu creates the refresh item.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the toolbar keeps the refresh action; it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Track index to play once the service and the playlist are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;

	// Track info dialog

	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written from a task callback and read on the UI thread; it is also saved across recreation.
	 */
	volatile String lastErrorHtml;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Permission Handling
	private int pendingRequestCode = -1;
	/**
	 * The ringtone request waiting on a permission screen or dialog; -1 in both means nothing is
	 * pending. pendingRingtoneType holds the list position of the chosen track.
	 */
	private int pendingRingtoneType = -1;


	////////////////////////////////////////////////////////////////////////////////////////////////
	// METHODS
	////////////////////////////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////////
	// LIFECYCLE METHODS   /////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view setup and playlist loading below depend on the toolbar and content view already
		// being set up by the superclass.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266248_activity_title);

		recyclerView = findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so adapter changes do not force the
		// RecyclerView to measure itself again.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the theme color as not yet read.
		if (defaultColor == -1) {
			defaultColor = ThemeHelper.getThemeColor(this);
		}

		boolean restoreState = (savedInstanceState != null);
		if (restoreState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// From here restoreState is true only when a track info fetch was in flight, which
			// together with showingTrackInfo makes the reload below pass an age limit of 0.
			restoreState = (gettingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The stored error or status text is put back into the title line.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startingIntent = getIntent();
		// Autoplay is read only on a fresh launch, so recreating the screen after rotation does
		// not start the track again.
		if (startingIntent != null && savedInstanceState == null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is sent; its result
		// arrives through the receiver registered in onStart.
		if (!Audio266248_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio266248_track_types,
					R.array.Audio266248_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Passes an age limit of 0 while track info was being shown or fetched, and one
				// day (86,400,000 ms) otherwise.
				loadPlaylist(showingTrackInfo || restoreState ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A playlist that is not expandable is built right here from the resource arrays,
				// with the user's stored modes, so no manager round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio266248/playlist_48";

				Playlist.PlaylistExpander filled = expander.addTracks(this,
						R.array.Audio266248_track_files,
						R.array.Audio266248_track_titles,
						R.array.Audio266248_track_descriptions,
						R.array.Audio266248_track_types);
				filled.source = Playlist.PlaylistSource.MANUAL;
				filled.shuffleMode = currentShuffleMode();
				filled.repeatMode = currentRepeatMode();
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Reached only on a fresh launch, since the saved state restored both flags
				// otherwise; a busy manager still has to show the refresh action.
				playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio266248_track_types, R.array.Audio266248_track_files);
			}
			if (Audio266248_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Kept for onPause, which stops playback only when the rotation is unchanged.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// With showShareAction set, the share item is pinned to the toolbar with an icon; without
		// it, the item is removed from the menu.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first, so that refreshList can bring the list back
				// to the same row after the expansion.
				saveScrollPosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The menu paths pass no message, so changing the mode here shows no toast, unlike the
			// indicator buttons.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				if (playlist != null) {
					ShuffleMode mode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				if (playlist != null) {
					ShuffleMode mode = ShuffleMode.SHUFFLE;
					setShuffleMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.share: {
				String mimeType = "text/plain";
				String message = "";

				// While the service is active, the message uses its now-playing text, skipping the
				// placeholder no-track string, and adds the URI for web links. Otherwise the
				// current list item is described. For example, title "Song" with a web-link URI
				// gives the listening_to text for "Song", a space, and then the URI.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = describeTrack(audioItem);
				}

				// With nothing to describe, the message falls back to the app name.
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							ThemeHelper.getAppName(this, defaultColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType(mimeType);
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the repeat submenu is checked to match the stored mode; OFF is the default when the
		// mode is anything other than ONE_TRACK or ALL_TRACKS.
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu submenu = repeatMode.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = currentRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}

				repeatMode = submenu.findItem(id);
				if (repeatMode != null) {
					repeatMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshed on each start, so a change made in preferences takes effect when the user
		// comes back.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !serviceBindRequested) {
			// BIND_AUTO_CREATE creates the service if needed; the result arrives in
			// playbackConnection.onServiceConnected.
			serviceBindRequested = true;
			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START",
					null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", PLAYER_TYPE_SOUNDBOARD);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register receivers
		if (audioServiceReceiver == null) {
			// Registered with LocalBroadcastManager, so only broadcasts sent within this app's
			// process arrive. The null check keeps each receiver to one registration per
			// start/stop cycle.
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
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266248.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case ID_DIALOG_TRACK_INFO: {
				final LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case ID_DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so its callback cannot later open the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case ID_DIALOG_TRACK_INFO: {
				// Each call fills the dialog from the trackInfo fields. The title falls back to a
				// placeholder string when it is empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					// The artist, album, year, stream statistics and description sections all
					// follow one rule: the heading, divider and text are visible only when the
					// string is non-empty, and otherwise all three are GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// text; scrolling before layout would have no content height to
								// move over.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case ID_DIALOG_GETTING_TRACK_INFO: {
				// The item set by the context menu picks the fetch: assets and remote files use
				// the TrackInfoCallback, while live streams use StreamInfoTask metadata.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					if (!item.type.isLiveStream()) { // non-shoutcast

						gettingTrackInfoItem = item; // for synchronization

						TrackInfoCallback callback = new TrackInfoCallback() {

							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
								gettingTrackInfoItem = null;
								trackInfoTask = null;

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

								showDialog(ID_DIALOG_TRACK_INFO);
							}
						};

						// Asset paths are prefixed with the playlist folder when it has one. For
						// example, folder "sounds" with uri "a.mp3" opens "sounds/a.mp3", while an
						// empty or null folder opens "a.mp3".
						if (item.isAsset()) { // asset
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							AssetFileDescriptor afd = null;
							try {
								String fileName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
								afd = getAssets().openFd(path);
								assetTask.execute(afd);
							} catch (IOException e) {
								// When the asset cannot be opened, the dialog is posted with only
								// the title and description. The break leaves the case without
								// starting any task.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
											gettingTrackInfoItem = null;
											trackInfoTask = null;

											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(ID_DIALOG_TRACK_INFO);
										}
									});
								}
								break;
							}
						} else {
							// Any other non-live item is fetched by URI in the background, and the
							// same callback fills in artist, album and year.
							RemoteInfoTask streamMetadataTask = new RemoteInfoTask(callback);
							trackInfoTask = streamMetadataTask;
							streamMetadataTask.execute(item.uri);
						}
					} else { // shoutcast (use HTML if available)

						StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
							@Override
							public void onMetadata(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int errorType) {
								// Only these two error codes record the returned HTML; other
								// errors leave lastErrorHtml unchanged.
								if (errorType == -3 || errorType == -1) {
									lastErrorHtml = html;
								}
							}
						};

						// When the URI is null or equals lastErrorHtml, the dialog opens at once
						// with empty metadata; otherwise a StreamInfoTask is started.
						if (!isNewErrorHtml(item.uri)) {
							showTrackInfo(item, TrackInfo2.empty());

						} else {
							gettingTrackInfoItem = item; // for synchronization

							StreamInfoTask infoTask = new StreamInfoTask(callback);
							trackInfoTask = infoTask;
							infoTask.execute(item.uri);
						}
					}
				} else {
					// With no item to fetch, the removal and toast are posted instead of done
					// during preparation of the very dialog being removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio266248.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. If access is now granted, the pending
		// request continues with the storage check; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					saveWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code picks the sound type and pendingRingtoneType supplies the track; a
		// denied or empty result does nothing.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode,permissions, grantResults);
				break;
			}
		}

		// Cleared for every request code, so a later grant cannot reuse a stale track.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called only when the activity is recreated for a configuration change; onDestroy reads
		// this flag to keep the service playing.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The in-flight item is saved so that onCreate can tell a fetch was pending and bring back
		// the dialog state after recreation.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog is open; otherwise the last stored
		// value is kept.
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onPause() {
		super.onPause();

		// While the display rotation still equals the one recorded in onCreate, pausing counts as
		// leaving the screen, so playback is stopped. After a rotation the new instance records
		// the new value, and the old one keeps playing.
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int newRotation = display.getRotation();
				if (lastRotation == newRotation) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		// configChanging is reset here, so only the onDestroy that directly follows a retain call
		// sees it as true.
		saveScrollPosition();

		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, an expanded list is expanded again and a saved one is reloaded
		// if it is under a day old.
		if (playlistIsExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio266248_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes of the list file do not overlap.
		if (playlistIsExpandable && !Audio266248_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both flags so that the next onStart binds again; receivers and cached
		// views are dropped next for the same reason.
		if (serviceBound) {
			unbindService(playbackConnection);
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

		titleView = null;
		progressSeekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() {
		// Playback is stopped when the activity is really finishing, but not while it is being
		// recreated for a configuration change.
		if (audioService != null && !configChanging) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}

		// A running fetch is cancelled so that its callback does not show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
		// When the user leaves through Home or a similar action, playback stops, with the same
		// configuration-change exception as onDestroy.
		if (audioService != null && !configChanging) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
	}



	///////////////////////////////////////////////////////////////////////////////
	// CLICK AND CONTEXT MENU HANDLING     /////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id picks the action and the item id is the track's list position; an item id
		// of -1 goes straight to the superclass.
		boolean refreshData = false;
		
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 are the sound-setting entries. When write-settings access is
				// missing, the user is sent to the system screen first and the request is resumed
				// in onActivityResult.
				case 1: {
					if (showRingtoneItem) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_SET_RINGTONE, itemId);

						} else {
							// Request permission to write system settings, then set the ringtone
							requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
						}
					}
					break;
				}
				case 2: {
					if (showNotificationItem) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_SET_NOTIFICATION, itemId);

						} else {
							// Request permission to write system settings, then set the notification sound
							requestWriteSettings(REQUEST_SET_NOTIFICATION, itemId);
						}
					}
					break;
				}
				case 3: {
					if (showAlarmItem) {
						if (canWriteSettings()) {
							saveWithPermission(REQUEST_SET_ALARM, itemId);

						} else {
							// Request permission to write system settings, then set the alarm sound
							requestWriteSettings(REQUEST_SET_ALARM, itemId);
						}
					}
					break;
				}
				case 4: {
					if (showShareItem) {
						Intent shareIntent = null;
						String mimeType = "text/plain";

						if (playlist != null) {
							// Builds a text share of the selected track; a missing playlist or
							// item shows an error toast instead.
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String message = describeTrack(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											ThemeHelper.getAppName(this, defaultColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType(mimeType);
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it the entry does nothing.
				case ID_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case ID_CONTEXT_MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Without a bound cache service, the download is sent to
							// AudioCacheService as a start intent, with autoplay off.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case ID_CONTEXT_MENU_GROUP_STREAM:
				case ID_CONTEXT_MENU_GROUP_PLAY: {
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case ID_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// The two PendingIntents get separate codes from RequestCodes, so the
							// load intent and the play intent stay distinct. The play intent
							// carries the track index, playlist id and manager prefix, so the
							// service can reload this playlist and play the track once the
							// download finishes.
							int id = RequestCodes.next();
							Playlist playlistCopy = playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
									this, AudioService.class);
							intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", PLAYER_TYPE_SOUNDBOARD);

							if (playlistCopy != null) {
								intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlistCopy.id);
							}
							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
									Audio266248_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.evretec.ringtones.extra.TITLE", title);
							}

							Intent loadIntent = Audio266248_PlaylistManager.newLoadIntent(this,
									"Audio266248_playlist.json");
							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							// Flags 0 means an existing PendingIntent with the same code and
							// intent is reused.
							PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent serviceIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case ID_CONTEXT_MENU_GROUP_PAUSE: {
					if (audioService != null) {
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing.
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {
							audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case ID_CONTEXT_MENU_GROUP_STOP: {
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {
							audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case ID_CONTEXT_MENU_GROUP_DELETE_AUDIO_FILE: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {
							audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
							audioService.setAutoStart(false);
							// Deleting the current track resets the service first and then records
							// a size of 0 for its URI. For any other track only the size is
							// cleared, and only when the cache service is bound.
							audioService.reset();
							refreshData = true;

							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(itemId), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
							refreshData = true;
						}
					}
					break;
				}
				case ID_CONTEXT_MENU_GROUP_UNCACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Without a bound cache service, the delete is sent to the service as
							// a start intent.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case ID_CONTEXT_MENU_GROUP_VIEW_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {

							gettingTrackInfoItem = audioItem; // for synchronization
							
							// The progress dialog's onPrepareDialog reads gettingTrackInfoItem and
							// starts the fetch.
							showDialog(ID_DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}

			// Rows are redrawn only after a delete, since only that case changes what a row shows
			// right away.
			if (refreshData) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			// Entries are added only for a valid position. The ringtone entry also needs phone
			// service, and each group id matches a case in onContextItemSelected.
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title); // Set the context menu title.
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (showRingtoneItem) {
					if (hasPhoneService()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (showNotificationItem) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmItem) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (showShareItem) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as the RecyclerView's no-position value, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int rid = view.getId();
			if (rid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_SOUNDBOARD;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					// Play starts at the playlist's current index, or at 0 when there is no
					// playlist.
					intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", PLAYER_TYPE_SOUNDBOARD);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (rid == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (rid == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (rid == R.id.prev) {
				// While the service plays this list it handles previous and next. Otherwise only
				// the local current index moves and the rows are redrawn, and nothing starts
				// playing.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);

				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (rid == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);

				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (rid == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, and the toast states the new mode.
				ShuffleMode shuffleMode = currentShuffleMode();
				String message;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					message = getString(R.string.audio_shuffle_is_on);
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					message = getString(R.string.audio_shuffle_is_off);
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				setShuffleMode(shuffleMode, message);
			} else if (rid == R.id.indicator_repeat) {
				RepeatMode repeatMode = currentRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
					case OFF: {
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, message);
						break;
					}
					case ONE_TRACK: {
						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, message);
						break;
					}
					case ALL_TRACKS: {
						String message = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, message);
						break;
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// VIEW ADVANCE TIMER HANDLING (TIME AND TRACK TITLE) /////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Moves the seek bar and time label to the service's position and reposts itself every
			// 1000 ms while playing, so the loop ends on its own once playback stops. A position
			// of -1 shows "0:00".
			if (audioService != null) {
				if (progressSeekBar != null) {
					int timeMillis = audioService.getCurrentPosition();
					if (timeMillis != -1) {
						progressSeekBar.setProgress(timeMillis);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(timeMillis));
						}
					} else {
						progressSeekBar.setProgress(timeMillis);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	

	/**
	 * Each run flips the time label between visible and invisible, which makes it blink.
	 */
	private BlinkTimer refreshRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Update display elements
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


	///////////////////////////////////////////////////////////////////////////////
	// TOOLBAR HANDLING      /////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		// -1 means no title color was found, and the previous toolbar color is kept.
		if (titleColor != -1) {
			toolbarColor = titleColor;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	///////////////////////////////////////////////////////////////////////////////
	// DELAYED AD LOADING      ///////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}


	///////////////////////////////////////////////////////////////////////////////
	// ACTIVITY OVERRIDES      ///////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isParentReachable() {
		// The check uses the shared static checker with the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266248_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen classes come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}




	///////////////////////////////////////////////////////////////////////////////
	// LIST POPULATION   /////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////


	private void loadPlaylist(long maxFileAgeMillis) {
		// The manager loads the stored list file only when it is younger than maxFileAgeMillis,
		// and it replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.evretec.ringtones.Audio266248.PlaylistManager.action.LOAD", null, this, Audio266248_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266248_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.evretec.ringtones.Audio266248.PlaylistManager.action.SAVE", null, this, Audio266248_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266248_playlist.json");
		// The manager's current playlist is set before the service starts, because the save
		// request carries only the file name.
		Audio266248_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Uses the application context and seeds the manager with an empty list carrying this
		// screen's name, modes and owner. The manager fills it from the resource arrays, saves it,
		// and replies with PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.evretec.ringtones.Audio266248.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266248_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio266248/playlist_48";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio266248_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266248_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266248_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266248_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266248_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266248_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}


	///////////////////////////////////////////////////////////////////////////////
	// SHARED PREFERENCES      ////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////


	private void restoreScrollPosition() {
		// Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored; -1 (no row fully visible) is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * The mode is pushed to the service, the playlist and preferences, so it survives both a new
	 * playlist and a restart. currentRepeatMode reads it back from preferences first.
	 */
	private void setRepeatMode(RepeatMode rm, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(rm);
		}

		if (playlist != null) {
			playlist.repeatMode = rm;
		}

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is reused, so rapid taps replace the text instead of queueing toasts.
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

	private void setShuffleMode(ShuffleMode sm, String message) {
		if (audioService != null) {
			audioService.setShuffleMode(sm);
		}

		if (playlist != null) {
			playlist.shuffleMode = sm;
		}

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("SHUFFLE_MODE", sm.name());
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

	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
			// constant name; a missing key gives OFF.
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(
					prefs.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}





	private void startRefreshAnimation() {
		// Before the menu exists, the request is stored in progressWhenReady and started by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void refreshList() {

		// The adapter is created on first use and fed the new playlist after that. The scroll
		// position is then restored, and any pending autoplay is tried.
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			int itemRsaId = R.layout.audio_list_row_audio266248;

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemRsaId));

		} else {
			PlaylistAdapter trackListAdapter = (PlaylistAdapter) adapter;
			if (trackListAdapter != null) {
				trackListAdapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist.
				// For example, a service paused on this same playlist is left paused, while
				// autoPlayTrack is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayPending) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns without touching autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	private RepeatMode currentRepeatMode() {
		// The stored mode wins. The playlist, the service and OFF are fallbacks used only when no
		// preferences object is returned.
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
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



	///////////////////////////////////////////////////////////////////////////////
	// GENERAL UTILITY METHODS    ///////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	private static boolean isExternalStorageMounted() {

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	private String describeTrack(AudioItem item) {
		// Joins the title with whichever of artist, album and year are non-empty. For example,
		// "Song" with artist "A" and year "2001" but no album gives "Song (A, 2001)". A title-less
		// item falls back to its URI, and the result is wrapped in the listening_to string.
		String title = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String itemTitle = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				title = itemTitle;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveAlbum) {
							title += album;
							if (haveYear) {
								title += ", " + year;
							}
						} else if (haveYear) {
							title += year;
						}
					}
					title += ")";
				}

				// For web links the URI is appended after a space, so shared text points at the
				// source.
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			}
		}

		title = getString(R.string.listening_to, title);
		return title;
	}

	private String ringtoneTypeName(int type) {
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	private boolean isPlaylistPlaying() {
		// True only when a service is bound and its playlist is the same as this screen's.
		return (audioService != null && playlist != null && 
				(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private boolean hasPhoneService() {
		boolean hasPhoneService = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having phone service; only PHONE_TYPE_NONE rules
		// it out.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhoneService = true;
		}
		return hasPhoneService;
	}

	/**
	 * Checks run in this order: mounted storage, a playlist, a valid index, not a live stream, and
	 * phone service for ringtones. Each failure shows a toast and returns; SetRingtoneService
	 * receives the item, folder and type only when all pass.
	 */
	private void setRingtone(int itemId, int mode) {

		// Bail if external storage is not mounted
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(mode));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist != null) {
			if (playlist.isValidIndex(itemId)) {
				item = playlist.getItem(itemId);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(mode));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// Bail if not a phone and setting a ringtone.
				if (!hasPhoneService() && mode == RingtoneManager.TYPE_RINGTONE) {
					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", mode);
				startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isNewErrorHtml(String html) {
		// True when the text is non-null and differs from the last recorded error HTML.
		return (html != null && !html.equals(lastErrorHtml));
	}

	/**
	 * Clears the pending fetch, then builds the info dialog on the handler. Full station
	 * statistics are shown only for a non-empty TrackInfo2. Otherwise only the station title is
	 * shown.
	 */
	private void showTrackInfo(final AudioItem item, TrackInfo2 info) {
		gettingTrackInfoItem = null;
		trackInfoTask = null;

		if (handler != null) {
			final TrackInfo2 inf = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(ID_DIALOG_GETTING_TRACK_INFO);

					// The comparison is by reference with the result of TrackInfo2.empty(). Any
					// other non-null info builds the song title line and a status, listeners,
					// peak, maximum and bitrate block.
					if (inf != null && inf != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");

						// Station and song title
						trackInfoTitle = item.title;
						if (inf.getSongTitle().length() > 0) {
							trackInfoTitle += newline + newline + inf.getSongTitle();
						}

						// Server status and listener statistics
						trackInfoShoutcast = getString(inf.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, inf.currentListeners, inf.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, inf.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, inf.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, inf.bitrate);

					} else {
						// Station name only
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(ID_DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	private void setStatusText(String text) {
		// Stored so onSaveInstanceState keeps it, and shown in the title view, which is looked up
		// again after onStop clears it.
		statusText = text;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void requestWriteSettings(final int requestCode, final int itemId) {
		// The pending request is stored before the dialog, so onActivityResult can resume it.
		// Declining or cancelling clears it.
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system write-settings page for this app's package; the
							// result returns under REQUEST_WRITE_SETTINGS.
							intent.setData(Uri.parse("package:com.evretec.ringtones"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case Dialog.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private void playTrack(int index) {
		// Sets the playlist's current index first, then takes the item from the adapter. Nothing
		// is sent unless both an item and a bound service exist.
		AudioItem selectedItem = null;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(index);
		}

		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
				startService(intent);

				titleView = null; // force refresh

				// When the service was not bound, the same play intent is used to bind, so the
				// screen gets status broadcasts and the connection callback.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Write-settings access exists as a runtime check only from API 23; earlier releases
		// report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void showPermissionDialog(String rationale,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing without a button goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void saveWithPermission(int requestCode, int itemId) {
		// Three paths. With storage permission already granted, setRingtone runs now and the
		// pending fields are cleared. When a rationale is due, a dialog asks first. Otherwise the
		// permission is requested at once, and the request code comes back to
		// onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemId;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio266248.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								}
								case Dialog.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}

		} else {
			switch (requestCode) {
				case REQUEST_SET_RINGTONE: {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_SET_NOTIFICATION: {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_SET_ALARM: {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private boolean localFileExists(String path) {
		// True only with a bound cache service, a non-empty path, and a file at the path the
		// service maps it to.
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getFilePath(path)).exists();
	}

	///////////////////////////////////////////////////////////////////////////////
	// CACHE SYNCHRONIZATION   /////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	// Brings the cache states of the playlist items in line with local files and playback
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Every read goes through this field, so it must point to the owning activity before
		 * execute is called.
		 */
		Audio266248 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			// Loops check isCancelled on every item, so cancelling in onStop ends the pass early.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used, so no row here
					// counts as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned item is unpinned when caching is off or its file is
								// gone. An unpinned DOWNLOADED item is pinned if its file exists
								// and reset to NONE if not.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.localFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.localFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on. A row
								// left PLAYING or STREAMING that is no longer current is set to
								// STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while it plays, and PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the pinning rules run, and the playing
					// states are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (cacheEnabled && activity.localFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.localFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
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
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Rows are redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
