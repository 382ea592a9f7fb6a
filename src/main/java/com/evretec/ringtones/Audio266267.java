/*
 * Runs a soundboard screen that lists bundled audio tracks, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it, or
 * view its track info. The playlist is either built directly from resource arrays or loaded and
 * expanded by a playlist manager service, which answers through local broadcasts that are received
 * by receivers registered in onStart and unregistered in onStop. Repeat and shuffle modes are
 * stored in shared preferences and pushed to both the playlist and the service. Setting a sound
 * runs a chain of write-settings check, storage permission and then setAsSound, with
 * pendingRequestCode and pendingPosition carrying the request across dialogs and callbacks.
 * Playback is stopped when the user leaves or the activity is destroyed, but not across a
 * configuration change.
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

import com.evretec.ringtones.CacheItem.CacheState;
import com.evretec.ringtones.Playlist.AdvanceReason;
import com.evretec.ringtones.Playlist.PlaylistSource;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter rows.
 */
public class Audio266267 extends AndromoActivity
							implements View.OnClickListener,
										PlaylistAdapter.ItemClickListener,
										PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about reachability with the "material"
	 * argument.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background pass that reconciles each playlist item's cache-service entry with the files on
	 * disk and with what the audio service is playing. It returns whether any entry changed, so
	 * onPostExecute redraws the list only when needed. The activity field must be set before
	 * execute, because it is dereferenced without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio266267 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// The loops below read activity.playlist again on each step, so the playlist must not
			// be replaced while the task runs.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// playing means the service holds a playlist matching this one; otherwise the
					// placeholder from AudioItem.empty() is the item each entry is compared
					// against.
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingItem = playing ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// The loop stops early once the task is cancelled, so changed may then reflect
					// only the items visited so far.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean current = item.matches(playingItem);
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								// A pinned entry stays pinned only while caching is enabled and
								// its named file exists under the cache path; an empty or null
								// file name unpins it.
								if (cacheItem.pinned) {
									boolean usable = cacheEnabled &&
														activity.cacheService != null &&
														cacheItem.fileName != null &&
														cacheItem.fileName.length() > 0 &&
														(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
									if (!usable) {
										activity.cacheService.setItemPinned(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean usable = cacheEnabled && activity.cacheService != null &&
															cacheItem.fileName != null &&
															cacheItem.fileName.length() > 0 &&
															(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
									if (usable) {
										activity.cacheService.setItemPinned(key, true);
									}
									else {
										activity.cacheService.setItemStatus(key, CacheState.NONE);
									}
									changed = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when auto-download is on,
								// and only for cacheable items that are not streams.
								if (autoDownload && cacheState == CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.type.isStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark is cleared to STOPPED unless
									// this playlist is the service's and the item is its current
									// track.
									boolean stopped = !playing || !current;
									if (stopped) {
										activity.cacheService.setItemStatus(key, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// For the current track of the service's playlist, the entry mirrors
							// the player: STREAMING or PLAYING while playing, PAUSED when paused.
							// Any other player state skips the write through continue.
							if (playing && current) {
								CacheState status;
								if (activity.audioService.isPlaying()) {
									status = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused()){
									status = CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.cacheService.setItemStatus(key, status);
								changed = true;
							}
						}
					}
				}
				else {
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.hasItem(key)) {
								boolean usable;
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if (cacheItem.pinned) {
									usable = cacheEnabled &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
									if (!usable) {
										activity.cacheService.setItemPinned(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									usable = cacheEnabled &&
												activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
									if (usable) {
										activity.cacheService.setItemPinned(key, true);
									}
									else {
										activity.cacheService.setItemStatus(key, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a Boolean on every path, so the cast holds.
			Boolean changed = (Boolean) result;
			// No redraw when the task was cancelled, nothing changed, or the list view does not
			// exist yet.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * Reacts to the playlist manager's replies to the LOAD and EXPAND requests sent by
	 * loadPlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the new playlist goes to the
				// service only when the service has no playlist or is on one matching the old
				// list, so playback of another playlist is not disturbed.
				boolean autoplay = (audioService != null &&
									(audioService.getPlaylist() == null ||
									audioService.getPlaylist().matches(playlist)));
				// Modes are read before the swap so the incoming playlist takes the stored
				// preferences rather than whatever it was saved with.
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio266267_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setCurrentPlaylistRefresh(playlist);
					refreshList();
					// A loaded playlist is written back at once; the expand branch below does not
					// save here, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updateIndicators();
					initPlayerControls();
					refreshCacheStatus();
				}
			}
			else if ("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the playlist from the resource arrays.
				expandPlaylist();
			}
			else if ("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoplay = (audioService != null &&
									(audioService.getPlaylist() == null ||
									audioService.getPlaylist().matches(playlist)));
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio266267_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setCurrentPlaylistRefresh(playlist);
					refreshList();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					refreshCacheStatus();
				}
				// The spinner stops whether or not the manager produced a playlist.
				stopRefreshAnimation();
			}
			else if ("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra holds a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other string.
				String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING has an effect: it stops the refresh spinner started by
					// expandPlaylist.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
			refreshCacheStatus();
		}
	}
	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist, so another
	 * screen's playback does not touch this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				// A state change redraws every row of the list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				// With a seek bar the position goes to it and to the time label; without one
				// initPlayerControls is called instead.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				initPlayerControls();
			}
			else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingText();
			}
			else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				// The error text replaces the track title and, through setTrackTitle, is kept in
				// statusText so it survives recreation.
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
			if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Repeat and shuffle modes live in this named preferences file; the list scroll position uses
	 * getPreferences, the activity's own file, instead.
	 */
	private static final String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "SHUFFLE_MODE";
	/**
	 * -1 means not yet read; onCreate fills it from ThemeHelper, and the share fallback passes it
	 * to ThemeHelper.getAppName.
	 */
	int themeColor = -1;
	private String statusText;
	/**
	 * Set by serviceConnection and cleared in onDestroy; most callers check it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private View trackInfoView;
	int scrollPosition;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched for the wait dialog; it is saved as "GettingTrackInfo", and
	 * its presence on restore makes onCreate load with a max age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Set by the stream info callback for error statuses -3 and -1; isNewError compares a track
	 * uri against it, and it is saved under "LastBad7Html".
	 */
	volatile String lastError;
	/**
	 * Whether the track resources need the playlist manager; it gates loading in onCreate, saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service connects or the list refreshes, and
	 * the flag is then cleared.
	 */
	private boolean pendingStart;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy and
	 * onUserLeaveHint do not stop playback during a configuration change.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True only while a spinner start is waiting for the refresh menu item to exist;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean refreshActive;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be shown; it is saved and restored so the dialog
	 * contents survive recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistSource;
	private int toolbarColor;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int flagsOne = -536870913;
	private int flagsTwo = -536870913;
	/**
	 * serviceStarted guards against binding a second time before the connection callback arrives;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Fixed menu switches: ringtone, notification and alarm entries are offered, while the share
	 * entry and the share action are off, so context group 4 is never added and the share item is
	 * removed.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = false;
	private boolean showShareAction = false;
	/**
	 * True while the time label is hidden by the blinker.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	/**
	 * Track index from the "AutoPlayTrack" extra on first creation, -1 for none; whichever of
	 * onServiceConnected and refreshList runs first consumes it, and then it is reset to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// audioService can still be null here, which the check two lines down handles.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;
			initPlayerControls();
			if (playlist == null || audioService == null) return;
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service without tracks takes this playlist; setAutoPlay receives the result of
			// refreshCacheStatus, which is false.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(refreshCacheStatus());
			}
			else {
				// When the service already holds an equal playlist, the activity adopts the
				// service's instance so both share the current index and state; a different
				// playlist in the service is left untouched.
				if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(refreshCacheStatus());
					refreshCacheStatus();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			refreshCacheStatus();
			// A queued autoplay index wins over pendingStart; both are cleared so each fires once.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingStart = false;
			}
			else if (pendingStart) {
				playTrack(0);
				pendingStart = false;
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
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266267_cache.dat");
			refreshCacheStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistSource = null;
			refreshCacheStatus();
		}
	};
	/**
	 * Each tick flips the time label's visibility. Starting from false, the first tick hides the
	 * label and sets blinkVisible, and the second shows it again and clears it.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView == null) {
						return;
					}
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
						blinkVisible = false;
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
						blinkVisible = true;
					}
				}
			}
	);
	/**
	 * Reposts itself every second while the service is playing, and stops rescheduling once
	 * playback pauses or stops, so it must be posted again when playback resumes. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int currentPos = audioService.getCurrentPosition();
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.format(currentPos));
				}
				else {
					seekBar.setProgress(currentPos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
				return;
			}
			initPlayerControls();
		}
	};
	/**
	 * Builds the text for listening_to. A title is followed by any of artist, album and year in
	 * parentheses, comma-separated; for example title "Bell", artist "Band" and year "Y" give
	 * "Bell (Band, Y)". A remote item then gets a space and its uri. Without a title only the uri
	 * is used, and an item with neither yields an empty argument.
	 */
	private String buildListeningText(AudioItem item) {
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
				StringBuilder sb = new StringBuilder();
				sb.append(title);
				if (hasArtist || hasAlbum || hasYear) {
					sb.append(" (");
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ");
							sb.append(album);
							if (hasYear) {
								sb.append(", ");
								sb.append(year);
							}
						}
						else if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (hasAlbum) {
						sb.append(album);
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
				}
				if (item.isRemote()) {
					String url = item.uri;
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(url);
				}
				text = sb.toString();
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If permission was granted and a request is pending, the
	 * request continues to the storage-permission step; if not, the pending request is dropped.
	 * super is called for every code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingPosition != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View button) {
		if (button != null) {
			int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed to the service before the play intent, which starts
					// at the current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist it moves tracks itself; otherwise only the
				// playlist's index moves and the list is redrawn, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				final ShuffleMode newShuffleMode;
				final String msg;
				// Shuffle toggles between its two modes, and each change shows its own toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					newShuffleMode = ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else {
					newShuffleMode = ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newShuffleMode, msg);
			}
			else if (id == R.id.indicator_repeat) {
				RepeatMode newRepeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (newRepeatMode) {
					case OFF:
						newRepeatMode = RepeatMode.ONE_TRACK;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newRepeatMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newRepeatMode = RepeatMode.OFF;
						setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the context menu
	 * groups. The permission request reuses the code, so onRequestPermissionsResult can map it
	 * back to a sound type. The pending fields are set first, because the rationale dialog and the
	 * permission callback read them later.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
											  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog requests the permission on OK; cancel, back, or any other
			// button drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio266267.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(
						this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// With the permission already held, the sound is set now and the pending request is
			// cleared.
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Asks the manager to load the saved json; expiryTime is the maximum age in milliseconds. The
	 * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
	 */
	private void loadPlaylist(long expiryTime) {
		Intent intent = new Intent("com.evretec.ringtones.Audio266267.PlaylistManager.action.LOAD", null, this, Audio266267_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266267_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime);
		startService(intent);
	}
	/**
	 * Result path for stream metadata. It clears the task and pending item, then posts the dialog
	 * work to the handler so it runs on the thread that created the activity. A non-empty song
	 * title is shown below the item title after a blank line.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					if (info != null && info != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + newline + newline + info.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A non-zero info.status is shown as online, and zero as offline.
						sb.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newline);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackShoutcast = sb.toString();
					}
					else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					scrollPosition = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewError(item.uri);
				}
			});
		}
	}
	/**
	 * Pushes the mode to the service, the playlist and the preferences; commit writes
	 * synchronously. One Toast is reused so rapid taps replace its text instead of queueing
	 * toasts, and a null message, as passed from the options menu, shows nothing.
	 */
	private void setRepeatMode(RepeatMode newRepeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, newRepeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}
	/**
	 * Same pattern as setRepeatMode, for the shuffle mode and its preference key.
	 */
	private void setShuffleMode(ShuffleMode newShuffleMode, String msg) {
		if (audioService != null) {
			audioService.setShuffleMode(newShuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, newShuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	/**
	 * Both buttons share one listener, which is why callers switch on which.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	// These hooks do nothing in this activity.
	private static boolean initPlayerControls() {
		return false;
	}
	private static boolean updateNowPlayingText() {
		return false;
	}
	private static boolean refreshCacheStatus() {
		return false;
	}
	private static boolean updateIndicators() {
		return false;
	}
	/**
	 * True when the uri is non-null and differs from the last recorded error value; a null uri
	 * never counts as new.
	 */
	private boolean isNewError(String html) {
		return html != null && !html.equals(lastError);
	}
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Opens the system write-settings page for this package with request code 50; onActivityResult
	 * continues or drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}
	// Hands the new playlist to the service, keeping the track the service is on when the playlist is the same.
	private void setCurrentPlaylistRefresh(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist matches the current one, only the playback state is
				// copied. Otherwise the service's index is kept if the new playlist has the same
				// item there, or else the item is looked up by identity and then by uri; for
				// example, a service on index 3 whose track now sits at index 5 leaves the new
				// playlist on 5. An invalid index leaves the new playlist's own index unchanged.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// The service is playing an unrelated playlist, so nothing is handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new instance takes the service's playback state so its rows show the right
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	/**
	 * Before API 23 there is no runtime write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Each entry uses the track position as its item id and the action as its group id (1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. The
	 * ringtone entry needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Throws for any type other than the three RingtoneManager types; callers pass only those.
	 */
	private String getTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	/**
	 * The view lookup is cached, and statusText keeps the text for onSaveInstanceState.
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
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * The index is set before the adapter lookup, and the item comes from the adapter at the same
	 * position. Without a service only the index moves. If the service is not bound yet, the play
	 * intent is also used to bind it. titleView is cleared so the next setTrackTitle looks the
	 * view up again.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(position)) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Requires mounted external storage. Streams are rejected, and so is a ringtone on a device
	 * without a phone radio. Otherwise SetRingtoneService receives the item, the playlist folder
	 * and the type; its broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this,
								       getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
								       Toast.LENGTH_LONG)
								.show();
					}
					else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Yields "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}
	/**
	 * Seeds the manager's current playlist with an empty named playlist carrying the modes and
	 * this class name, then passes the resource array ids so the manager fills and saves it. The
	 * reply arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evretec.ringtones.Audio266267.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266267_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio266267/playlist_67";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio266267_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266267_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266267_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266267_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266267_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266267_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards. A pending autoplay
	 * starts only when the service is stopped, or is paused on another playlist; otherwise the
	 * request is dropped. Without a playlist or a service the requests stay for
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266267));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingStart = false;
				return;
			}
			if (pendingStart) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				pendingStart = false;
				return;
			}
		}
	}
	/**
	 * Stored preference first, then the playlist, then the service, then OFF. readRepeatMode
	 * already defaults to OFF when the key is unset, so the fallbacks only apply when no
	 * preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
	 * name.
	 */
	private RepeatMode readRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs != null
				? RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name())) : null;
	}
	private ShuffleMode readShuffleMode() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs != null
				? ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name())) : null;
	}
	/**
	 * Scrolls to the "listIndex" saved by saveListPosition, or to the top when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible; it is stored as 0 so the restore scrolls to the
			// top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having a phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Without the menu item yet, refreshActive stays true so onCreateOptionsMenu starts the
	 * spinner later; once the item is expanded the flag is false.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}
		refreshActive = pending;
	}
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshActive = false;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id is the track position and group id the action, as set up in
		// onCreateItemContextMenu.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (showRingtoneMenu) {
							// Without write-settings permission the settings screen comes first,
							// and onActivityResult resumes the request.
							if (!canWriteSettings()) {
								requestWriteSettingsPermission(1, position);
							}
							else {
								setRingtoneWithPermission(1, position);
							}
						}
						break;
					case 2:
						if (showNotificationMenu) {
							if (!canWriteSettings()) {
								requestWriteSettingsPermission(2, position);
							}
							else {
								setRingtoneWithPermission(2, position);
							}
						}
						break;
					case 3:
						if (showAlarmMenu) {
							if (!canWriteSettings()) {
								requestWriteSettingsPermission(3, position);
							}
							else {
								setRingtoneWithPermission(3, position);
							}
						}
						break;
					case 4:
						if (showShareMenu) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem item1 = playlist.getItem(position);
								if (item1 != null) {
									String message = buildListeningText(item1);
									if (message.length() == 0) {
										message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, message);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					case 11:
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null &&
									item1.isCacheable() &&
									!item1.type.isStream()) {
								// Separate request codes keep the play and reload pending intents
								// distinct.
								int requestCode = RequestCodes.next();
								String title = item1.title;
								// The play intent carries everything needed to start this track
								// later: index, player type, playlist id, manager prefix, title,
								// and a pending intent that reloads the saved playlist.
								Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
								if (playlist != null) {
									playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
										Audio266267_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
								}
								Intent loadIntent = Audio266267_PlaylistManager.createLoadIntent(this, "Audio266267_playlist.json");
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									// With a bound cache service the download is requested
									// directly; otherwise the cache service is started with a
									// DOWNLOAD intent carrying the same autoplay intent.
									if (cacheService != null) {
										cacheService.download(item1.uri, false, true, pendingIntent);
									}
									else {
										Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.uri);
										intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
										intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									getEventName();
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
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null &&
									item1.isCacheable() &&
									!item1.type.isStream()) {
								// Download only, with no autoplay afterwards.
								if (cacheService != null) {
									cacheService.downloadFile(item1.uri);
								}
								else {
									Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.uri);
									intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;
					case 13:
						if (playlist != null && cacheService != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								cacheService.cancelDownload(item1.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						if (audioService != null &&
							playlist != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					case 17:
						if (audioService != null &&
								playlist != null &&
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					case 18:
						if (audioService != null &&
							playlist != null) {
							boolean refreshAdapter = false;
							// For the service's current track the player is reset as well; for any
							// other track only the cached size is zeroed, which needs the cache
							// service.
							if (playlist.matches(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position)) {
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								audioService.reset();
								if (cacheService != null) {
									cacheService.setItemSize(playlist.getUri(position), 0);
								}
								refreshAdapter = true;
							}
							else if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
								refreshAdapter = true;
							}
							if (refreshAdapter) {
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								if (cacheService != null) {
									// Without a bound cache service, a DELETE intent is sent to
									// start it instead.
									cacheService.deleteCachedFile(item1.uri);
								}
								else {
									Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item1.uri);
									startService(intent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null) {
				AudioItem item1 = playlist.getItem(position);
				if (item1 != null) {
					pendingItem = item1;
					showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266267_activity_title);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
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
		// Delegates to the shared themeChecker with the "material" argument.
		return themeChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Restores saved dialog and refresh state, then takes the playlist from one of three paths. If
	 * the manager is already busy, no new load starts and only the spinner is shown. An expandable
	 * playlist is loaded from json with a max age of a day, or 0 when a track-info dialog was
	 * showing or being fetched. Otherwise the playlist is built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266267_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}
		boolean restored = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastError = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track info fetch was in progress at save time.
			restored = (pendingItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on first creation, so recreation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingStart = false;
		if (!(Audio266267_PlaylistManager.isLoadingOrExpanding(this))) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266267_track_types, R.array.Audio266267_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long expiryTime;
				if (!showingTrackInfo && !restored) {
					expiryTime = DateUtils.DAY_IN_MILLIS;
				}
				else {
					expiryTime = 0L;
				}
				loadPlaylist(expiryTime);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio266267/playlist_67";
				builder = builder.addTracks(this,
						R.array.Audio266267_track_files,
						R.array.Audio266267_track_titles,
						R.array.Audio266267_track_descriptions,
						R.array.Audio266267_track_types);
				builder.source = PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// Only on first creation are the refresh flags derived here; otherwise the restored
			// values stand.
			if (savedInstanceState == null) {
				boolean playingFiles = Playlist.isExpandable(this, R.array.Audio266267_track_types, R.array.Audio266267_track_files);
				playlistExpandable = playingFiles;
				needRefreshAction = playingFiles;
			}
			if (Audio266267_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation is what onPause compares against to tell leaving from rotating.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}
	private int initialRotation = -1;
	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
	/**
	 * Managed dialogs are built once per id and refilled in onPrepareDialog on each show;
	 * removeDialog discards one so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo so the dialog is not
								// restored after recreation.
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
			case DIALOG_WAIT_FOR_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Audio266267.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait dialog stops a running fetch and drops the pending
						// item.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider and text are shown together when the value is
				// non-empty and hidden together otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = trackInfoView.findViewById(R.id.title_text);
					if (text != null)
						text.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line2 = trackInfoView.findViewById(R.id.artist_line);
					TextView text2 = trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line2 != null) {
							line2.setVisibility(View.VISIBLE);
						}
						if (text2 != null) {
							text2.setText(trackArtist);
							text2.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line2 != null) {
							line2.setVisibility(View.GONE);
						}
						if (text2 != null) {
							text2.setVisibility(View.GONE);
						}
					}
					View heading3 = trackInfoView.findViewById(R.id.album_heading);
					View line3 = trackInfoView.findViewById(R.id.album_line);
					TextView text3 = trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading3 != null) {
							heading3.setVisibility(View.VISIBLE);
						}
						if (line3 != null) {
							line3.setVisibility(View.VISIBLE);
						}
						if (text3 != null) {
							text3.setText(trackAlbum);
							text3.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading3 != null) {
							heading3.setVisibility(View.GONE);
						}
						if (line3 != null) {
							line3.setVisibility(View.GONE);
						}
						if (text3 != null) {
							text3.setVisibility(View.GONE);
						}
					}
					View heading4 = trackInfoView.findViewById(R.id.year_heading);
					View line4 = trackInfoView.findViewById(R.id.year_line);
					TextView text4 = trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading4 != null) {
							heading4.setVisibility(View.VISIBLE);
						}
						if (line4 != null) {
							line4.setVisibility(View.VISIBLE);
						}
						if (text4 != null) {
							text4.setText(trackYear);
							text4.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading4 != null) {
							heading4.setVisibility(View.GONE);
						}
						if (line4 != null) {
							line4.setVisibility(View.GONE);
						}
						if (text4 != null) {
							text4.setVisibility(View.GONE);
						}
					}
					View heading5 = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line5 = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView text5 = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading5 != null) {
							heading5.setVisibility(View.VISIBLE);
						}
						if (line5 != null) {
							line5.setVisibility(View.VISIBLE);
						}
						if (text5 != null) {
							text5.setText(trackShoutcast);
							text5.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading5 != null) {
							heading5.setVisibility(View.GONE);
						}
						if (line5 != null) {
							line5.setVisibility(View.GONE);
						}
						if (text5 != null) {
							text5.setVisibility(View.GONE);
						}
					}
					View heading6 = trackInfoView.findViewById(R.id.description_heading);
					View line6 = trackInfoView.findViewById(R.id.description_line);
					TextView text6 = trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading6 != null) {
							heading6.setVisibility(View.VISIBLE);
						}
						if (line6 != null) {
							line6.setVisibility(View.VISIBLE);
						}
						if (text6 != null) {
							text6.setText(trackDescription);
							text6.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll is applied after the dialog has been
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, scrollPosition);
									}
								});
							}
						}
					}
					else {
						if (heading6 != null) {
							heading6.setVisibility(View.GONE);
						}
						if (line6 != null) {
							line6.setVisibility(View.GONE);
						}
						if (text6 != null) {
							text6.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Preparing the wait dialog starts the fetch. Streams fetch metadata unless their uri
			// equals lastError; assets read tags from the asset file; all other items use the
			// remote task. Without a pending item, the dialog is dismissed with a toast, posted
			// because the dialog is still being prepared.
			case DIALOG_WAIT_FOR_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
								Toast.makeText(Audio266267.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
					return;
				}
				if (item.type.isStream()) {
					if (isNewError(item.uri)) {
						pendingItem = item;
						StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
							@Override
							public void onMetadata(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
							@Override
							public void onError(String html, int status) {
								// Only statuses -3 and -1 record the error; other failures leave
								// lastError unchanged.
								if (status == -3 || status == -1) {
									lastError = html;
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else {
						// For a uri already recorded as an error, no request is made and only the
						// title and description are shown.
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo tags) {
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
							pendingItem = null;
							trackTitle = item.title;
							if (tags != null) {
								trackArtist = tags.artist;
								trackAlbum = tags.album;
								trackYear = tags.year;
							}
							else {
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = item.description;
							scrollPosition = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String subdir = playlist != null ? playlist.folder : null;
							if (subdir != null && !"".equals(subdir)) {
								// A playlist folder is prefixed, so folder "sounds" and uri
								// "bell.mp3" open "sounds/bell.mp3".
								filename = subdir + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
										pendingItem = null;
										trackInfoTask = null;
										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										scrollPosition = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
				break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				// OFF is the default check; only ONE_TRACK and ALL_TRACKS pick another item.
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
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
	 * Codes 1 to 3 are those passed by setRingtoneWithPermission; a denial does nothing. The
	 * pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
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
		// The refresh item is kept only for an expandable playlist, and a deferred spinner is
		// started once the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshActive) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items fall through to the superclass when there is no playlist.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null)
				setRepeatMode(RepeatMode.OFF, null);
				else
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				if (playlist != null)
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				else
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				if (playlist != null)
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				else
				handled = false;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can return to it
				// after the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				String message = "";
				// Built from the service's now-playing text when it has a current track, ignoring
				// the no_track placeholder, with a remote uri appended. Otherwise it comes from
				// the playlist's current item, and the app name is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, currentTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildListeningText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}
	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			// stop playback unless the screen is only rotating
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// If display is null or initialRotation stayed -1, playback is never stopped here.
				if (initialRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		saveListPosition();
		// Ends the configuration-change window opened by onRetainCustomNonConfigurationInstance.
		configChanging = false;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Stops playback unless a configuration change is under way, and cancels any running info
	 * fetch.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Binds SoundboardService once with the START action. Each receiver is registered only when
	 * null, matching the unregistering in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266267.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}
	/**
	 * After returning from the background, the manager's recorded status decides the next step:
	 * EXPANDED expands again, SAVED loads with a day's max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio266267_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Marks a configuration change so onDestroy keeps playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate; the scroll offset is read live from the dialog's
	 * scroll view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastError);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollPosition = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollPosition);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !(Audio266267_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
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
		// View references are dropped so they are looked up again after restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * The playlist travels through the manager's static current playlist, not the intent, so
	 * setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evretec.ringtones.Audio266267.PlaylistManager.action.SAVE", null, this, Audio266267_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266267_playlist.json");
		Audio266267_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	@Override
	protected void onToolbarSwatchReady(int color, final int titleColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}
	/**
	 * Leaving through home or a similar action stops playback unless a configuration change is
	 * under way.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
