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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with playlist positions.
 */
public class Audio266238 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * One helper shared by every instance of this activity; isParentReachable is the only method
	 * here that consults it.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	/**
	 * Last text passed to setTrackTitle, so it can be a track title or a service error message; it
	 * is saved as "StatusText" and replayed in onCreate so the title line survives recreation.
	 */
	private String statusText;

	/**
	 * Filled in by onServiceConnected and cleared only in onDestroy; almost every playback path
	 * checks it for null first, because clicks and broadcasts can arrive before the bind
	 * completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheServiceConnection; the context-menu download paths fall back to startService
	 * intents when it is still null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Registered in onStart and unregistered in onStop; the null value doubles as the flag that it
	 * is not registered.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; all three receivers go through it, so they only hear broadcasts sent
	 * inside this app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/* package */ int sourceId = -1;

	/**
	 * Cancelled and dropped in onStop so a background pass cannot refresh the list of a stopped
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 means nothing is pending. Otherwise it holds the context-menu group (1 ringtone, 2
	 * notification, 3 alarm) and is also used as the runtime-permission request code, which
	 * onRequestPermissionsResult switches on.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position that goes with pendingPermissionRequest; both are set together and reset
	 * to -1 together on every decline, cancel or completion.
	 */
	private int pendingTrackPosition = -1;

	/**
	 * Inflated when the TRACK_INFO dialog is first created; onPrepareDialog fills it from the
	 * trackInfo fields and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/* package */ int trackInfoScrollY;
	/* package */ String trackInfoTitle;
	/* package */ String trackInfoAlbum;
	/* package */ String trackInfoArtist;
	/* package */ String trackInfoYear;
	/* package */ String trackInfoShoutcast;
	/* package */ String trackInfoDescription;
	/* package */ AudioItem pendingTrackItem;
	/* package */ TrackInfoTask trackInfoTask;
	/* package */ volatile String lastErrorHtml;

	/**
	 * Decided by Playlist.isExpandable over the track type and file arrays; when true the playlist
	 * goes through the manager service (load, expand, save) instead of being built directly, and
	 * onRestart and onStop act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first moment both the playlist and the service are available (service
	 * connection or setupAdapter) starts track 0, then the flag is cleared so it fires once.
	 */
	private boolean playFirstPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause; onDestroy
	 * and onUserLeaveHint skip stopping playback while it is true.
	 */
	private boolean configChanging;
	/**
	 * Overwritten in onStart from PodcastPreferences, so the STREAM initializer only matters
	 * before the first onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item from the options menu, kept only when needRefreshAction is true; null until
	 * the menu has been created.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was requested before the menu existed, so
	 * onCreateOptionsMenu can start it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item in the menu; set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/* package */ boolean showingTrackInfo;

	/**
	 * Created once and reused, so quickly toggling shuffle or repeat replaces the text of one
	 * toast instead of queuing several.
	 */
	private Toast statusToast = null;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	private int flagsMaskA = 0xdfffffff;
	private int flagsMaskB = 0xdfffffff;

	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Guards onStart and playTrack against binding a second time while a bind is already in
	 * progress; onStop resets it together with serviceBound.
	 */
	private boolean serviceStartRequested = false;

	/**
	 * Switches for the context-menu entries: onCreateItemContextMenu only adds an entry when its
	 * switch is on, and onContextItemSelected checks the same switch again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	/**
	 * When false the share action is removed from the options menu entirely; when true it is
	 * pinned to the action bar with an icon.
	 */
	private boolean shareInActionBar = false;

	/**
	 * Updated both by timeUpdater and by POSITION_CHANGED broadcasts, always after a null check,
	 * and dropped in onStop.
	 */
	private android.widget.SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Toggled by timeBlinker on every run, so successive runs alternate the time view between
	 * visible and invisible.
	 */
	private boolean timeVisible = false;
	private int toolbarColor;
	/**
	 * Created with the activity on the main thread, so runnables posted from background track-info
	 * callbacks run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids for the managed dialogs: TRACK_INFO_PROGRESS is shown while metadata is fetched and its
	 * onPrepareDialog starts the fetch; TRACK_INFO shows the result.
	 */
	interface Dlg {
		static final int TRACK_INFO = 2;
		static final int TRACK_INFO_PROGRESS = 3;
	}

	/**
	 * Display rotation captured in onCreate; onPause compares the current rotation with it to tell
	 * rotating the screen apart from leaving it.
	 */
	private int initialRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none, and it is reset to -1 once used so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The service may connect before or after the playlist is ready, so both this callback and
	 * setupAdapter try to attach the playlist and start any pending playback.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// this gets called when the service is started, or when we bind to an already-active service
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// The playlist can still be null here while the manager service is loading it; in that
			// case PlaylistManagerReceiver attaches it later through attachPlaylistToService.
			if (playlist != null && audioService != null) {
				// once we get the AudioService object, we need to attach the service to an appropriate playlist,
				// and potentially start playback
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist means the service is free, so it takes this
				// activity's playlist; player type 1 is the value this activity passes to the
				// service on every path.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// the service isn't assigned to any playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// the service already holds this playlist, so use its copy
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					// set the adapter once again to reflect the service's playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit start track from the intent wins over playFirstPending; both are
				// cleared so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// Called in this order right after connecting: the shared cache file name is selected
			// first, then this activity's own cache file name is passed to mergeAndDelete.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266238_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropped with the cache connection so it is rebuilt against a fresh service.
			playlistLoader = null;
		}
	};

	/**
	 * Each run flips the time label's visibility; the stored flag is inverted after being applied,
	 * so the first run hides the label when timeVisible starts false.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = ! timeVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label, then reschedules itself 1000 ms
	 * later only while the service is playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable timeUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int time = audioService.getCurrentPosition();
				// -1 from getCurrentPosition means no position is available, and the label then
				// shows "0:00" instead of a formatted time.
				if (time != -1) {
					seekBar.setProgress(time);
					// The time view is found lazily and cached, because the layout may not contain
					// it.
					if (currentTimeView == null) {
						currentTimeView = Audio266238.this.findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(time));
					}
				}
				else {
					seekBar.setProgress(time);
					if (currentTimeView == null) {
						currentTimeView = Audio266238.this.findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(timeUpdater, 1000);
				}
			}
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as the RecyclerView no-position value -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the switch and a telephony radio; the notification and
			// alarm entries need only their switches.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266238_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	private static String getAnalyticsEventName() {
		// Lower-cases the type name and appends a suffix, so the result is always
		// "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The base class uses this to decide whether up-navigation can reach a parent screen.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four track arrays and
	 * save it as the JSON file; PLAYLIST_EXPANDED or an ERROR_EXPANDING status later ends the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evretec.ringtones.Audio266238.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266238_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio266238/playlist_38";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The empty playlist with the current modes is published before startService, so the
		// manager service finds it when it handles the EXPAND action.
		Audio266238_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266238_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266238_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266238_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266238_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266238_playlist.json");
		// Asks the manager to write the expanded list to the same file that loadPlaylist reads.
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Installs the playlist in the list (creating the adapter the first time, otherwise swapping
	 * its playlist), restores the saved scroll position, then starts any pending auto-play if the
	 * service is connected.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266238);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Pending auto-play only needs playlist and service; without them the request stays
		// pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback is only started when it will not interrupt the user: the service is
				// stopped, or it is paused on a different playlist. Example: the service is paused
				// on this same playlist, so nothing plays, yet autoPlayTrack is still reset to -1.
				if (audioService.isStopped()
						|| (audioService.isPaused() && ! isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && ! isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Nothing pending, so playFirstPending is left untouched.
				return;
			}
			playFirstPending = false;
		}
	}

	/**
	 * The stored preference wins; loadRepeatMode only returns null when no preferences object is
	 * available, and only then do the playlist, the service and finally OFF serve as fallbacks.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode: preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// A named preferences file, separate from the per-activity getPreferences file that holds
		// the list position.
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// setRepeatMode writes name(), so values written here round-trip.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to SEQUENTIAL when the key is absent, which is the only case in which no
			// value is read back.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Restores the list position from preferences.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		// Defaults to the top of the list when no position was saved.
		int listIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the list position in preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible (for example an empty list or one taller
			// row), which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}
			editor.putInt("listIndex", listIndex);
			// commit writes synchronously, so the position is on disk before the playlist is
			// reloaded or the activity stops.
			editor.commit();
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is connected and holds this activity's playlist; the
		// transport buttons and the service broadcasts use it to decide whether the service or
		// only the local list is affected.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Android 6.0 (API 23) added the runtime check for writing system settings; on earlier
		// versions the method answers true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean result = Settings.System.canWrite(this);
			return result;
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
		// without a phone radio, yields false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean result = Environment.MEDIA_MOUNTED.equals(state);
		return result;
	}

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows the progress indicator; if the menu has
		// not been created yet the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when there is no menu item, so a stale request does not restart the
		// animation when the menu is created later.
		startProgressWhenReady = false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling by
	 * back or an outside touch goes to cancelListener instead.
	 */
	private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean hasTrackTitleChanged(String trackTitle) {
		// True for a non-null string that differs from lastErrorHtml. Example: with lastErrorHtml
		// null, any stream URI gives true, so onPrepareDialog starts a metadata fetch.
		return (trackTitle != null
				&& ! trackTitle.equals(lastErrorHtml));
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no file younger than
	 * maxAgeMillis exists; onCreate passes 0 while track info is being shown and one day
	 * otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evretec.ringtones.Audio266238.PlaylistManager.action.LOAD", null, this, Audio266238_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266238_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
	 */
	private void attachPlaylistToService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null) {
				Playlist.prepare();
				// At both call sites the playlist field already holds newList, so this checks
				// whether the service's list already equals the new one, in which case no index
				// needs carrying over.
				if (! playingList.isEqualTo(playlist)) {
					// The service is playing some other playlist, so the new list must not replace
					// it.
					if (! playingList.isSamePlaylist(newList)) {
						return;
					}
					// The old list's index is reused as-is when newList's item there is still the
					// service's current item; isValidIndex below guards it against a shorter new list.
					int newIndex = playingList.getCurrentIndex();
					// Example: the service is on index 3 and newList still has the same item at 3,
					// so 3 is kept. If a track was inserted before it, item 3 differs, indexOf
					// finds the item at 4, and 4 becomes current. If neither the item nor its URI
					// is found, -1 leaves newList's own index unchanged.
					if (newIndex == -1 || ! AudioItem.areSame(newList.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newIndex = newList.indexOf(item);
							if (newIndex == -1) {
								newIndex = newList.indexOf(item.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					if (newList.isValidIndex(newIndex)) {
						newList.setCurrentIndex(newIndex);
					}
				}
				// Copies the service's playback state into the new list so the adapter shows the
				// right playing or paused marker.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 comes back from the system write-settings screen opened by
			// requestWriteSettingsPermission; the result code is not used because canWriteSettings
			// asks the system directly.
			case 50: {
				if (canWriteSettings()) {
					// Permission now granted: the stored type and position go on to the
					// storage-permission step, which performs the action or asks for more.
					if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingTrackPosition);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int buttonId = view.getId();
		// Play hands the current playlist to the service and starts the current index; with no
		// playlist the index is 0.
		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
				startService(serviceIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (buttonId == R.id.prev) {
			// When the service is playing this playlist, previous and next go to the service;
			// otherwise only the local cursor moves and the list is redrawn to move the highlight,
			// without starting playback.
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio266238.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio266238.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and reports the new state in a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String toastText = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, toastText);
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, toastText);
			}
		}
		else if (buttonId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: the stored mode is
			// ONE_TRACK, so ALL_TRACKS is applied and the all-songs message is shown.
			switch (repeatMode) {
				case OFF: {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String toastText = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, toastText);
					break;
				}
				case ONE_TRACK: {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, toastText);
					break;
				}
				case ALL_TRACKS: {
					repeatMode = Playlist.RepeatMode.OFF;
					String toastText = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, toastText);
					break;
				}
				default: {
					// do nothing
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist and the preferences file, so a later
	 * getRepeatMode reads it back; the options-menu callers pass null text to change the mode
	 * silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(toastText);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Mirror of setRepeatMode for the shuffle mode, using the SHUFFLE_MODE preference key.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("SHUFFLE_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(toastText);
				statusToast.show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1, and any group not
		// handled here, go to the base class. Handled groups report true even when a guard makes
		// them do nothing.
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 4: {
					// share track
					if (! shareEnabled) {
						break;
					}
					Intent shareIntent = null;
					String trackTitle = null;
					boolean getTrackTitle = false;

					// get the track being shared
					if (playlist != null) {
						// A position outside the playlist yields a null item, reported with a
						// toast and no share.
						AudioItem itemToShare = playlist.getItem(itemId);
						if (itemToShare != null) {
							getTrackTitle = true;
							trackTitle = buildTrackLabel(itemToShare);
						}
						else {
							trackTitle = null;
							getTrackTitle = false;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						trackTitle = null;
						getTrackTitle = false;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (getTrackTitle) {
						if (trackTitle.length() == 0) {
							// A label with no characters is replaced by a generic message naming
							// the app.
							trackTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, sourceId));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					break;
				}
				case 1: {
					// set as ringtone
					if (ringtoneEnabled) {
						// Setting a system sound needs the write-settings permission first;
						// without it the user is sent to the settings screen and the work resumes
						// in onActivityResult.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}
				case 2: {
					// set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}
				case 3: {
					// set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							// Group 3 is passed through here as 3; setRingtoneWithPermission and
							// onRequestPermissionsResult turn it into sound type 4.
							setRingtoneWithPermission(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}
				case 14:
				case 15: {
					// play
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 12: {
					// download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						// Only downloadable, non-live items are cached; the connected cache
						// service is called directly, otherwise a DOWNLOAD intent starts it with
						// autoplay off.
						if (item2 != null && item2.isDownloadable()) {
							if (! item2.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(item2.uri);
								}
								else {
									Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				}
				case 11: {
					// download and play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null && item2.isDownloadable()) {
							if (! item2.type.isLiveStream()) {
								// Two fresh request codes are taken so neither PendingIntent
								// matches an earlier one; with flags 0 a matching PendingIntent
								// would be reused with its old extras, pointing at an earlier
								// track.
								int code = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = item2.title;
								Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266238_PlaylistManager.getActionPrefix());
								if (title != null && ! title.isEmpty()){
									playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
								}
								Intent loadIntent = Audio266238_PlaylistManager.newLoadIntent(this, "Audio266238_playlist.json");
								// The play request carries a second PendingIntent that loads this
								// activity's saved playlist file, so whichever component fires the
								// play request can also reload the list.
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent pendingPlayIntent = PendingIntent.getService(this, code, playIntent, 0);
								if (pendingPlayIntent != null) {
									if (cacheService != null) {
										// The play request travels with the download, so the later
										// start of playback is left to whichever service receives
										// it, even if this activity is gone.
										cacheService.download(item2.uri, false, true, pendingPlayIntent);
									}
									else {
										Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
										downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingPlayIntent);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				case 13: {
					// cancel download
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				}
				case 19: {
					// delete download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item2.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 16: {
					// pause
					boolean isCurrentPlaylist = (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
					// Pause only applies to the row that is the service's current track in this
					// same playlist; any other row does nothing.
					if (! isCurrentPlaylist || ! playlist.isCurrentIndex(itemId)) {
						break;
					}
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					break;
				}
				case 17: {
					// stop
					boolean isCurrentPlaylist = (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
					if (! isCurrentPlaylist || ! playlist.isCurrentIndex(itemId)) {
						break;
					}
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					break;
				}
				case 18: {
					// stop and unpin
					if (audioService != null && playlist != null) {
						boolean changed;
						// For the current track the service is reset before the cached size is
						// zeroed; for other rows only the size changes, and only when the cache
						// service is connected.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null) {
								String sourceUri = playlist.getUri(itemId);
								cacheService.setItemSize(sourceUri, 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							String sourceUri = playlist.getUri(itemId);
							cacheService.setItemSize(sourceUri, 0);
							changed = true;
						}
						else {
							changed = false;
						}
						// The list is redrawn only when something was changed.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 6: {
					// track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							// The item is remembered and the progress dialog shown;
							// onPrepareDialog for that dialog starts the fetch, and the item is
							// saved in onSaveInstanceState so a fetch survives recreation.
							pendingTrackItem = item2;
							showDialog(Dlg.TRACK_INFO_PROGRESS);
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Makes sure the app may write to external storage before calling {@link #setTrackAs(int, int) setTrackAs}.
	 * If the permission is missing, the user is asked for it and setTrackAs is called later from
	 * onRequestPermissionsResult.
	 * @param type				the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
	 * @param position			the position of the track in the playlist.
	 */
	private void setRingtoneWithPermission(int type, int position) {
		// Stored before anything else because the dialog listeners and onRequestPermissionsResult
		// read these fields rather than the arguments.
		pendingPermissionRequest = type;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Ask the user for permission to write to external storage.  Declining or cancelling
			// clears the pending permission request and track position.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored group is used as the request code, so
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Audio266238.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showRationaleDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
				// setTrackAs will be called from onRequestPermissionsResult
			}
		}
		else {
			// the app already has permission to write to external storage
			switch (type) {
				case 1: {
					setTrackAs(position, 1);
					break;
				}
				case 2: {
					setTrackAs(position, 2);
					break;
				}
				case 3: {
					setTrackAs(position, 4);
					break;
				}
				default: {
					break;
				}
			}
			// The work was done synchronously, so nothing remains pending.
			pendingPermissionRequest = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Explains why the permission is needed, then opens the system write-settings screen for this
	 * app with request code 50; declining or cancelling clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingTrackPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Opens the per-app write-settings screen for this package; the answer returns
					// through onActivityResult, not through a permission callback.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.evretec.ringtones"));
					startActivityForResult(intent, 50);
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackPosition = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showRationaleDialog(message, listener, cancelListener);
	}

	/**
	 * Remembers the text for onSaveInstanceState and shows it when the title view exists; the view
	 * is found lazily because playTrack and onStop reset the cached reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds the "listening to" text for a track, with album, artist and year where known.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null
				&& item.title != null
				&& item.title.length() > 0) {
			String title = item.title;

			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			// Parts appear in album, artist, year order, separated by ", ", and the brackets are
			// added only when at least one part is present.
			if (hasAlbum || hasArtist || hasYear) {
				title = title + " (";
				if (hasAlbum) {
					title = title + album;
					if (hasArtist) {
						title = title + ", " + artist;
					}
					if (hasYear) {
						title = title + ", " + year;
					}
				}
				else if (hasArtist) {
					title = title + artist;
					if (hasYear) {
						title = title + ", " + year;
					}
				}
				else if (hasYear) {
					title = title + year;
				}
				title = title + ")";
			}

			if (item.isRemote()) {
				trackLabel = title + (title.length() > 0 ? " " : "") + item.uri;
			}
			else {
				trackLabel = title;
			}
		}
		else if (item != null
				&& item.uri != null
				&& item.uri.length() > 0) {
			trackLabel = item.uri;
		}
		String trackName = getString(R.string.listening_to, trackLabel);
		return trackName;
	}

	/**
	 * Moves the playlist cursor first, so the service receives the list already pointing at
	 * trackIndex, then asks the service to play that index; nothing starts when the adapter has no
	 * item there or the service is not yet connected.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The item is taken from the adapter rather than the playlist, so a position the adapter
		// does not know aborts the call.
		final AudioItem playingItem = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
		if (playingItem != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);
				// Forces setTrackTitle to look the title view up again.
				trackTitleView = null;
				// If the binding was lost, the same play intent is used to bind again so
				// audioService and the connection flags are restored.
				if (! serviceBound) {
					serviceStartRequested = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Calls {@link SetRingtoneService SetRingtoneService} to set a track as the ringtone, notification sound, or
	 * alarm sound.
	 * @param position			the position of the track in the playlist.
	 * @param type				the type of sound: 1 ringtone, 2 notification sound, 4 alarm sound
	 */
	private void setTrackAs(int position, int type) {
		// Checks in order: storage mounted, a playlist, a valid index, not a live stream, then
		// telephony for the ringtone type; each failure shows its own toast. On a device without
		// telephony only type 1 is refused, types 2 and 4 still go ahead.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (! item.type.isLiveStream()) {
						if (! hasTelephony()
								&& type == 1) {
							Toast.makeText(Audio266238.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent serviceIntent = new Intent(Audio266238.this, SetRingtoneService.class);
							// The service receives the item itself, the playlist folder and the
							// sound type; the outcome comes back as RINGTONE_SET or ERROR
							// broadcasts to SetRingtoneReceiver.
							serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
					else {
						Toast.makeText(Audio266238.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio266238.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio266238.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio266238.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the sound types 1, 2 and 4; every caller shown passes one of these, and any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
			case 1:
				stringId = R.string.ringtone;
				break;
			case 2:
				stringId = R.string.notification_sound;
				break;
			case 4:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private boolean hasCachedFile(String fileName) {
		// False when the cache service is not connected or the name is empty; otherwise the file
		// the service maps the name to must exist on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The same content-ad slot is also filled in onCreate.
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
		// -1 means no swatch colour was found, so the previous toolbar colour is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs only when the activity is being recreated for a configuration change, after onStop
		// and before onDestroy; since onPause has already reset the flag, this value is what makes
		// onDestroy keep playback going across a rotation.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266238_activity_title);

		// Local copy that is also true when a metadata fetch was in progress, so a shown or
		// pending track-info dialog makes the playlist load ignore saved files of any age.
		boolean showingTrackInfo = false;
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; it is passed to ThemeHelper.getAppName for the fallback
		// share text.
		if (sourceId == -1) {
			sourceId = ThemeHelper.getThemeColor(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running when the activity was recreated counts as showing track
			// info.
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Launch extras are read only on a fresh start, so recreation after rotation does not
		// start the auto-play track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean autoPlay = intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// When the manager service is idle the playlist is loaded from the saved file (expandable
		// case) or built directly from the resource arrays; when it is busy its broadcast will
		// deliver the playlist instead.
		if (! Audio266238_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266238_track_types,
					R.array.Audio266238_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist may be up to one day old, unless track info is being shown
				long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio266238/playlist_38";
				// addTracks returns the expander to use, so the reassignment is required.
				expander = expander.addTracks(this, R.array.Audio266238_track_files,
						R.array.Audio266238_track_titles,
						R.array.Audio266238_track_descriptions,
						R.array.Audio266238_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				setupAdapter();
			}
		}
		else {
			// After recreation these flags came from the saved state; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266238_track_types,
						R.array.Audio266238_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running from before keeps the refresh animation going until
			// PLAYLIST_EXPANDED arrives.
			if (Audio266238_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Recorded for onPause, which stops playback only when the rotation is unchanged.
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case Dlg.TRACK_INFO: {
				android.support.v7.app.AlertDialog.Builder builder = null;
				// Inflated once with the dialog; since managed dialogs are cached, onPrepareDialog
				// refills this same view on each showing.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear the flag so a recreation does not bring
								// the dialog back.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
				;

				dialog = builder.create();
				break;
			}
			case Dlg.TRACK_INFO_PROGRESS: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling drops the running task and its item, and removes the dialog
						// so the next showDialog builds a fresh one whose preparation starts a new
						// fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(Dlg.TRACK_INFO_PROGRESS);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// Share appears in the action bar only when shareInActionBar is true; otherwise it is
		// removed from the menu.
		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item !=  null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a refresh animation
		// requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Always reports that there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				// The mode items require a playlist and change the mode without a toast.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The position is saved first so that setupAdapter, run again when
				// PLAYLIST_EXPANDED arrives, scrolls back to it.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				String trackTitle = "";

				// An active service supplies its now-playing text, unless that is the no-track
				// placeholder, with the URI of a remote item appended. Example: text "Chime" and a
				// local item give the listening-to string for "Chime" and nothing more.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& ! title.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackTitle.length() > 0) {
							trackTitle = trackTitle + " ";
						}
						trackTitle = trackTitle + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackTitle = buildTrackLabel(playlist.getCurrentItem());
				}
				if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, sourceId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if (! handled) {
			return super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback is stopped on pause unless the display rotation changed, so leaving the screen
		// stops the sound while rotating it does not.
		if (audioService != null && audioService.isPlaying()) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				int newRotation = display.getRotation();
				if (initialRotation == newRotation) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
		}
		saveListPosition();
		// Cleared here so that only a configuration change, which sets it again after onStop,
		// protects playback in onDestroy.
		configChanging = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default; ALL_TRACKS and ONE_TRACK pick their own entries, and the
				// matching submenu item is checked.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
				}
				item = repeatSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == Dlg.TRACK_INFO) {
			// Refills the cached dialog view from the trackInfo fields, which are set by
			// showTrackInfo or restored in onCreate.
			if (showingTrackInfo && trackInfoView != null) {
				// restore track info text
				TextView text = null;

				text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View textView = null;
				TextView text2 = null;

				textView = trackInfoView.findViewById(R.id.artist_heading);
				View textViewLine = trackInfoView.findViewById(R.id.artist_line);
				text2 = trackInfoView.findViewById(R.id.artist_text);
				// Each section hides its heading, divider line and text together when its value is
				// null or has no characters, so no empty headings are shown.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.VISIBLE);
					}
					if (text2 != null) {
						text2.setText(trackInfoArtist);
						text2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.GONE);
					}
					if (text2 != null) {
						text2.setVisibility(View.GONE);
					}
				}

				textView = trackInfoView.findViewById(R.id.album_heading);
				textViewLine = trackInfoView.findViewById(R.id.album_line);
				text2 = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.VISIBLE);
					}
					if (text2 != null) {
						text2.setText(trackInfoAlbum);
						text2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.GONE);
					}
					if (text2 != null) {
						text2.setVisibility(View.GONE);
					}
				}

				textView = trackInfoView.findViewById(R.id.year_heading);
				textViewLine = trackInfoView.findViewById(R.id.year_line);
				text2 = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.VISIBLE);
					}
					if (text2 != null) {
						text2.setText(trackInfoYear);
						text2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.GONE);
					}
					if (text2 != null) {
						text2.setVisibility(View.GONE);
					}
				}

				textView = trackInfoView.findViewById(R.id.shoutcast_heading);
				textViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text2 = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.VISIBLE);
					}
					if (text2 != null) {
						text2.setText(trackInfoShoutcast);
						text2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.GONE);
					}
					if (text2 != null) {
						text2.setVisibility(View.GONE);
					}
				}

				textView = trackInfoView.findViewById(R.id.description_heading);
				textViewLine = trackInfoView.findViewById(R.id.description_line);
				text2 = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.VISIBLE);
					}
					if (text2 != null) {
						text2.setText(trackInfoDescription);
						text2.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the text has been laid out;
							// scrolling before layout would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (textViewLine != null) {
						textViewLine.setVisibility(View.GONE);
					}
					if (text2 != null) {
						text2.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == Dlg.TRACK_INFO_PROGRESS) {
			// Chooses the fetch by item kind: stream metadata for live streams, asset metadata for
			// bundled files, remote metadata otherwise; each callback ends in showTrackInfo.
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				if (item.type.isLiveStream()) {
					if (hasTrackTitleChanged(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new Audio266238StreamMetadataCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						// For a stream for which no fetch is started, the dialog is shown with
						// empty metadata.
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					pendingTrackItem = item;
					TrackInfoCallback callback = new Audio266238AssetTrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live below the playlist folder when one is set. Example:
							// folder "sounds" and URI "bell.mp3" open "sounds/bell.mp3".
							if (folder != null && ! "".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor fd = getAssets().openFd(url);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio266238FallbackTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						String url = item.uri;
						task.execute(url);
					}
				}
			}
			else {
				// No pending item means the progress dialog was shown without a track; an error
				// toast is posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new Audio266238ErrorToastRunnable(this));
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the context-menu group, mapped to sound types as in
		// setRingtoneWithPermission: 1 to 1, 2 to 2, 3 to 4. A denial or an empty result array
		// does nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackPosition, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackPosition, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackPosition, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared for every request code, including those handled by the base class.
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	@Override
	public void onDestroy() {
		if (audioService != null) {
			// Outside a configuration change, a playing service is told to stop before the
			// activity goes away.
			if (! configChanging && audioService.isPlaying()) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		// A running metadata fetch is cancelled so its callback does not post dialogs for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here must match those read in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is showing; otherwise the last stored
		// value is saved.
		if (this.showingTrackInfo && trackInfoView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read on every start, so a preference changed elsewhere applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only once per start cycle; serviceStartRequested stays true until onStop unbinds,
		// so a second onStart or a playTrack does not bind twice.
		if (!serviceBound
				&& ! serviceStartRequested) {
			serviceStartRequested = true;
			// The soundboard service is bound with BIND_AUTO_CREATE, which creates it if needed;
			// onServiceConnected then treats it as an AudioService.
			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when not already registered, and onStop unregisters it
		// and sets the field back to null.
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
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: a playlist left EXPANDED is expanded
		// again, and one left SAVED is reloaded if its file is older than one day.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio266238_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);	// once per 24 hours
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the playlist unless the manager service is already saving or expanding it.
		if (playlistExpandable && ! Audio266238_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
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
		// Views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	    if (audioService != null) {
			// Leaving through Home or another app stops playback, except during a configuration
			// change.
			if (! configChanging && audioService.isPlaying()) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// nothing to update
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another playlist's events do not change this screen.
			if (! isPlayingPlaylist()) return;

			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

				// A state change only redraws the rows so their playing markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing.
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = Audio266238.this.findViewById(R.id.time_current);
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
				// A service error message replaces the title line and is kept in statusText.
				String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playing;
			if ("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before the playlist field is replaced, so it compares the service with the
				// old list: true when the service is idle or already on this playlist.
				playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio266238_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The loaded list is given the modes from the preferences, so the user's
					// choice wins over whatever the file contained.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					setupAdapter();

					// Written straight back through the manager after installing it.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED but without saving, since expandPlaylist already
				// asks the manager to save after expanding; the refresh animation ends here.
				playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio266238_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					setupAdapter();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.evretec.ringtones.Audio266238.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// constant name; only ERROR_EXPANDING ends the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The manager writes whatever playlist is current in it, so the activity's list is published
	 * before the SAVE intent is started; the filename matches the one loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.evretec.ringtones.Audio266238.PlaylistManager.action.SAVE", null, this, Audio266238_PlaylistManager.class);
		serviceIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266238_playlist.json");
		Audio266238_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread and redraws
	 * the list on completion if anything changed; activity must be assigned before execute, since
	 * doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/* package */ Audio266238 activity;

		@Override
		protected Boolean doInBackground(Object... parms) {
			Playlist playlist = activity.playlist;
			boolean changes = false;
			if (playlist != null
					&& activity.cacheService != null) {
				// With caching disabled, saveFiles is false and every pinned entry is unpinned.
				boolean saveFiles = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist the empty item is used, so no row of
					// this list counts as current.
					AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean currentItem = item.isSameItem(playingItem);
						if (activity.cacheService.hasItem(url)) {
							// check to make sure the item is actually in cache folder
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// A pinned entry is unpinned when caching is off or its file is gone;
							// a downloaded, unpinned entry is pinned if its file exists and
							// caching is on, and reset to NONE otherwise.
							if (cacheItem.pinned) {
								if (! (saveFiles && activity.hasCachedFile(cacheItem.fileName))) {
									activity.cacheService.setItemPinned(url, false);
									changes = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (saveFiles && activity.hasCachedFile(cacheItem.fileName)) {
									activity.cacheService.setItemPinned(url, true);
								}
								else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changes = true;
							}
							// The state is read from the entry fetched before the updates above,
							// so the following checks use the earlier state.
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued downloadable non-live items are
							// started here.
							if (autoCache && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (! isCurrentPlaylist || ! currentItem)) {
								// make sure to update the cache status if the item is not what's in the service
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changes = true;
							}
						}
						// The service's current item gets its state from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused; a stopped service leaves the
						// entry unchanged.
						if (isCurrentPlaylist && currentItem) {
							// make sure the status is set correctly for the current item
							CacheItem.CacheState curState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									curState = CacheItem.CacheState.STREAMING;
								}
								else {
									curState = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (! activity.audioService.isPaused()) {
									continue;
								}
								curState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(url, curState);
							changes = true;
						}
					}
				}
				else {
					// Without the audio service only the pin and downloaded-file reconciliation
					// runs; an entry needing no change is skipped and does not count as a change.
					int size = activity.playlist.size();
					for (int i = 0; i < size && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.hasItem(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.pinned) {
								if (saveFiles && activity.hasCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemPinned(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (saveFiles && activity.hasCachedFile(cacheItem.fileName)) {
									activity.cacheService.setItemPinned(url, true);
								}
								else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changes = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changes;
		}

		@Override
		protected void onPostExecute(Boolean changes) {
			// A cancelled task does not touch the list, so onStop's cancel prevents a late redraw.
			if (! isCancelled()) {
				if (changes) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	};

	/* package */ void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the fetch state at once; the UI work is posted to the main-thread handler because
		// the metadata callbacks may call this from another thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(Dlg.TRACK_INFO_PROGRESS);
					StringBuilder sb = null;
					// Info identical to TrackInfo2.empty() is handled like null: only the item
					// title is shown and the status block is empty.
					if (info != null
							&& info != TrackInfo2.empty()) {
						String cr = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// With a song title the dialog title becomes the item title, two line
							// breaks, then the song title; otherwise the item title alone.
							trackInfoTitle = item.title + cr + cr + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// The status section lists online or offline, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						sb = new StringBuilder()
							.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
							.append(cr)
							.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
							.append(cr)
							.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
							.append(cr)
							.append(getString(R.string.metadata_max_listeners, info.maxListeners))
							.append(cr)
							.append(getString(R.string.metadata_bitrate, info.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						sb = new StringBuilder().append("");
					}
					trackInfoShoutcast = sb.toString();
					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections; the description comes from the item and the scroll starts at
					// the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Dlg.TRACK_INFO);
					hasTrackTitleChanged(item.uri);
				}
			});
		}
	}

}
