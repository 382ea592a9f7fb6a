/*
 * Runs a playlist screen: tracks from resource arrays are listed in a RecyclerView, and playback
 * is driven by sending intents to a bound audio service. A playlist that does not need expanding
 * is built at once in onCreate. An expandable one is loaded or expanded by a separate playlist
 * manager service, whose results arrive as local broadcasts at PlaylistManagerReceiver and are
 * passed on to the adapter and the service. onStart binds the player service and registers three
 * receivers, and onStop undoes all of this and saves the playlist. Row context menus set a track
 * as ringtone, notification or alarm sound through a chain of permission steps whose target is
 * kept in pendingRequestCode and pendingItemIndex. Track info dialogs keep their data in fields
 * that are saved and restored across recreation.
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

public class Audio266252 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Holds the last text passed to setTrackTitle. It is saved as "StatusText" and shown again in
	 * onCreate, so a playback error message survives recreation.
	 */
	private String statusText;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. Almost every playback path
	 * checks it for null first and does nothing while the service is not connected.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. While it is null, the download and delete menu actions send
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Each of the three receivers is created and registered in onStart and unregistered and nulled
	 * in onStop. The null check in onStart keeps a second onStart from registering it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Cancelled and dropped in onStop so that no background sync outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads the
	 * scroll offset from it while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the contents of the track info dialog. They are filled by the fetch
	 * callbacks and by showTrackInfoDialog, read by onPrepareDialog, and saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null only between choosing the track info menu
	 * entry and the end of the fetch, and it is saved as "GettingTrackInfo" so a recreated
	 * activity restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch task in progress, if any. It is cancelled by the progress dialog's cancel listener and
	 * in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written from the StreamInfoTask error callback and compared by isNewErrorHtml. The volatile
	 * modifier makes a write from another thread visible to the reads here.
	 */
	volatile String lastErrorMessage;

	/**
	 * True when the track arrays need the playlist manager service. It decides whether onRestart
	 * reloads and whether onStop saves, and it is saved as "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the service and the playlist are ready. onCreate sets it
	 * false, and playerConnection or refreshAdapter clears it after use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause. onDestroy reads it
	 * to tell a configuration change, where playback keeps going, from a real exit, where playback
	 * is stopped.
	 */
	private boolean retainingConfig;

	// RecyclerView state
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item that shows refresh progress as an expandable action view. It exists only when
	 * onCreateOptionsMenu kept the refresh entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh should show progress but refreshItem does not exist yet.
	 * onCreateOptionsMenu then expands the item once the menu is built.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry. It is true for expandable
	 * playlists.
	 */
	private boolean needRefresh;


	/**
	 * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and it
	 * is saved so the dialog is rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * A value of -1 means the theme color has not been resolved yet, so onCreate looks it up once.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * -1 means no ringtone request is pending. The values carry the request code and track index
	 * across the permission dialogs, the system permission prompt and the write-settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use and reused, so a new repeat or shuffle message replaces the previous
	 * toast instead of stacking behind it.
	 */
	private Toast toast = null;

	private int lastTrackIndex = -536870913;
	private int lastPlaybackIndex = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested blocks a second
	 * bindService call while the first is still pending. onStop resets both so the next onStart
	 * binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Context menu group ids. Each entry's group id names the action and its item id holds the
	 * track index, so onContextItemSelected can switch on the group and use the item id as the
	 * index.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_CACHED = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_NOTIFICATION_PLAYER = 15;
	private static final int MENU_GROUP_PLAY_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SKIP_BACK = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These flags decide which context menu entries and share actions are offered. The menu code
	 * checks them, and so does onContextItemSelected before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean shareActionEnabled = false;

	/**
	 * Toggled on each blinker tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean titleVisible = false;
	/**
	 * Created on the thread that builds the activity. Fetch callbacks post their dialog work
	 * through it so that work runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
	 * a rotation from a real pause.
	 */
	private int initialRotation = -1;

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
	 * playerConnection or refreshAdapter, whichever has both service and playlist first.
	 */
	int autoPlayTrack = INVALID_START_TRACK;

	/**
	 * Each tick flips the current time view: it is shown when titleVisible was true and hidden
	 * otherwise. The flag then inverts, so the time blinks on alternate ticks.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	// updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position. The bar is still
					// set to that value, and the label falls back to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Re-posts itself one second later only while playing, so the loop stops by
					// itself when playback stops or pauses.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio266252.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, because onStart registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266252_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ThemeHelper.getThemeColor(this);
		}
		boolean showTrackInfoDialogAndStart = false;

		// On recreation, restores the dialog and refresh state. Note which flags force the
		// playlist load below to use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A track info dialog that was showing, or a fetch that was pending, both count as a
			// dialog to restore.
			showTrackInfoDialogAndStart = showingTrackInfo;
			// Restores the error string under its existing key "LastBad7Html". isNewErrorHtml
			// compares stream URIs against it.
			lastErrorMessage = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfoDialogAndStart = true;
			}

			// the track info dialog gets dismissed when the orientation changes
			// so we have to save the data used to create it and re-created it
			// when the activity restarts
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(START_TRACK_EXTRA, INVALID_START_TRACK);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// Starts a load only when the manager service is not already loading or expanding.
		// Otherwise a load still running from before recreation will deliver its playlist through
		// PlaylistManagerReceiver.
		if (!Audio266252_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266252_track_types, R.array.Audio266252_track_files);

			if (playlistExpandable) {
				// load the playlist, refreshing it if it is older than 24 hours
				needRefresh = true;
				// The maximum age is 0 when a dialog is being restored and 86,400,000 ms (24 × 60
				// × 60 × 1000) otherwise. It is passed to the manager as MAX_AGE_MILLISECS.
				startPlaylistLoad(((showingTrackInfo) || (showTrackInfoDialogAndStart)) ? 0 : 24L * 60L * 60L * 1000L);
			} else {
				// A playlist that needs no expanding is built synchronously from the four track
				// resource arrays. It takes the stored shuffle and repeat modes and is shown at
				// once, with no manager service involved.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = PLAYLIST_NAME;
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio266252_track_files, R.array.Audio266252_track_titles, R.array.Audio266252_track_descriptions, R.array.Audio266252_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();

				this.playlist = trackBuilder.build();
				refreshAdapter();

			}
		} else {
			// On recreation the saved bundle already restored playlistExpandable and needRefresh.
			// They are recomputed only on a fresh start that finds the manager already busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266252_track_types, R.array.Audio266252_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion still running from before is shown as an active refresh. If the menu is
			// not built yet, showRefreshAction records that for onCreateOptionsMenu.
			if (Audio266252_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		{
			// Records the starting rotation for the comparison in onPause.
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				initialRotation = display.getRotation();
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the soundboard service once per start. The connection callback then fills
		// audioService and reconciles playlists.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			bindIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register to receive state changes
		if (audioServiceReceiver == null) {
			// The service broadcasts state, now-playing text, position, track and error changes.
			// AudioServiceReceiver acts on them only while the service holds this playlist.
			IntentFilter statusIntentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		// register to receive ringtone set request messages
		if (setRingtoneReceiver == null) {
			// Results from SetRingtoneService, which setAsRingtone starts.
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// register to receive playlist load/expansion messages
		if (playlistManagerReceiver == null) {
			// The playlist manager reports load, save, expand and error results under action names
			// that include this activity's name.
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		if ((audioService != null) && (audioService.isPlaying())) {

			// if the orientation changes, the activity will be destroyed and
			// onPause and onResume will be called, but the service will still
			// be available

			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				int currentRotation = display.getRotation();
				boolean sameRotation = initialRotation == currentRotation;

				if (sameRotation) {
					// if the orientation is the same as when onCreate was
					// called, assume that the system has decided to pause the
					// activity and that we should stop the audio service as
					// normal
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			}
		}

		// The first fully visible row is stored on every pause. refreshAdapter reads it back
		// through restoreScrollPosition.
		saveScrollPosition();
		// Reset here because onRetainCustomNonConfigurationInstance, which sets it, runs later
		// during a configuration change, after onPause.
		retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saving the pending item lets the restored progress dialog's onPrepareDialog restart the
		// fetch after recreation.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorMessage);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is up. Otherwise the previously stored
		// trackInfoScrollY is kept and not written.
		if ((showingTrackInfo) && (trackInfoView != null)) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so onDestroy does not stop playback.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded. After an expansion the playlist is expanded
		// again, and after a save it is reloaded with a 24-hour maximum age. Other manager states
		// leave the playlist as it is.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus current = Audio266252_PlaylistManager.getStatus(this);
			if (current == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (current == PlaylistStatus.SAVED) {
				// reload, refreshing the playlist if it is older than 24 hours
				startPlaylistLoad(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so a save is not started over work
		// already in progress.
		if (playlistExpandable) {
			if (!Audio266252_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}


		// Unbinds only after a completed connection and clears both flags so onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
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

		// titleView is looked up again by setTrackTitle on next use.
		titleView = null;
		seekBar = null;


		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Stops playback when the activity really ends. During a configuration change
		// retainingConfig is true and the service keeps playing.
		if ((audioService != null) && (!retainingConfig) && (audioService.isPlaying())) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		// Cancels any running info fetch so its callback does not try to show dialogs on a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int newColor, int swatch) {
		// -1 means no color was found, and then the previous toolbarColor is kept.
		if (newColor != -1) {
			toolbarColor = newColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves, for example with the home button. Playback is stopped
		// unless a configuration change is being retained.
		if ((audioService != null) && (!retainingConfig) && (audioService.isPlaying())) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private static String getEventName() {
		// Builds "soundboard_event" from the prefix and suffix constants.
		return EVENT_PREFIX.toLowerCase() + EVENT_SUFFIX;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266252_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	// start loading playlist from local storage and expanding remote tracks as needed
	private void startPlaylistLoad(long refreshAfterMillis) {
		// The manager service receives the load action together with the JSON file name and the
		// maximum age passed in.
		Intent playlistManagerLoadIntent = new Intent("com.evretec.ringtones.Audio266252.PlaylistManager.action.LOAD", null, this, Audio266252_PlaylistManager.class);
		playlistManagerLoadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266252_playlist.json");
		playlistManagerLoadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAfterMillis);
		startService(playlistManagerLoadIntent);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object, which is read directly here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Reconciles the activity's playlist with the service's. An empty service gets the
			// activity's playlist. A matching service playlist replaces the activity's, so the
			// list shows the service's current track and state. A different playlist is left
			// alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean updateAdapter = false;

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// the service's playlist is null or empty, so initialize it from the activity
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

				} else if (playlist.matches(servicePlaylist)) {
					// the service's playlist is the same, so switch to the updated version
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					updateAdapter = true;
				}

				// The adapter is pointed at the service's playlist object, so the rows show the
				// index and state that the service changes.
				if (updateAdapter) {
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit launch track takes precedence over pendingAutoPlay. Both are cleared
				// so they fire only once. This still runs when the service held a different
				// playlist, and playTrack then hands this playlist over.
				if (autoPlayTrack >= 0) {
					// play the track requested by the launching intent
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

	/**
	 * On connect, the cache service is told to use "audio_cache.dat", and then the per-activity
	 * cache file is merged into it and deleted. The merge needs the selected file to be set first.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266252_cache.dat");

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops any pending loader along with the lost connection.
			pendingLoader = null;
		}
	};

	/**
	 * Builds share text from the item. For example, title "Chime", no album, artist "Band" and
	 * year "1999" give "Chime (Band, 1999)", and a web link appends " " plus its URI. An item
	 * without a title falls back to its URI alone. The result is always wrapped in the
	 * listening_to format string.
	 */
	private String describeItem(AudioItem sourceItem) {
		String describedItem = "";

		if ((sourceItem != null) && (sourceItem.title != null) && (sourceItem.title.length() > 0)) {
			describedItem = sourceItem.title;

			String sourceAlbum = sourceItem.album;
			String sourceArtist = sourceItem.artist;
			String sourceYear = sourceItem.year;
			boolean hasAlbum = (sourceAlbum != null) && (sourceAlbum.length() > 0);
			boolean hasArtist = (sourceArtist != null) && (sourceArtist.length() > 0);
			boolean hasYear = (sourceYear != null) && (sourceYear.length() > 0);

			if ((hasAlbum) || (hasArtist) || (hasYear)) {
				describedItem += " (";

				if (hasAlbum) {
					describedItem += sourceAlbum;
					if (hasArtist) {
						describedItem += ", " + sourceArtist;
					}
					if (hasYear) {
						describedItem += ", " + sourceYear;
					}
				} else if (hasArtist) {
					describedItem += sourceArtist;
					if (hasYear) {
						describedItem += ", " + sourceYear;
					}
				} else if (hasYear) {
					describedItem += sourceYear;
				}
				describedItem += ")";
			}

			// Only web-link items get their URI appended after the title and details.
			if (sourceItem.isWebLink()) {
				// internet URL
				if (describedItem.length() > 0) {
					describedItem += " ";
				}
				describedItem += sourceItem.uri;
			}
		} else if ((sourceItem != null) && (sourceItem.uri != null) && (sourceItem.uri.length() > 0)) {
			// Internet URL
			describedItem = sourceItem.uri;
		}

		return getString(R.string.listening_to, describedItem);
	}

	/**
	 * Request codes 1, 2 and 3 choose the ringtone, notification or alarm type. They travel
	 * through both permission paths and come back in onRequestPermissionsResult and
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_2 = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_3 = 3;

	/**
	 * Records the target first, because the permission result comes back asynchronously with only
	 * the request code. If storage permission is already granted, it sets the sound at once and
	 * clears the pending fields. Otherwise it asks, either through an explanation dialog or
	 * directly, and onRequestPermissionsResult finishes the job.
	 */
	private void requestPermissionThenSet(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					// The same listener serves both buttons. Only the positive button goes on to
					// the system prompt, and any other button drops the pending request.
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the pendingRequestCode field, which holds the same value
								// stored at the top of this method.
								ActivityCompat.requestPermissions(Audio266252.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				// Dismissing the dialog with back or an outside touch also drops the pending
				// request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, buttonListener, cancelListener);

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {

			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The item index comes from pendingItemIndex, because the result carries only the request
	 * code. The pending fields are cleared at the end in every case, including codes passed on to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {

			case REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE_2: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE_3: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Shows a two-button dialog in which the same listener handles OK and Cancel by button id. The
	 * separate cancel listener covers dismissal without a button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Returns false for null. Otherwise it returns true when the value differs from
	 * lastErrorMessage. For example, a stream URI equal to the stored error string returns false,
	 * and the info fetch for it is skipped.
	 */
	private boolean isNewErrorHtml(String html) {
		boolean isNew = false;
		if (html != null) {
			isNew = !html.equals(lastErrorMessage);
		}
		return isNew;
	}

	/**
	 * True only with a connected cache service and a non-empty file name whose path, as resolved
	 * by the service, exists on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Clears the pending fields at once, then posts the dialog switch to the handler's thread: the
	 * progress dialog is removed, the info fields are filled, the scroll is reset and the track
	 * info dialog is shown.
	 */
	private void showTrackInfoDialogAndStart(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					showTrackInfoDialog(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the trackInfo fields without showing anything, and the caller shows the dialog.
	 * Artist, album and year are always empty on this path. For example, item title "Radio" and
	 * song title "Song" give "Radio", two line separators, then "Song".
	 */
	private void showTrackInfoDialog(AudioItem item, TrackInfo2 info) {
		String title = "";
		String artist = "";
		String album = "";
		String date = "";
		String shoutcast = "";
		// Compared by reference with TrackInfo2.empty(), so only real metadata produces the song
		// title and the stream status lines.
		if ((info != null) && (info != TrackInfo2.empty())) {
			String newline = System.getProperty("line.separator");

			title = item.title;
			if (info.getSongTitle().length() > 0) {
				title += newline;
				title += newline;
				title += info.getSongTitle();
			}

			// A nonzero status counts as online. The remaining lines are the listener counts
			// and bitrate, one per line.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			// Listener, peak, max and bitrate lines are joined with the platform line separator
			// into one block for the shoutcast section.
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);


		} else {
			title = item.title;
		}
		trackInfoTitle = title;
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = date;
		trackInfoDescription = item.description;
	}

	private static final String START_TRACK_EXTRA = "AutoPlayTrack";
	private static final int INVALID_START_TRACK = -1;
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name in the shared
	 * SUPER_NAME preferences. commit writes synchronously. A non-empty message is shown in the
	 * reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences preferences = getSharedPreferences(SUPER_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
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
	}

	/**
	 * Works the same way as setRepeatMode, for the shuffle mode and its preference key.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

		if (audioService != null) {
			audioService.setShuffleMode(newMode);
		}

		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}

		SharedPreferences preferences = getSharedPreferences(SUPER_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, newMode.name());
				editor.commit();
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
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Builds each managed dialog once. Content that changes is filled in onPrepareDialog. The
	 * track info dialog's OK and cancel both clear showingTrackInfo so it is not rebuilt after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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
				dialog = alertDialog;

				break;

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog so it is
				// not restored later.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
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

	/**
	 * Runs each time a managed dialog is shown. For track info it fills the title and shows or
	 * hides each of the five sections. For progress it starts the info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				// A missing or empty title falls back to the track_has_no_title string.
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together when the value is
				// non-empty and hidden with GONE otherwise, so no empty section leaves a gap.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// layout, when the scroll view can scroll that far. It is applied only
						// when a description exists.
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
		} else if (id == DIALOG_PROGRESS) {
			// A null pending item means there is nothing to fetch. The progress dialog is removed
			// and a toast reports failure.
			if (pendingItem != null) {

				final AudioItem item = pendingItem;

				// Live streams are queried through StreamInfoTask unless their URI equals the last
				// stored error string. In that case the dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewErrorHtml(item.uri)) {
						StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
							@Override
							public void onMetadata(TrackInfo2 info) {
								showTrackInfoDialogAndStart(item, info);
							}

							@Override
							public void onError(String html, int responseCode) {
								// Only response codes -3 and -1 store the error string, and
								// nothing else happens on error here.
								if ((responseCode == -3) || (responseCode == -1)) {
									lastErrorMessage = html;
								}
							}

						};

						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);

					} else {
						showTrackInfoDialogAndStart(item, TrackInfo2.empty());
					}

				} else {
					pendingItem = item;

					// Shared by the asset and remote fetches. It fills the fields from the result
					// and uses empty strings when the result is null. The shoutcast section is
					// always cleared because these are not streams.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(DIALOG_PROGRESS);
							pendingItem = null;
							trackInfoTitle = item.title;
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
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Bundled assets are opened from the assets folder. The path is prefixed by
					// the playlist's folder when one is set, for example folder "sounds" and URI
					// "a.mp3" give "sounds/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;

						try {
							String folder = playlist != null ? playlist.folder : null;
							String filename = item.uri;
							if ((folder != null) && (!"".equals(folder))) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										pendingItem = null;
										pendingTask = null;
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
						}
					} else {
						// Any other item is fetched by its URI.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;

						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Audio266252.this,
								R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * The share entry stays only when shareActionEnabled is set, which is false initially. The
	 * refresh entry stays only when needRefresh is set. If a refresh began before the menu
	 * existed, it is shown now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareActionEnabled) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Repeat and shuffle choices apply only once a playlist exists. Unhandled items fall through
	 * to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				if (playlist != null) {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				if (playlist != null) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					handled = true;
				}
				break;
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
			// Share text uses the service's now-playing text unless it equals the no_track string,
			// and appends the URI for a web link. Without a current service track it describes the
			// playlist's current item. If that is empty too, it names the app.
			case R.id.share:
				String text = "";
				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && (item2.isWebLink())) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item2.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						text = describeItem(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshAdapter can return the
				// list to it afterwards.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entry for the current repeat mode. An unknown mode leaves "off" checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {

			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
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
				MenuItem menuItem = repeatMenu.findItem(checkedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * loadRepeatMode defaults the stored name to OFF, so the playlist, service and OFF fallbacks
	 * are reached only when the preferences object is null.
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
	 * Works like getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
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

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences(SUPER_NAME, MODE_PRIVATE);
		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name
			// of the enum.
			String repeatModeName = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences(SUPER_NAME, MODE_PRIVATE);
		if (preferences != null) {
			String shuffleModeName = preferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		return shuffleMode;
	}

	private PlaylistLoader pendingLoader;

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the whole playlist to the service and starts it at the playlist's current
			// index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// With the service holding this playlist, previous and next go through the
				// service. Otherwise only the playlist's own index moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying()) {
					Intent clickIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(clickIntent);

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
				if (isCurrentPlaylistPlaying()) {
					Intent clickIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(clickIntent);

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
				// Toggles between sequential and shuffle and shows the new state in a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, message);

			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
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
	}

	/**
	 * Reconciles cache records with files on disk and with playback, off the main thread. It reads
	 * everything through its activity field. A true result means some record changed, and the list
	 * is then redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio266252 activity;

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean synced = false;

			// Nothing is synced without both a playlist and a cache service. The loops check
			// isCancelled before each item so that onStop's cancel ends them early.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				// With a service, the pass also updates play states. The current item counts only
				// when the service holds this playlist, and otherwise AudioItem.empty() matches
				// nothing.
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = (playlistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int counter = 0; (counter < size) && (!isCancelled()); counter++) {
						AudioItem item = activity.playlist.getItem(counter);
						if (item != null) {
							String location = item.uri;
							boolean isCurrentItem = item.isSameAs(currentAudioItem);
							// A pinned record stays pinned only while caching is enabled and its
							// file exists. A downloaded but unpinned record is pinned if its file
							// exists and reset to NONE if not.
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(location);
								if (cacheItem.pinned) {
									if (!((cacheAvailable) && (activity.cacheFileExists(cacheItem.fileName)))) {
										activity.cacheService.setItemPinned(location, false);
										synced = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((cacheAvailable) && (activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemPinned(location, true);
									} else {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
									synced = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when auto-download is on, but only
								// if cacheable and not live streams. Records still marked playing
								// or streaming for any item other than the current one are set to
								// STOPPED.
								if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
									if ((item.isCacheable()) && (!item.type.isLiveStream())) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if ((!playlistPlaying) || (!isCurrentItem)) {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
										synced = true;
									}
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the service.
							// When the service is neither playing nor paused, the item is skipped
							// and synced is not set.
							if (playlistPlaying && isCurrentItem) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									playState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setItemStatus(location, playState);
								synced = true;
							}
						}
					}

				} else {
					// Without a service only the pin and file reconciliation runs. Records that
					// need no change are skipped with continue, so only changed records set
					// synced.
					int size = activity.playlist.size();
					for (int counter = 0; (counter < size) && (!isCancelled()); counter++) {
						AudioItem item = activity.playlist.getItem(counter);
						if (item != null) {
							String location = item.uri;
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(location);
								if (cacheItem.pinned) {
									if ((cacheAvailable) && (activity.cacheFileExists(cacheItem.fileName))) {
										continue;
									}
									activity.cacheService.setItemPinned(location, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if ((cacheAvailable) && (activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemPinned(location, true);
									} else {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
								}
								synced = true;
							}
						}
					}
				}
			}
			return synced;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws rows only when the pass changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean updated) {
			if ((!isCancelled()) && (updated)) {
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
	 * True when the service holds a playlist matching this one, whether or not audio is currently
	 * playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Negative positions, such as a row no longer bound to data, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// hands the newly loaded playlist to the audio service, keeping its current track
	private void updateServicePlaylist(Playlist newPlaylist) {
		// The handover has three outcomes. If the service has no playlist, it gets the new one as
		// is. If its playlist is not the activity's playlist and does not match the new one,
		// nothing is handed over. Otherwise the new playlist takes the service's current track and
		// playback state before replacing it.
		if ((audioService != null) && (newPlaylist != null)) {
			// Without a service playlist, the new playlist is handed over unchanged.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The index is carried over only when the service holds a playlist other than the
				// activity's own. When it holds the activity's playlist, the new playlist keeps
				// its own index and only the playback state is copied.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// For example, if the service is on index 3 and item 3 of the new playlist is
					// the same as the service's current item, index 3 is kept. Otherwise the item
					// is searched by identity, then by URI, and a result of -1 leaves the new
					// index unchanged.
					boolean sameItem = ((serviceIndex != -1) && (AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem())));
					if (!sameItem) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The playback state is copied even when no index was carried over, so a refresh
				// keeps what the service is playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached on every path except the early return above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Applies manager results. Loaded and expanded playlists replace the current one but keep the
	 * stored repeat and shuffle modes. A missing saved playlist triggers a fresh expansion, and an
	 * expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();


			if ("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is reassigned, because it compares the service with the
				// old playlist. It is true when the service has no playlist or is already playing
				// this one.
				boolean updatePlaylistService = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio266252_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					// A loaded playlist is saved again right away. Expanded playlists are not
					// saved here, because expandPlaylist already asked the manager to save after
					// expanding.
					savePlaylist();
					if (updatePlaylistService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was saved, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean updatePlaylistService = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio266252_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					if (updatePlaylistService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Progress stops whether or not a playlist arrived.
				hideRefreshAction();
			} else if ("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evretec.ringtones.Audio266252.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws if the status extra is not a PlaylistStatus name.
				String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// All service broadcasts are ignored unless the service holds this playlist, so
			// another screen's playback does not change this list.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0. It moves the seek bar and the time label
					// together.
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				// A playback error replaces the track title, and through statusText it survives
				// recreation.
				String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Looks up the time view lazily and ignores the call when the layout has no such view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Stores the text before showing it, so it is saved even when the view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * On API 23 and later, changing system sounds needs the separate write-settings grant. Earlier
	 * versions need no such check, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Sets the playlist index first. The item check then goes through the adapter, and if the
	 * adapter, the item or the service is missing, only the index changes. Otherwise the whole
	 * playlist is handed to the service with auto-play off, and a play intent carries the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if ((item != null) && (audioService != null)) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 1;

			audioService.setAutoPlay(false);

			// launch the service to play the audio
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			titleView = null;
			// The play intent is also used to bind when no connection is up, so the service
			// connects and playerConnection runs.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

	}

	/**
	 * Returning from the write-settings screen continues to the storage permission step only if
	 * the grant now exists and a request is still pending. Otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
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

	/**
	 * Stores the pending target, then explains the need. OK opens the system write-settings screen
	 * for this package, and onActivityResult continues the chain. Cancel or dismissal drops the
	 * request.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, buttonListener, cancelListener);
	}

	/**
	 * Refuses with a toast when external storage is not mounted, when the index is invalid, for
	 * live streams, and for the ringtone type on devices without telephony. Otherwise it hands
	 * item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int itemIndex, int which) {
		boolean storageAvailable = isExternalStorageMounted();
		if (!storageAvailable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
			if (item != null) {

				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
				} else {

					if ((!hasTelephony()) && (which == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {

						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", which);

						startService(setRingtoneIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId = -1;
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * A missing telephony manager counts as a phone, so only a reported phone type of NONE
	 * disables ringtone options.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Adds entries only for a valid track index. The header falls back to a generic title when the
	 * item is missing. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			AudioItem sourceItem = playlist.getItem(trackIndex);
			if (sourceItem != null) {
				contextMenu.setHeaderTitle(sourceItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneMenuEnabled) && (hasTelephony())) {
				contextMenu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An item id of -1 has no track attached and goes straight to super.
		if (id != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Stores the item and shows the progress dialog. onPrepareDialog then starts the
				// fetch.
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							pendingItem = selectedItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				// Without the write-settings grant, that step comes first and then leads back to
				// the storage permission step. The request code chosen here decides the sound type
				// at the end.
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestPermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE, id);
						} else {
							requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE, id);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestPermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_2, id);
						} else {
							requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_2, id);
						}
					}
					break;

				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestPermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_3, id);
						} else {
							requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_3, id);
						}
					}
					break;

				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						String text = null;

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null) {
								text = describeItem(selectedItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				// Pause and stop apply only when the service holds this playlist and the chosen
				// row is its current track.
				case MENU_GROUP_PLAY_PAUSE:
					if ((audioService != null) && (playlist != null)) {
						boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
						boolean sameTrack = playlist.isCurrentIndex(id);
						if ((playlistPlaying) && (sameTrack)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case MENU_GROUP_STOP:
					if ((audioService != null) && (playlist != null)) {
						boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
						boolean sameTrack = playlist.isCurrentIndex(id);

						if ((playlistPlaying) && (sameTrack)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// On the current track the service is reset as well. Either way, the cached size
				// for that URI is zeroed when a cache service is bound, and the rows are redrawn.
				case MENU_GROUP_SKIP_BACK:
					if ((audioService != null) && (playlist != null)) {
						boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
						boolean sameTrack = playlist.isCurrentIndex(id);

						boolean adapterChanged = false;
						if ((playlistPlaying) && (sameTrack)) {

							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							audioService.reset();
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(id), 0);
							}

							adapterChanged = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(id), 0);
								adapterChanged = true;
							}
						}
						if (adapterChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION_PLAYER:
				case MENU_GROUP_PLAY:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Wraps a play intent for this track in a PendingIntent, together with a second
				// PendingIntent that reloads the saved playlist. The cache download then starts
				// playback when it finishes.
				case MENU_GROUP_PLAY_CACHED:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if ((selectedItem != null) &&
								(selectedItem.isCacheable()) &&
								(!selectedItem.type.isLiveStream())) {
							// Fresh request codes keep these PendingIntents from being merged with
							// earlier ones, because PendingIntent matching ignores extras.
							int requestCode = RequestCodes.next();

							Playlist destPlaylist = playlist;
							String destTitle = selectedItem.title;
							Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

							if (destPlaylist != null) {
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", destPlaylist.id);
							}
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266252_PlaylistManager.getActionPrefix());
							if ((destTitle != null) && (!destTitle.isEmpty())) {
								playIntent.putExtra("com.evretec.ringtones.extra.TITLE", destTitle);
							}

							Intent loadIntent = Audio266252_PlaylistManager.createLoadIntent(this, "Audio266252_playlist.json");
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio266252.this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(Audio266252.this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {

									cacheService.download(selectedItem.uri, false, true, pendingIntent);

								} else {
									Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Only cacheable, non-stream items are downloaded, through the bound service when
				// there is one and otherwise by an intent to AudioCacheService.
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if ((selectedItem != null) &&
								(selectedItem.isCacheable()) &&
								(!selectedItem.type.isLiveStream())) {

							Intent downloadIntent = null;

							if (cacheService == null) {
								downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);

								startService(downloadIntent);
							} else {
								cacheService.downloadFile(selectedItem.uri);
							}
						}
					}
					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				// Deletes the cached file through the bound service or, without one, by an intent
				// to AudioCacheService.
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {

							Intent deleteIntent = null;

							if (cacheService == null) {
								deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", selectedItem.uri);

								startService(deleteIntent);
							} else {
								cacheService.deleteCachedFile(selectedItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when a guard stopped the action.
		return true;
	}

	private static final String EVENT_SUFFIX = "_event";

	private static final String EVENT_PREFIX = "Soundboard";
	private static final String PLAYLIST_NAME = "Audio266252/playlist_52";
	/**
	 * Name of the SharedPreferences file that stores repeat and shuffle modes.
	 */
	private static final String SUPER_NAME = "com.evretec.ringtones.SoundBoardActivity";

	private LocalBroadcastManager localBroadcastManager;

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private TextView titleView;

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records the request
	 * so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		boolean needSync = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			needSync = false;
		}

		refreshInProgress = needSync;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Scrolls to the row stored under "listIndex" in this activity's private preferences, or to
	 * row 0 if none is stored.
	 */
	private void restoreScrollPosition() {
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", listIndex);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * When no row is completely visible, the result -1 is stored as 0.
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
	 * Publishes an empty playlist shell with name, modes and owner, and passes the four track
	 * array ids so the manager adds the tracks itself. The manager is asked to save after
	 * expanding, and refresh progress is shown.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.evretec.ringtones.Audio266252.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266252_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = PLAYLIST_NAME;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio266252_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266252_track_files);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266252_track_titles);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266252_track_descriptions);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266252_track_types);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266252_playlist.json");
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * The playlist is handed over through a static setter before the save intent starts, so the
	 * service reads the current copy.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.evretec.ringtones.Audio266252.PlaylistManager.action.SAVE", null, this, Audio266252_PlaylistManager.class);
		saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266252_playlist.json");

		Audio266252_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist. It then restores the
	 * scroll position and runs any pending auto-play.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266252));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Auto-play runs only with a connected service. Otherwise playerConnection does it later.
		// A launch track plays when the service is stopped, or paused while holding a non-matching
		// playlist, and is cleared either way. The same rule applies to pendingAutoPlay with track
		// 0.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playlistChanged = playlist.matches(servicePlaylist);
					if ((audioService.isStopped()) || ((audioService.isPaused() && (!playlistChanged)))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (pendingAutoPlay) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playlistChanged = playlist.matches(servicePlaylist);
					if ((audioService.isStopped()) || ((audioService.isPaused() && (!playlistChanged)))) {
						playTrack(0);
					}
				} else {
					return;
				}
				pendingAutoPlay = false;
			}
		}
	}
}
