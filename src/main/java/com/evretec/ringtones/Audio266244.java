/*
 * Shows a soundboard screen that lists a playlist of audio tracks in a RecyclerView, plays them
 * through a bound audio service, and lets the user set a track as ringtone, notification or alarm
 * sound through SetRingtoneService. The playlist is built directly from resource arrays in
 * onCreate, unless Playlist.isExpandable says otherwise. In that case Audio266244_PlaylistManager
 * loads, expands and saves it, and reports back through local broadcasts that
 * PlaylistManagerReceiver reads via getLoadedPlaylist. onStart binds the service and registers
 * three local receivers, and onStop saves, unbinds and unregisters them, so broadcasts are handled
 * only between those two calls. Shuffle and repeat modes are stored in a private SharedPreferences
 * file and pushed to both the local playlist and the service whenever they change. A track-info
 * dialog is filled by background tasks, and their results are kept in trackInfo fields that
 * survive recreation through the saved-instance Bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * onClick handles the transport and mode controls by view id. onItemClick and
 * onCreateItemContextMenu receive row events from the PlaylistAdapter that setupList installs with
 * this activity as both listeners.
 */
public class Audio266244 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;

	/**
	 * Private preference file that holds the two mode keys below. Values are stored as enum name()
	 * strings and read back with valueOf, so renaming an enum constant makes stored values
	 * unreadable.
	 */
	private final static String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the colour has not been resolved yet; onCreate replaces it with
	 * ThemeHelper.getThemeColor, and the share fallback passes it to ThemeHelper.getAppName.
	 */
	int themeColor = -1;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// BroadcastReceiver for communication with the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives state, position, now-playing, track and error broadcasts from the audio service
		 * once onStart has registered this receiver with the LocalBroadcastManager.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The service reports on whatever playlist it is playing, so nothing is updated unless
			// that is the same playlist as this screen's; an unbound service also returns here.
			if (!isCurrentPlaylistPlaying()) return;

			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				// Refresh the list of tracks
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				// Redraws every row so the list reflects the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)){
				// Update the progress bar
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing, and the same value
					// drives both the seek bar and the formatted time text.
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					// The time view is looked up lazily and cached; onStop clears titleView and
					// seekBar but not this field.
					if (currentTimeView == null) {
						currentTimeView = findViewById(
								R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(time);
					}
				}
			} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do

			} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do

			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				// showTrackTitle also stores the message in statusText, so onSaveInstanceState
				// keeps it and onCreate shows it again after recreation.
				String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showTrackTitle(errorMessage);
				}
			}
		}
	}

	// BroadcastReceiver for communication with the PlaylistManagerService
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A saved playlist was read by the manager. startNewTrack is computed against the old
			// playlist before it is replaced, and is true when the service has no playlist yet or
			// holds the same list as this screen.
			if ("com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service is using this playlist
				boolean startNewTrack = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Take over the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before playlist is replaced, so the loaded list takes the
				// stored preference (or the old list's modes) in place of whatever was saved with
				// it.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio266244_PlaylistManager.getLoadedPlaylist();
				// A null result leaves the current playlist, list and service untouched.
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// May carry the service's current track index over to the new list and hand
					// the list to the service; it does nothing while the service is unbound.
					setLoadedPlaylistState(playlist);

					// Update the list
					setupList();

					// Make sure to save the playlist
					savePlaylist();

					// Hand the playlist to the service if it uses this playlist
					if (startNewTrack) {
						// Gives the service the new object so that its current index and the
						// list's stay in step; playerType 1 matches the PLAYER_TYPE extra of 1
						// sent with play intents.
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

			} else if ("com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();

			} else if ("com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check whether the service is using this playlist
				boolean startNewTrack = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Take over the expanded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The expanded list is read through the same accessor as a loaded one; the mode
				// override and service hand-off follow the same order as for PLAYLIST_LOADED.
				Playlist newList = Audio266244_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// No SAVE is sent here, unlike the loaded case, because expandPlaylist already
					// asks the manager to save with SAVE_AFTER_EXPANDING set to true.
					setLoadedPlaylistState(playlist);

					// Update the list
					setupList();

					// Hand the playlist to the service if it uses this playlist
					if (startNewTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Stop the refresh animation now that expansion has completed
				stopRefreshAnimation();

			} else if ("com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action required

			} else if ("com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other non-null string.
				String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						// Only an expansion failure has visible state to undo, namely the refresh
						// action started by expandPlaylist.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default: break;
					}
				}
			}
		}
	}

	/**
	 * The three receivers are created and registered in onStart and unregistered and set to null
	 * in onStop, so a null field means the receiver is not registered.
	 */
	private AudioServiceReceiver  audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Dialog stuff
	View 				trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from the live
	 * view and onPrepareDialog scrolls back to it.
	 */
	int					trackInfoScrollY;
	String				trackInfoTitle;
	String				trackInfoAlbum;
	String				trackInfoArtist;
	String				trackInfoYear;
	String				trackInfoShoutcast;
	String				trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog; it is saved as a Parcelable, and
	 * onCreate treats a non-null value as an info dialog in progress.
	 */
	AudioItem			pendingItem;
	/**
	 * Task currently fetching track info; it is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask 		activeTask;
	/**
	 * Set from StreamInfoTask's onError for response codes -3 and -1, compared by isNewErrorHtml,
	 * and persisted under the LastBad7Html key.
	 */
	volatile String 	lastErrorHtml;

	// AudioService
	private AudioService					audioService;

	// AudioCacheService
	private AudioCacheService				cacheService;

	// Preferences
	private boolean							ringtoneEnabled         = true;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which
	 * onContextItemSelected branches act; with shareEnabled false, the share group is never added.
	 */
	private boolean                         notificationEnabled     = true;
	private boolean                         alarmEnabled            = true;
	private boolean							shareEnabled			= false;
	/**
	 * When false, onCreateOptionsMenu removes the share action entirely instead of just keeping it
	 * off the toolbar.
	 */
	private boolean                         shareInToolbar          = false;

	// Cache sync
	private Audio266244.CacheSyncTask loadTask;

	// Activity state
	private boolean							playlistExpandable;
	/**
	 * onCreate sets this to false; when true, setupList or onServiceConnected plays the first
	 * track once both the playlist and the service are available.
	 */
	private boolean							autoPlayFirst;
	/**
	 * onPause clears this, and the retain callback runs after onPause during a configuration
	 * change, so it is true only in the onDestroy that follows such a change; onDestroy and
	 * onUserLeaveHint then leave playback running.
	 */
	private boolean							retainingInstance;
	private boolean							cacheBound;
	/**
	 * Together with pendingTrackIndex, this remembers which sound type and row were requested
	 * across a permission dialog or the system settings screen. -1 means nothing is pending, and
	 * every outcome resets both fields.
	 */
	private int								pendingRequestCode = -1;
	private int								pendingTrackIndex = -1;
	/**
	 * Row index from the AutoPlayTrack start extra, -1 when none. Whichever of setupList and
	 * onServiceConnected first has both a playlist and a service consumes it.
	 */
	private int								autoPlayTrack = -1;

	// Playlist stuff
	protected RecyclerView					recyclerView;
	/**
	 * Used by saveListPosition and restoreListPosition to remember the first fully visible row.
	 */
	protected LinearLayoutManager			layoutManager;
	/**
	 * May be replaced by the service's own instance in onServiceConnected, so that the screen and
	 * the service share one current index.
	 */
	private Playlist						playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader 					pendingLoader;

	// MenuItem
	private MenuItem refreshMenuItem;

	// UI state
	private boolean							startProgressWhenReady;
	/**
	 * Records that the refresh action should appear in the options menu. It is true whenever the
	 * playlist is expandable, and is saved across recreation.
	 */
	private boolean                         needRefreshAction;
	/**
	 * True while the info dialog should be shown; its OK and cancel handlers clear it, and it
	 * decides the playlist staleness passed in onCreate.
	 */
	boolean									showingTrackInfo;

	// Status
	private String   						statusText;

	// UI
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Background colour reported by onToolbarSwatchReady; -1 reports are ignored.
	 */
	private int toolbarColor;

	// App state
	private Toast                           toast = null;
	private int                             defaultFlagsA = -536870913;
	private int                             defaultFlagsB = -536870913;
	/**
	 * serviceStarted is set before bindService and serviceBound only in onServiceConnected, so a
	 * bind that is still in flight is not started a second time; onStop resets both after
	 * unbinding.
	 */
	private boolean                         serviceBound = false;
	private boolean                         serviceStarted = false;

	/**
	 * Updates the seek bar and time text from the service's position, then reposts itself through
	 * the seek bar after 1000 ms for as long as the service reports that it is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) return;
			int position = audioService.getPosition();
			String time;
			// A position of -1 from the service still goes to the seek bar, but the text shows
			// 0:00 instead of a formatted time.
			if (position != -1) {
				seekBar.setProgress(position);
				time = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(position);
				time = "0:00";
			}
			if (currentTimeView == null) {
				currentTimeView = findViewById(
						R.id.time_current);
			}
			if (currentTimeView != null) {
				currentTimeView.setText(time);
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Toggles the visibility of the current time
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time view. Starting from false, the first tick makes it INVISIBLE and
	 * sets the flag to true, and the next makes it VISIBLE again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = View.VISIBLE;
				if (blinkVisible) {
					currentTimeView.setVisibility(visibility);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread, where dialogs may be removed and shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the display rotation; onPause compares against it to tell a rotation
	 * from leaving the screen.
	 */
	private int initialRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266244_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsPermission. The permission is queried again instead of reading
		// resultCode; if it was granted, the pending request goes on to the storage-permission
		// step, otherwise it is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// A null view is ignored.
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this activity's playlist to the service first, then starts at
				// the playlist's current index, or at 0 when there is no playlist.
				String action = audioService.getPlayAction();
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				String action = audioService.getPauseAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this list, the service moves tracks; otherwise only the local
			// playlist cursor moves and the rows redraw, without any playback.
			if (isCurrentPlaylistPlaying()) {
				String action = audioService.getPrevAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				String action = audioService.getNextAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					// MANUAL tells the playlist that the user advanced it, rather than the end of
					// a track.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			String msg;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				msg = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				msg = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, msg);
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String msg;
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
			// the new mode.
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, msg);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, msg);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, msg);
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position, because onCreateItemContextMenu passes position as
		// the id, and the group id selects the action; an id of -1 is passed to the superclass.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Group 6 is handled before the switch. It stores the item and shows the progress dialog,
		// and onPrepareDialog then starts the info fetch for pendingItem.
		if (groupId == 6) {
			// Show the track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Set as ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				// Set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				// Set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// Builds a plain-text share message for the row's item, falling back to the app
				// name when the message is empty.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildListeningText(audioItem);
							if (message.length() == 0) {
								String playlistTitle = ThemeHelper.getAppName(Audio266244.this, themeColor);
								message = getString(R.string.listening_to, playlistTitle);
							}

							// Create the ACTION_SEND intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio266244.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio266244.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				// Download the track and play it once it is cached
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only remote items that are not live streams can be cached; anything else is
					// silently ignored.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent distinct, since
						// PendingIntents with the same code and an equal intent are treated as the
						// same one whatever their extras.
						int code = RequestCodes.next();
						String trackTitle = audioItem.title;
						// This intent goes straight to AudioService with the PLAY action, the row
						// index, the playlist id, the manager's action prefix and, when present,
						// the title.
						Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
								Audio266244.this, AudioService.class);
						playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
						if (playlist != null) {
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
						}
						String playlistManagerPrefix = Audio266244_PlaylistManager.getActionPrefix();
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
								playlistManagerPrefix);
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.evretec.ringtones.extra.TITLE", trackTitle);
						}

						// The manager's load intent travels as an extra, wrapped in its own
						// PendingIntent with another fresh request code.
						Intent loadIntent = Audio266244_PlaylistManager.newLoadIntent(this, PLAYLIST_NAME);
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent requestIntent = PendingIntent.getService(this, code,
								playIntent, 0);
						if (requestIntent != null) {
							if (cacheService != null) {
								// With the cache service bound it is called directly; otherwise
								// AudioCacheService is started with a DOWNLOAD intent that carries
								// the same PendingIntent as its autoplay target.
								cacheService.download(audioItem.uri, false, true, requestIntent);
							} else {
								// Add the URL to the queue and play it when the file is cached
								Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
								intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", requestIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio266244.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Start downloading without playing
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// The same eligibility rule as the download-and-play case, but the download is
					// queued without any playback afterwards.
					boolean canDownload = (audioItem != null && audioItem.isRemote()
							&& !audioItem.type.isLiveStream());
					if (canDownload) {
						if (cacheService != null) {
							// Add the URL to the queue
							cacheService.downloadFile(audioItem.uri);
						} else {
							// Add the URL to the queue through the service
							Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: {
				// Remove the track from the cache
				if (playlist == null || cacheService == null) break;
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			// Both groups play the row.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause the track if it is the current one
				pause:
				{
					// The labelled block exists only for its breaks. It pauses only when the
					// service's playlist is this one and the row is its current index, and it
					// turns off autoplay first.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							String action = audioService.getPauseAction();
							startService(new Intent(action, null, this, audioService.getClass()));
							break pause;
						} else break pause;
					} else break pause;
				}
				break;
			case 17:
				// Stop the track if it is the current one
				stop:
				{
					// Same rule as pause: the stop action is sent only for the current row of the
					// list the service is playing.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							String action = audioService.getStopAction();
							startService(new Intent(action, null, this, audioService.getClass()));
							break stop;
						} else break stop;
					} else break stop;
				}
				break;
			case 18: {
				// Reset the playback position of the track
				boolean refreshNeeded = false;
				// The service is reset only when the row is current, but the cache size of the
				// row's URI is set to 0 whenever the cache service is bound; either change redraws
				// the list.
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.reset();
						refreshNeeded = true;
					}
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
						refreshNeeded = true;
					}
					if (refreshNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// Delete the downloaded file
				if (playlist == null) break;
				// Deletes through the bound cache service, or through a DELETE intent to
				// AudioCacheService when it is not bound.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			}

			default:
				// Any unknown group goes to the superclass; every handled group returns true, even
				// when its guard did nothing.
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Bundle savedState = savedInstanceState;
		super.onCreate(savedState);

		// Must exist before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266244_activity_title);

		// Get the layout elements just once
		recyclerView = findViewById(R.id.recycler);

		// Use a linear layout manager
		recyclerView.setHasFixedSize(true);
		// The layout manager is also kept in a field so that the list position can be saved and
		// restored.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once here, unless something set it earlier.
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}
		boolean curShowingTrackInfo = false;
		// These keys mirror the ones written in onSaveInstanceState; a null bundle means a fresh
		// start.
		if (savedState != null) {
			curShowingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = curShowingTrackInfo;
			lastErrorHtml = savedState.getString("LastBad7Html");
			// A pending info fetch counts as showing track info for the staleness choice below,
			// although the field itself keeps the saved value.
			pendingItem = savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				curShowingTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			// Puts the last status or error back into the title view.
			if (statusText != null) showTrackTitle(statusText);

			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent startIntent = getIntent();
		// Start extras are read only on a fresh start, so recreation does not autoplay again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// While the manager is busy, no second load is started; its broadcast will deliver the
		// list. On a fresh start the refresh action is shown exactly when the playlist is
		// expandable.
		if (Audio266244_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio266244_track_types, R.array.Audio266244_track_files);
			}

			// If the playlist is still being expanded, show the progress indicator
			if (Audio266244_PlaylistManager.isExpanding(this)) {
				// A running expansion shows the refresh animation, deferred until the menu exists
				// when needed.
				startRefreshAnimation();
			}
		} else {
			// When the manager is idle and the list is not expandable, the playlist is built
			// synchronously from four resource arrays, using the same id as expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio266244_track_types, R.array.Audio266244_track_files);
			if (!playlistExpandable) {
				// Create the Playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio266244/playlist_44";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio266244_track_files,
						R.array.Audio266244_track_titles,
						R.array.Audio266244_track_descriptions,
						R.array.Audio266244_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				setupList();
			} else {
				// Load the playlist if necessary
				needRefreshAction = true;
				// While recreating around an info dialog, a max age of 0 is sent; otherwise it is
				// 24*60*60*1000 = 86,400,000 ms, one day, passed as MAX_AGE_MILLISECS.
				boolean rotating = (showingTrackInfo || curShowingTrackInfo);
				long staleness = rotating ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(staleness);
			}
		}

		// Allow the volume controls to adjust the media playback volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a content ad into the layout; onDelayedAdLoad repeats this.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display's initial rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Kept for onPause to compare against.
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 is the track-info view and dialog 3 the progress spinner. The inflated view is
		// kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its
		// fields.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Clearing the flag stops a closed dialog from being filled again
								// or restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner cancels the fetch and removes the dialog, so the
						// next showDialog(3) builds a fresh one.
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// Promotes the share action to the toolbar with a share icon.
		if (shareInToolbar) {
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
		// The refresh action is kept only when needed, and an animation requested before the menu
		// existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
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
		// Stops playback when the activity is really finishing; during a configuration change
		// retainingInstance is true and playback continues.
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying())
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
		}
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingItem = null;
		// Drops the service reference, which is no longer valid for this instance.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Mode items report unhandled when there is no playlist, so the superclass gets the event.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) setShuffleMode(shuffleMode, null);
				else handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) setShuffleMode(shuffleMode, null);
				else handled = false;
				break;
			}
			case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;
			case R.id.refresh:
				// Saving first lets setupList, after PLAYLIST_EXPANDED, scroll back to the same
				// row.
				saveListPosition();		// Preserve the current position in the list
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share: {
				String message = "";
				// Prefers the service's now-playing title, skipping the placeholder equal to
				// no_track, and appends the URI for web links. Otherwise it uses the local current
				// item, and finally the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingTitle();
					if (title != null && title.length() > 0 && !title.equals(
							getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (message.length() > 0) message += " ";
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					Playlist playlist = this.playlist;
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildListeningText(audioItem);
				}
				if (message.length() == 0) {
					String playlistTitle = ThemeHelper.getAppName(this, themeColor);
					message = getString(R.string.listening_to, playlistTitle);
				}

				// Create the ACTION_SEND intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				break;
			case R.id.goto_current_track:
				// Only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				break;
			default:
				handled = false;
		}
		// The superclass is consulted only for events left unhandled here.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Stops playback when leaving the screen but not on rotation. For example, with an initial
		// rotation of 0 and a landscape rotation of 1, the old instance sees 1 != 0 in onPause and
		// leaves playback running.
		super.onPause();

		// Stop playback unless the display is rotating
		if (audioService != null) {
			if (audioService.isPlaying()) {
				Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
						.getDefaultDisplay();
				if (display != null) {
					int currentRotation = display.getRotation();
					if (initialRotation == currentRotation) {
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
			}
		}

		// Save the list position so we can return to the same place
		saveListPosition();
		// Reset here so that only a retain call arriving after this pause marks a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled each time it is shown. An empty field hides its heading, divider
		// and text, and an empty title falls back to track_has_no_title.
		if (id == 2) {
			View headerView, dividerView;
			TextView textView;
			// Skips filling when the dialog was closed or its view was never inflated.
			if (!showingTrackInfo || trackInfoView == null) return;

			// Fill in the fields: title, artist, album, year, stream status and description
			textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = trackInfoTitle;
				if (title == null || title.length() == 0)
					title = this.getString(R.string.track_has_no_title);

				textView.setText(title);
			}

			headerView = trackInfoView.findViewById(R.id.artist_heading);
			dividerView = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (dividerView != null) dividerView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			} else {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.album_heading);
			dividerView = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (dividerView != null) dividerView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			} else {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.year_heading);
			dividerView = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (dividerView != null) dividerView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			} else {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (dividerView != null) dividerView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			} else {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.description_heading);
			dividerView = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (headerView != null) headerView.setVisibility(View.GONE);
				if (dividerView != null) dividerView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			} else {
				if (headerView != null) headerView.setVisibility(View.VISIBLE);
				if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(
							R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog has laid out its
						// content.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			// A final local copy lets the callbacks below use the item after the field has been
			// cleared.
			final AudioItem pending = pendingItem;
			if (pending != null) {
				// Live streams query stream metadata. When isNewErrorHtml returns false, the query
				// is skipped and the dialog opens with TrackInfo2.empty().
				if (pending.type.isLiveStream()) {
					// Query the stream's metadata unless the last query returned this error
					if (isNewErrorHtml(pending.uri)) {
						pendingItem = pending;
						StreamInfoTask.MetadataCallback callback =
								new StreamInfoTask.MetadataCallback() {
									@Override
									public void onMetadata(TrackInfo2 metadata) {
										showTrackInfo(pending, metadata);
									}

									@Override
									public void onError(String errorHtml, int responseCode) {
										// Only response codes -3 and -1 are recorded in
										// lastErrorHtml; other errors leave it unchanged.
										if (responseCode == -3 || responseCode == -1) {
											lastErrorHtml = errorHtml;
										}
									}
								};
						StreamInfoTask asyncTask = new StreamInfoTask(callback);
						activeTask = asyncTask;
						asyncTask.execute(new String[]{pending.uri});
						return;
					}
					showTrackInfo(pending, TrackInfo2.empty());
					return;
				}
				pendingItem = pending;
				// Shared by the asset and remote tasks. A null info gives empty artist, album and
				// year, so those rows are hidden, and the info dialog replaces the spinner.
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						removeDialog(3);
						pendingItem = null;
						trackInfoTitle = pending.title;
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
						trackInfoDescription = pending.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						activeTask = null;
						Audio266244.this.showDialog(2);
					}
				};
				if (pending.isAsset()) {
					// Read the tags from the asset file
					AssetInfoTask asyncTask = new AssetInfoTask(callback);
					activeTask = asyncTask;
					try {
						String filename = pending.uri;
						// A non-empty playlist folder is prefixed: folder "sounds" with uri
						// "a.mp3" opens "sounds/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						// openFd throws IOException, for example when the asset is missing, which
						// leads to the fallback below.
						asyncTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						activeTask = null;
						pendingItem = null;
						// The fallback still shows the info dialog with just the title and
						// description, posted so the dialogs change after this prepare call
						// returns.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									pendingItem = null;
									activeTask = null;
									trackInfoTitle = pending.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = pending.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Read the tags from the remote file
				RemoteInfoTask asyncTask = new RemoteInfoTask(callback);
				activeTask = asyncTask;
				asyncTask.execute(new String[]{pending.uri});
				return;
			}
			// Without a pending item the spinner is removed and a toast explains that no info is
			// available.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Audio266244.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry that matches the current mode; any mode other than
		// ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		int itemId;
		if (item != null) {
			SubMenu submenu;
			if ((submenu = item.getSubMenu()) != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// Codes 1, 2 and 3 come from applySoundWithPermission, and code 3 maps to sound type 4.
		// The row comes from pendingTrackIndex stored before the request, and the pending state is
		// cleared after any code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, 4);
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

		// See if the playlist needs to be updated
		if (playlistExpandable) {
			// Runs only for expandable playlists.
			AdManager.reset();

			// Expand the playlist again if it was expanded, or load it if it was saved
			PlaylistStatus playlistStatus = Audio266244_PlaylistManager.readStatus(this);
			// EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
			// does nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long staleness = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(staleness);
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
		// Marks the coming destroy as part of a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is written only when set, so onCreate reads null for it otherwise.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The dialog's current scroll offset is read from the live view instead of the
				// field, and is stored only when the dialog is showing.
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

		// Set up the audio service connection
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already binding. The intent names SoundboardService
		// with a START action, and the connection treats the bound service as an AudioService.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Set up the local broadcast receivers

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.evretec.ringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evretec.ringtones.Audio266244.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// If the playlist manager is not currently running, save the playlist
		if (playlistExpandable && !Audio266244_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the cache synchronization task if it is still running
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// serviceStarted is reset as well, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views that are looked up lazily are dropped and looked up again after restart.
		titleView = null;
		seekBar = null;

		// Collapses the refresh action and clears any deferred start.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// -1 reports are ignored, keeping the previous colour.
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Handle pressing the HOME button or switching to the app list
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid rows get no menu. Each entry uses its group as the action and the row position
		// as the item id, which onContextItemSelected decodes; the ringtone entry appears only on
		// devices with phone service.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasCellularPhone()) {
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

	// Brings the cache states of the playlist's items up to date
	final class CacheSyncTask extends AsyncTask<Context, Integer, Boolean> {
		/**
		 * Read on the background thread by doInBackground, so it must be assigned before
		 * execute().
		 */
		Audio266244 activity;
		@Override
		protected final Boolean doInBackground(Context... contexts) {
			boolean modified = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean cacheAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// True when the service holds this list; only then can an item be the active
					// one.
					boolean currentTrackIsActive = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					AudioItem lastActiveItem = (currentTrackIsActive ?
							activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						final String uriStr = item.uri;
						boolean matchingItem = item.matches(lastActiveItem);
						if (activity.cacheService.hasItem(uriStr)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uriStr);
							// A pinned entry whose file is missing is unpinned. With the cache
							// disabled or no file name, cached stays false, so the entry is
							// unpinned as well.
							if (cacheItem.pinned) {
								// See if the file exists
								boolean cached = false;
								if (cacheAvailable && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
									cached = (new File(filePath)).exists();
								}
								// Update the status if the file isn't there
								if (!cached) {
									activity.cacheService.setItemPinned(uriStr, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// See if the file exists
								boolean cached = false;
								if (cacheAvailable && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
									cached = (new File(filePath)).exists();
								}
								// A DOWNLOADED entry becomes pinned when its file exists and is
								// reset to NONE otherwise; both count as a change.
								if (cached) {
									activity.cacheService.setItemPinned(uriStr, true);
								} else {
									activity.cacheService.setItemStatus(uriStr, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							// Resume queued downloads and reset items that are no longer playing
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads resume only when auto-download is allowed and the
							// item is remote and not a live stream.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// An entry left marked PLAYING or STREAMING that is not the
								// service's current item is set to STOPPED.
								if (!currentTrackIsActive || !matchingItem) {
									activity.cacheService.setItemStatus(uriStr, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}
						// Update the state of the active item
						if (currentTrackIsActive && matchingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uriStr, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uriStr, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uriStr, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							modified = true;
						}
					}
				} else {
					// Without a service, only the pinned and DOWNLOADED checks run, and unchanged
					// entries continue without setting modified.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						final String uriStr = item.uri;
						if (activity.cacheService.hasItem(uriStr)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uriStr);
							if (cacheItem.pinned) {
								// See if the file exists
								boolean cached = false;
								if (cacheAvailable && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
									cached = (new File(filePath)).exists();
								}
								if (cached) {
									continue; // Nothing changed
								}
								activity.cacheService.setItemPinned(uriStr, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// See if the file exists
								boolean cached = false;
								if (cacheAvailable && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
									cached = (new File(filePath)).exists();
								}
								if (cached) {
									activity.cacheService.setItemPinned(uriStr, true);
								} else {
									activity.cacheService.setItemStatus(uriStr, CacheItem.CacheState.NONE);
								}
							} else {
								// No change in cache status
								continue;
							}
							modified = true;
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Boolean modified) {
			// Runs on the UI thread and redraws only when the task finished uncancelled and
			// changed something.
			if (!isCancelled() && modified) {
				if (activity.recyclerView == null) return;
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	private static String getAnalyticsEventName() {
		// Evaluates to "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (artist, album, year)" using only the parts that are present, appending the
	 * URI for web links. For example, title "Bell", artist "Band" and album "Hits" give "Bell
	 * (Band, Hits)". Without a title it uses the URI alone, and the result is always wrapped in
	 * listening_to, even when empty.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				if (audioItem.isWebLink()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += audioItem.uri;
				}
				title = name;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	private void applySoundWithPermission(int requestCode, int position) {
		// Stored first so that onRequestPermissionsResult or the rationale dialog can find the row
		// after the permission flow.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain why the permission is needed, then request it if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
												int position) {
								// The positive button requests storage permission with the stored
								// request code; the negative button and any other choice drop the
								// pending request.
								switch (position) {
									case DialogInterface.BUTTON_POSITIVE:
										// Grant permission
										ActivityCompat.requestPermissions(Audio266244.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Deny permission
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Storage permission is already granted: request codes 1, 2 and 3 become sound types
			// 1, 2 and 4, and the pending state is cleared.
			switch (requestCode) {
				case 1:
					setTrackAs(position, 1);
					break;
				case 2:
					setTrackAs(position, 2);
					break;
				case 3:
					setTrackAs(position, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Places the current playlist with setLoadedPlaylist before starting the SAVE intent, so it is
	 * in place when the intent is sent.
	 */
	private void savePlaylist() {
		String action = "com.evretec.ringtones.Audio266244.PlaylistManager.action.SAVE";
		Intent saveIntent = new Intent(action, null, this,
				Audio266244_PlaylistManager.class);
		saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Audio266244_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylistIfStale(long staleness) {
		String action = "com.evretec.ringtones.Audio266244.PlaylistManager.action.LOAD";
		Intent loadIntent = new Intent(action, null, this,
				Audio266244_PlaylistManager.class);
		loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				staleness);
		startService(loadIntent);
	}

	/**
	 * Hands a newly loaded list to the service while keeping its current track. When the service's
	 * list is neither this screen's playlist nor the same list, the service is left alone.
	 */
	private void setLoadedPlaylistState(Playlist newList) {
		if (audioService == null || newList == null) return;

		// Carry the current track over from the service's playlist if it is the same list
		Playlist oldList = audioService.getPlaylist();
		if (oldList != null) {
			Playlist.prepare();
			// The index carry-over runs only when the service's list differs from the current
			// playlist object but is the same list.
			if (!oldList.matches((Object) playlist)) {
				if (!oldList.isSamePlaylist(newList)) {
					return;
				}
				int trackIndex = oldList.getCurrentIndex();
				// Keeps the old index when the new list has the same item there; otherwise it
				// searches by item and then by URI. If one track is inserted before it, index 3 no
				// longer matches and indexOf finds 4.
				if (trackIndex == -1 || !AudioItem.areSame(newList.getItem(trackIndex),
						audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						trackIndex = newList.indexOf(audioItem);
						if (trackIndex == -1) {
							trackIndex = newList.indexOfUri(audioItem.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newList.isValidIndex(trackIndex)) {
					newList.setCurrentIndex(trackIndex);
				}
			}
			// Playback state is copied from the service whenever it had a list.
			newList.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newList);
		audioService.playerType = 1;
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll
	 * position. Autoplay happens only when the service is stopped, or paused on a different list;
	 * autoPlayTrack is consumed even when nothing plays.
	 */
	private void setupList() {
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout
							.audio_list_row_audio266244);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				// Neither autoplay request is pending, so autoPlayFirst is left as it is.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Places an empty builder-made playlist carrying the id and current modes, then passes the
	 * four resource array ids and asks for a save after expanding. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		String action = "com.evretec.ringtones.Audio266244.PlaylistManager.action.EXPAND";
		Intent expandIntent = new Intent(action, null, getApplicationContext(),
				Audio266244_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio266244/playlist_44";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio266244_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio266244_track_files);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio266244_track_titles);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio266244_track_descriptions);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio266244_track_types);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// The service, the local playlist and the preference all receive the mode; commit() writes
		// synchronously, so a following read sees it.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				// One Toast is reused, so rapid taps replace its text instead of queueing several
				// toasts.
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
	 * Same order and toast reuse as setRepeatMode, for shuffle.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (audioService != null) audioService.setShuffleMode(shuffleMode);
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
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
	 * The preference read returns OFF for a missing key and is non-null whenever prefs exist, so
	 * the playlist and service fallbacks apply only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatModePreference();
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
	 * As getRepeatMode: the stored or default preference wins over the playlist's and the
	 * service's modes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShuffleModePreference();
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

	private Playlist.RepeatMode readRepeatModePreference() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF
					.name()));
		}
		return null;
	}

	/**
	 * A missing key yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode readShuffleModePreference() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity class; the listIndex key defaults to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (no fully visible row, for example an empty list) is stored as row 0.
			if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					editor.commit();
				}
			}
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The current index is set before the service check, so the row is selected even when
			// playback cannot start.
			playlist.setCurrentIndex(position);    // Keep track of the play position
		}
		// Dereferences recyclerView, so this must not run before onCreate has set it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem
				(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
		} else {
			return;
		}
		String action = audioService.getPlayAction();
		Intent intent = new Intent(action, null, this,
				audioService.getClass());
		intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
		startService(intent);
		titleView = null;
		// If the service is not bound yet, the same play intent is used to bind it.
		if (!serviceBound) {
			serviceStarted = true;
			// Bind to AudioService
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			// Started immediately when the refresh item exists; otherwise it is deferred until
			// onCreateOptionsMenu finds it.
			startProgressWhenReady = false;
		} else {
			// Start it once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	private boolean hasCellularPhone() {
		boolean hasPhone;
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (phoneManager != null) {
			hasPhone = (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			// Without the telephony service the device is assumed to have a phone, so the ringtone
			// option stays available.
			hasPhone = true; // Assume it does if we don't actually have the service
		}
		return hasPhone;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) WRITE_SETTINGS was granted at install time, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		AudioService audioService = this.audioService;
		// Checks only that the service holds the same list; it is true even when playback is
		// paused or stopped.
		boolean match = (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
		return match;
	}

	/**
	 * Checks, in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and for ringtones (mode 1) a phone. It then passes the item, folder and type to
	 * SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
	 */
	private void setTrackAs(int position, int mode) {
		if (!isExternalStorageMounted()) {
			String toastText = getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(mode));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}
		// Get a reference to the item
		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		} else if (audioItem.type.isLiveStream()) {
			String toastText = getString(R.string.unable_to_set_live_stream,
					getTypeLabel(mode));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		} else if (!hasCellularPhone() && mode == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Create the intent to start the service
		Intent intent = new Intent(Audio266244.this, SetRingtoneService.class);
		intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", mode);
		startService(intent);
	}

	private String getTypeLabel(int ringtoneType) {
		int labelId;
		// Only 1, 2 and 4 have labels and any other value throws; the callers in this class pass
		// only those three.
		switch (ringtoneType) {
			case 1:
				labelId = R.string.ringtone;
				break;
			case 2:
				labelId = R.string.notification_sound;
				break;
			case 4:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	private void showTrackTitle(String title) {
		// Stored before the view update, so the text survives even while the title view cannot be
		// found.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void showTrackInfo(final AudioItem pending, final TrackInfo2 trackInfo) {
		// Clears the task and item at once; the dialog changes are posted because the metadata
		// callback may not run on the UI thread.
		activeTask = null;
		pendingItem = null;
		// removeDialog must run on the UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String intent = "";
					// Compared by reference with TrackInfo2.empty(). Otherwise the song title is
					// appended after two line separators, and a status other than 0 selects the
					// online text.
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						trackInfoTitle = pending.title;
					} else {
						String sep = System.getProperty("line.separator");
						String title = trackInfo.getSongTitle();
						if (title.length() > 0) {
							trackInfoTitle =
									pending.title + sep + sep + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = pending.title;
						}
						intent = getString(trackInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ sep
								+ getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners)
								+ sep
								+ getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners)
								+ sep
								+ getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners)
								+ sep
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					trackInfoShoutcast = intent;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pending.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio266244.this.showDialog(2);
					isNewErrorHtml(pending.uri);
				}
			});
		}
	}

	/**
	 * False for a null url or one equal to lastErrorHtml.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastErrorHtml);
	}

	private void showConfirmDialog(String prompt,
								   DialogInterface.OnClickListener handler,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, so it must branch on the which argument.
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Opens the system write-settings screen for this app's package; the result returns to
	 * onActivityResult under request code 50 with the pending request still stored.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int position) {
						switch (position) {
							case DialogInterface.BUTTON_POSITIVE:
								// Grant permission
								Intent intent = new Intent(Settings
										.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evretec.ringtones"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Deny permission
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			// The binder is a ServiceBinder whose serviceRef yields the service instance.
			ServiceBinder binder = (ServiceBinder)baseBinder;

			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				// Use the service's playlist if it is playing the same list
				Playlist oldList = audioService.getPlaylist();
				// When the service already holds a non-empty copy of the same list, the screen
				// adopts that instance so both share one current index. An empty or missing list
				// is replaced by this screen's list, and a different non-empty list is left
				// untouched.
				if (oldList != null && oldList.size() != 0) {
					boolean sameList = playlist.isSamePlaylist(oldList);
					if (sameList) {
						playlist = oldList;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						// Update the playlist for the UI
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(oldList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				// Start playing if requested
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
					return;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			// Selects "audio_cache.dat" with selectFile before calling mergeAndDelete on
			// "Audio266244_cache.dat".
			ServiceBinder binder = (ServiceBinder)baseBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266244_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// pendingLoader is dropped together with the binding.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * File name sent in the FILENAME extra of the SAVE, LOAD and EXPAND intents and to
	 * newLoadIntent.
	 */
	private static final String PLAYLIST_NAME = "Audio266244_playlist.json";
}
