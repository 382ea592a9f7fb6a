/*
 * An activity that lists a playlist of sound clips and drives playback by sending Intents to a
 * bound playback service, with an optional audio cache service for downloads. It also lets the
 * user set a clip as ringtone, notification or alarm sound through SetRingtoneService, after the
 * needed permissions are granted. The playlist is built from resource arrays, either directly in
 * onCreate or through the playlist manager service, whose load, expand and save broadcasts reach
 * PlaylistManagerReceiver. That receiver passes each new list to the service through
 * syncServicePlaylist and shows it with refreshList. onStart binds the service and registers the
 * local receivers, and onStop undoes both. A track info request opens progress dialog 3, whose
 * preparation starts the metadata fetch; the result opens dialog 2.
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
 * Besides being the activity, it is the click listener for the transport buttons and the row click
 * and context menu listener that PlaylistAdapter calls back into.
 */
public class Audio266230 extends AndromoActivity
implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance shares one checker; isParentReachable is the only user shown here.
	 */
	private static AndromoActivity.ParentChecker parentNavigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 means the theme colour has not been read yet; onCreate fills it in once, and the share
	 * fallback uses it to get the app name.
	 */
	int themeColor = -1;
	/**
	 * The set-as-sound request (1 ringtone, 2 notification, 3 alarm) parked while a permission
	 * dialog or the system settings screen is open; -1 means nothing is pending, and every outcome
	 * path resets it.
	 */
	private int pendingType = -1;
	/**
	 * Track index that goes with pendingType; it is reset together with it, so both are -1 or both
	 * are set.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set when the playback connection comes up and cleared in onDestroy; most callers null-check
	 * it because clicks can arrive before binding completes.
	 */
	private AudioService service;
	/**
	 * Replaced in onStart by the stored player type preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int flagsX = 0xdfffffff;
	private int flagsY = 0xdfffffff;
	/**
	 * serviceBound and serviceBinding together keep onStart from binding twice; onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * These flags decide which context menu entries are added and whether a selected entry acts;
	 * ringtone is also limited to phone devices.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareOnActionBar = false;
	/**
	 * Flipped on each tick of blinkController to alternate the current time label between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) rather than
	 * being built in place; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once the service connects or the list refreshes; onCreate sets it
	 * false, and the consumers clear it after use.
	 */
	private boolean startPlaybackOnConnect;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
	 * onUserLeaveHint do not stop playback during a configuration change.
	 */
	private boolean configurationChanging;
	/**
	 * Remembers that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu shows it once the item is available.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	private int toolbarColor;
	boolean showingTrackInfo;
	private AudioCacheService cacheService;
	private Playlist playlist;
	/**
	 * Last text put in the title view by setStatusText, saved in the bundle so an error message
	 * survives recreation.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistLoader playlistLoader;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private MenuItem refreshMenuItem;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; used to move
	 * dialog changes off metadata callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation; onPause compares against it to tell a rotation from a real
	 * pause.
	 */
	private int initialRotation = -1;
	/**
	 * Track to start automatically, read once from the launching intent; -1 means none, and it is
	 * cleared once used.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
													  IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef holds the service;
			// anything else would fail this cast.
			service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Three cases: the service has no list, so it gets ours; the service has the same
			// list, so we adopt its instance so that index and state agree; or the service plays
			// another list, which is left alone.
			if ((playlist != null) && (service != null)) {
				Playlist servicePlaylist = service.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					service.setPlaylist(playlist);
					service.playerType = 1;
					service.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Swapping to the service's own instance makes later index changes and adapter
					// redraws act on the object the service plays from.
					playlist = servicePlaylist;
					service.playerType = 1;
					service.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending auto-play track wins over startPlaybackOnConnect, and either path
				// clears both requests so playback starts once only.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnConnect = false;
				} else if (startPlaybackOnConnect) {
					playTrack(0);
					startPlaybackOnConnect = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy, so null
			// checks on service alone do not prove the connection is live.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
													  IBinder binder) {
			// Same ServiceBinder contract as the playback connection.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache index file is selected first, and the entries of the activity-specific
			// file are then merged into it and that file removed, in this order.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266230_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The loader depends on the cache service, so it is dropped when the connection goes.
			playlistLoader = null;
		}
	};
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The label is shown when blinkVisible was true and hidden when false, and the flag is
			// then inverted, so each tick alternates.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(TextView.VISIBLE);
				else
					currentTimeView.setVisibility(TextView.INVISIBLE);
				blinkVisible = (!blinkVisible);
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Without a service there is no position to read, and the updater stops without
			// rescheduling.
			if (service == null)
				return;
			if (seekBar != null) {
				int position = service.getPosition();
				// -1 means the service has no position; the bar still gets -1 and the label reads
				// 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// It reschedules itself once a second only while playing, so the loop ends by
				// itself when playback stops or pauses.
				if (service.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	private static boolean debugMode = true;

	/**
	 * Builds the sharing text: the title, then the album, artist and year present, comma separated
	 * in parentheses; for example title "Bell" with only artist "Band" gives "Bell (Band)". A web
	 * link item gets its url appended after a space, an item without a title uses its url alone,
	 * and the text is finally placed into the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// When none of album, artist and year is present, the parentheses are left out and
				// the title stands alone.
				if ((!hasAlbum) && (!hasArtist) && (!hasYear)) {
					text = title;
				} else {
					text = title + " (";
					if (hasAlbum) {
						text = text + album;
						if (hasArtist)
							text = text + ", " + artist;
						if (hasYear)
							text = text + ", " + year;
					} else if (hasArtist) {
						text = text + artist;
						if (hasYear)
							text = text + ", " + year;
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				if (item.isWebLink()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.url;
				}
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0))
					text = item.url;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request as pending, then either asks for storage permission, showing a rationale
	 * first when the system says to, or acts at once when it is already granted. The request type
	 * doubles as the permission request code, so onRequestPermissionsResult can tell the three
	 * kinds apart.
	 */
	private void requestStorageAndSet(int requestType, int trackIndex) {
		pendingType = requestType;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingType as request code, which equals the
								// requestType captured when the dialog was opened.
								ActivityCompat.requestPermissions(Audio266230.this,
																  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
																  pendingType);
								break;
							// default falls through into the negative case, so any button other
							// than OK drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
												  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  requestType);
			}
		} else {
			// Request type 3 maps to sound type 4 because getSoundTypeName and setAsSound accept
			// 1, 2 and 4 only; 1 and 2 pass through unchanged.
			switch (requestType) {
				case 1:
					setAsSound(trackIndex, 1);
					break;
				case 2:
					setAsSound(trackIndex, 2);
					break;
				case 3:
					setAsSound(trackIndex, 4);
					break;
			}
			// Cleared here because the request was handled at once and no callback will reset it.
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The parameter is sent as the manager's maximum age extra; onCreate passes a day normally and
	 * 0 when track info state was restored, and onRestart passes a day.
	 */
	private void requestPlaylistLoad(long delayMillis) {
		Intent intent = new Intent("com.evretec.ringtones.Audio266230.PlaylistManager.action.LOAD", null, this, Audio266230_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266230_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMillis);
		startService(intent);
	}

	/**
	 * A live stream with metadata gets its description appended to the title after a blank line,
	 * plus a five-line status block. Identity with TrackInfo2.empty() is treated like null.
	 * Artist, album and year are blanked so that their rows are hidden.
	 */
	private void applyTrackInfo2(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		if ((info != null) && (info != TrackInfo2.empty())) {
			// For example, title "Radio" and song "News" give "Radio", a blank line, then "News";
			// an empty song title leaves the item title alone.
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// A non-zero status shows online, 0 shows offline; the four following lines are the
			// listener counts and the bitrate.
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task references at once so a later cancel does not touch a finished task, then
	 * posts to the handler so that all dialog changes happen on its thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the result dialog is shown; the scroll
					// offset is reset so a new result opens at the top.
					removeDialog(3);
					applyTrackInfo2(item, info);
					Audio266230.this.trackInfoScrollY = 0;
					Audio266230.this.showingTrackInfo = true;
					Audio266230.this.showDialog(2);
					Audio266230.this.isNewBadHtml(item.url);
				}
			});
	}

	/**
	 * Applies the mode to the service and the current list, persists it, and shows the optional
	 * message. getRepeatMode reads the preference first, so the stored value decides the mode on
	 * later reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			// One Toast is created lazily and reused, so rapid taps replace the text rather than
			// queuing several toasts.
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
	 * Mirrors setRepeatMode for the shuffle mode, under its own preference key in the same file.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (service != null) {
			service.setShuffleMode(shuffleMode);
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
	 * The same click listener serves OK and Cancel, so the listener must tell them apart by the
	 * button id it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise it
	 * checks the file at the path the cache service gives.
	 */
	private boolean cachedFileExists(String filename) {
		return (cacheService != null) && (filename != null) && (filename.length() > 0)
				&& (new File(cacheService.getFilePath(filename)).exists());
	}

	/**
	 * True for a non-null url that differs from lastBadHtml, which the stream info error callback
	 * sets; the track info flow uses it to skip a fetch known to fail.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNew = false;
		if ((url != null) && (!url.equals(lastBadHtml)))
			isNew = true;
		return isNew;
	}

	// Hands the new playlist to the service, keeping the track it is on when it still plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((service != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = service.getPlaylist();
			// Without a service list there is nothing to carry over, and the new list is handed
			// over as it is.
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service plays the old activity list, the new list keeps its own index; a
				// service list that matches neither the old nor the new list stays in place and
				// the method returns.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is reused when the new list has the same track there;
					// otherwise the current item is searched by object and then by url. For
					// example, an item moved from index 2 to 5 is found at 5.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.isSameTrack(newPlaylist.getItem(index), service.getCurrentItem()))) {
						AudioItem currentItem = service.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.url);
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) or out of range leaves the new list's
					// current index untouched.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied so the new list reports the state of what is
				// actually playing.
				newPlaylist.playbackState = service.getPlaybackState();
			}
			service.setPlaylist(newPlaylist);
			service.playerType = 1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored while the service plays a different list, so another list's
			// events never touch this screen.
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				// A state change only redraws the rows, which read playback state from the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0, which resets the bar and label.
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors go into the title view and into statusText, so they survive
					// recreation.
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else {
				if (!"com.evretec.ringtones.SetRingtoneService.ERROR".equals(action))
					return;
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean sameList = false;
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String status;
			Playlist playlistObj;
			if ("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameList is decided before the playlist field is replaced: it is true when the
				// service has no list or is playing the old one.
				if (service != null) {
					Playlist currentList = service.getPlaylist();
					if ((currentList == null) || (currentList.matches(playlist)))
						sameList = true;
				}
				// The stored repeat and shuffle modes override whatever the loaded list carries.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				playlistObj = Audio266230_PlaylistManager.getCurrentPlaylist();
				if (playlistObj != null) {
					playlist = playlistObj;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The order matters: the service is synced first, then the rows are redrawn,
					// then the list is saved back; when sameList holds, the service is given the
					// new list again.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (sameList) {
						service.setPlaylist(playlist);
						service.playerType = 1;
					}
				}
			} else {
				if ("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No saved list is available, so the manager is asked to build one from the
					// resource arrays; its PLAYLIST_EXPANDED broadcast returns here.
					startPlaylistExpand();
				} else if ("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					if (service != null) {
						Playlist currentList = service.getPlaylist();
						if ((currentList == null) || (currentList.matches(playlist)))
							sameList = true;
					}
					// Same handling as a load, without saving here, because the expand request
					// already asks the manager to save afterwards; the refresh spinner is then
					// hidden.
					repeatMode = getRepeatMode();
					shuffleMode = getShuffleMode();
					playlistObj = Audio266230_PlaylistManager.getCurrentPlaylist();
					if (playlistObj != null) {
						playlist = playlistObj;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshList();
						if (sameList) {
							service.setPlaylist(playlist);
							service.playerType = 1;
						}
					}
					hideRefreshAction();
				} else {
					if ("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						return;
					}
					if ("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.ERROR".equals(action)) {
						status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
						if (status != null) {
							// valueOf throws for a status name that the enum does not have; only
							// ERROR_EXPANDING is acted on, by hiding the spinner.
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
					return;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as the adapter's no-position value of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4
		// share) and the item id carries the track index, which onContextItemSelected decodes.
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone device as well as the feature flag; setAsSound
			// checks this again.
			if ((ringtoneEnabled) && (isPhoneDevice())) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266230_activity_title);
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
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The base class checker decides reachability of the parent for the given theme name.
		return parentNavigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 comes from requestWriteSettingsAndSet. If write settings is now
			// allowed, the parked request moves on to the storage permission step; otherwise it is
			// dropped.
			case 50:
				if (canWriteSettings()) {
					if ((pendingType != -1) && (pendingTrackIndex != -1))
						requestStorageAndSet(pendingType, pendingTrackIndex);
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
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
		// Dispatches the transport controls by view id; all service commands are sent as Intents
		// through startService rather than direct calls.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this list to the service first, so the service plays what is on
				// screen; without a list, index 0 is sent.
				if (service != null) {
					service.setPlaylist(playlist);
					service.playerType = 1;
					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					int value = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", value);
					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (service != null)
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			} else if (id == R.id.stop) {
				if (service != null)
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			} else if (id == R.id.prev) {
				// When the service is playing this list, the rewind command goes to it; otherwise
				// only the local selection moves and the rows are redrawn, with no sound played.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(service.getRewindAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				// Same pattern as previous: skip when the service has this list, otherwise a
				// manual advance of the local selection.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(service.getSkipAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, and any mode other than SEQUENTIAL counts
				// as on.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id is the track index set when the menu was built; -1 belongs to entries this
		// activity did not add and goes to the base class.
		int index = item.getItemId();
		if (index != -1) {
			int menuId = item.getGroupId();
			// Group 6 requests track info: the item is stored and the progress dialog opened,
			// whose onPrepareDialog starts the fetch.
			if (menuId == 6) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
			} else {
				switch (menuId) {
					case 1:
						// Setting a sound needs both write settings and storage: write settings is
						// checked first, and onActivityResult resumes into the storage step after
						// the settings screen.
						if (ringtoneEnabled)
							if (canWriteSettings())
								requestStorageAndSet(1, index);
							else
								requestWriteSettingsAndSet(1, index);
						break;
					case 2:
						if (notificationEnabled)
							if (canWriteSettings())
								requestStorageAndSet(2, index);
							else
								requestWriteSettingsAndSet(2, index);
						break;
					case 3:
						if (alarmEnabled)
							if (canWriteSettings())
								requestStorageAndSet(3, index);
							else
								requestWriteSettingsAndSet(3, index);
						break;
					case 4:
						if (shareEnabled) {
							int messageId = 0;
							Intent intent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(index);
								if (audioItem != null) {
									String shareText = describeItem(audioItem);
									// Falls back to the app name when the item text is empty; a
									// missing item or list gives a toast instead of the share
									// sheet.
									if (shareText.length() == 0)
										shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else
									messageId = R.string.error_could_not_get_selected_item;
							} else
								messageId = R.string.error_no_playlist;
							if (intent != null)
								startActivity(intent);
							if (messageId != 0)
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						break;
					// Download then play: a PLAY intent for this track, wrapped in a
					// PendingIntent, goes to the cache service, which fires it when the file is
					// ready. Live streams and non-downloadable items are skipped.
					case 11:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if ((audioItem != null) && (audioItem.isDownloadable()))
								if (!audioItem.type.isLive()) {
									Intent cacheServiceIntent;
									// Fresh request codes keep each PendingIntent distinct, so
									// earlier downloads' intents are not replaced.
									int requestCode = RequestCodes.next();
									Playlist currentPlaylist = playlist;
									String urlTitle = audioItem.title;
									Intent audioServiceIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
									audioServiceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
									audioServiceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
									if (currentPlaylist != null)
										audioServiceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.playlistId);
									audioServiceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266230_PlaylistManager.getActionPrefix());
									if ((urlTitle != null) && (!urlTitle.isEmpty()))
										audioServiceIntent.putExtra("com.evretec.ringtones.extra.TITLE", urlTitle);
									Intent intent = Audio266230_PlaylistManager.createLoadIntent(this, "Audio266230_playlist.json");
									// A PendingIntent that reloads the playlist from its JSON file
									// travels with the play request.
									audioServiceIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
									PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
									if (pendingIntent != null) {
										// A connected cache service is called directly; otherwise
										// the same download is sent as an Intent that starts the
										// cache service.
										if (cacheService != null)
											cacheService.download(audioItem.url, false, true, pendingIntent);
										else {
											cacheServiceIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											cacheServiceIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
											cacheServiceIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
											cacheServiceIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(cacheServiceIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if ((audioItem != null) && (audioItem.isDownloadable()))
								if (!audioItem.type.isLive()) {
									// Download only, with auto-play off; same routing as above.
									if (cacheService != null)
										cacheService.downloadFile(audioItem.url);
									else {
										Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
										downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
						}
						break;
					case 13:
						// Cancelling needs the connected cache service; without it the selection
						// does nothing.
						if ((playlist != null) && (cacheService != null)) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
								cacheService.cancelDownload(audioItem.url);
						}
						break;
					case 14:
						playTrack(index);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 15:
						playTrack(index);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause and stop act only when the chosen row is the current track of the
						// list the service is playing.
						if ((service != null) && (playlist != null))
							if ((playlist.matches(service.getPlaylist())) && (playlist.isCurrentIndex(index))) {
								service.playerType = 1;
								service.setAutoPlay(false);
								startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
							}
						break;
					case 17:
						if ((service != null) && (playlist != null))
							if ((playlist.matches(service.getPlaylist())) && (playlist.isCurrentIndex(index))) {
								service.playerType = 1;
								service.setAutoPlay(false);
								startService(new Intent(service.getStopAction(), null, this, service.getClass()));
							}
						break;
					case 18:
						if ((service != null) && (playlist != null)) {
							boolean changedPlaying = false;
							// Reset applies to the playing track through the service; any row also
							// has its cached size set to 0 when the cache service is connected,
							// followed by a redraw.
							boolean currentList = (playlist.matches(service.getPlaylist())) && (playlist.isCurrentIndex(index));
							if (currentList) {
								service.playerType = 1;
								service.setAutoPlay(false);
								service.reset();
								if (cacheService != null) {
									cacheService.setItemSize(playlist.getUrl(index), 0);
								}
								changedPlaying = true;
							} else if (cacheService != null) {
								cacheService.setItemSize(playlist.getUrl(index), 0);
								changedPlaying = true;
							}
							if (changedPlaying) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// Without a connection, deletion is sent as an Intent to the cache
								// service instead of being called directly.
								if (cacheService == null) {
									Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
									startService(deleteIntent);
								} else
									cacheService.deleteCachedFile(audioItem.url);
							}
						}
						break;
					default:
						handled = super.onContextItemSelected(item);
						break;
				}
			}
		} else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onCreate(Bundle bundle) {
		boolean hasTrackInfo;
		super.onCreate(bundle);
		// The broadcast manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266230_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1)
			themeColor = ThemeHelper.getThemeColor(this);
		// hasTrackInfo becomes true when the track info dialog was showing or a fetch was in
		// progress before recreation; it decides the maximum age used for the playlist load below.
		hasTrackInfo = false;
		if (bundle != null) {
			boolean showing = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showing;
			hasTrackInfo = showing;
			lastBadHtml = bundle.getString("LastBad7Html");
			gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				hasTrackInfo = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// Restores the last status or error text into the title view.
			if (statusText != null)
				setStatusText(statusText);
			refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not
		// start the track again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackOnConnect = false;
		// When the manager is not busy, an expandable playlist is loaded from its saved file,
		// while a fixed one is built here from the resource arrays and shown at once.
		if (!Audio266230_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266230_track_types, R.array.Audio266230_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A day's maximum age in the normal case, 0 when track info state was restored.
				requestPlaylistLoad((!showingTrackInfo) && (!hasTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio266230/playlist_30";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
													R.array.Audio266230_track_files,
													R.array.Audio266230_track_titles,
													R.array.Audio266230_track_descriptions,
													R.array.Audio266230_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the flags are computed only on a fresh start (a bundle
			// already restored them), and the spinner is shown if an expand is running; the result
			// arrives by broadcast.
			if (bundle == null) {
				boolean expandable = Playlist.isExpandable(this, R.array.Audio266230_track_types, R.array.Audio266230_track_files);
				playlistExpandable = expandable;
				needRefresh = expandable;
			}
			if (Audio266230_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The starting rotation is recorded for onPause's rotation check.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 is the track info view; onPrepareDialog fills it from the trackInfo fields
			// each time it is shown, and both ways of closing it clear showingTrackInfo.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			// Dialog 3 is the indeterminate progress shown while metadata is fetched; cancelling
			// it cancels the running task and removes the dialog so it is built fresh next time.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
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
		// The share item is forced onto the toolbar with an icon when shareOnActionBar is set, and
		// removed otherwise.
		if (shareOnActionBar) {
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
		// The refresh item exists only when needRefresh is set; a spinner requested before the
		// menu existed is shown now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshAction();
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
		// Playback is stopped when the activity goes away for good, but not during a configuration
		// change.
		if ((service != null) && !configurationChanging)
			if (service.isPlaying()) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
		// A running metadata fetch is cancelled so its callback does not act on a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		service = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			default:
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the new list arrives.
				saveScrollPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				// Repeat and shuffle menu entries act only when a list exists, and otherwise fall
				// through to the base class.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (service != null) {
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				break;
			case R.id.share:
				String shareText = "";
				// Shares the service's current title unless it is the no_track placeholder, plus
				// the url for web links; without a service track, the list's current item is
				// described; the app name is the final fallback.
				if ((service != null) && (service.hasCurrentTrack())) {
					String title = service.getCurrentTitle();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = service.getCurrentItem();
					if ((audioItem != null) && (audioItem.isWebLink())) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = describeItem(playlist.getCurrent());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
		}

		// The base class is consulted only for ids not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback is stopped when the activity pauses with the same rotation it started with; a
		// rotated display is taken as a configuration change and playback continues.
		if ((service != null) && (service.isPlaying())) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation)
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
		}
		saveScrollPosition();
		// Cleared here so that only a change that follows a retain call counts as a configuration
		// change.
		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Filled only while the track info dialog should be visible and its view exists.
			if ((!showingTrackInfo) || (trackInfoView == null))
				return;
			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				boolean hasTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
				// An empty title is replaced by the track_has_no_title text.
				String title = hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title);
				titleText.setText(title);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			// Each optional section hides its heading, divider line and text together when its
			// field is empty, and shows all three otherwise.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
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
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
			final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is restored in a posted runnable so it happens after the new
						// text has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio266230.this.trackInfoScrollY);
							}
						});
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
		} else {
			// Id 3 starts the metadata fetch matching the stored item; its callbacks later close
			// dialog 3 and open dialog 2.
			if (id != 3)
				return;
			final AudioItem audioItem;
			if ((audioItem = gettingTrackInfoItem) != null) {
				// Live streams ask the stream for its status info, unless isNewBadHtml says to
				// skip it, in which case an empty info object is shown at once.
				if (audioItem.type.isLive()) {
					if (isNewBadHtml(audioItem.url)) {
						gettingTrackInfoItem = audioItem;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
							@Override
							public final void onMetadata(TrackInfo2 streamInfo) {
								showTrackInfo(audioItem, streamInfo);
							}

							@Override
							public final void onError(String html, int errorCode) {
								// Only these two error codes record the html in lastBadHtml; other
								// errors leave it unchanged, and the progress dialog stays open.
								if ((errorCode == -3) || (errorCode == -1))
									lastBadHtml = html;
							}
						});
						metadataTask = task;
						task.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfoItem = audioItem;
					// For files, the callback copies artist, album and year when info is found and
					// blanks them otherwise, then opens the result dialog.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(3);
							gettingTrackInfoItem = null;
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
							metadataTask = null;
							showDialog(2);
						}
					};
					String fileName;
					// Assets are opened by name, prefixed with the playlist folder when one is
					// set, for example folder "sounds" and url "bell.mp3" give "sounds/bell.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						metadataTask = task;
						try {
							String sourceUrl = audioItem.url;
							fileName = playlist != null ? playlist.folder : null;
							if ((fileName != null) && (!"".equals(fileName))) {
								sourceUrl = fileName + "/" + sourceUrl;
							}
							AssetFileDescriptor afd = getAssets().openFd(sourceUrl);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										gettingTrackInfoItem = null;
										metadataTask = null;
										trackInfoTitle = audioItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					} else {
						// Non-asset items are fetched from their url.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						metadataTask = task;
						task.execute(new String[]{audioItem.url});
					}
				}
			} else if (handler != null) {
				// A missing item closes the progress dialog and reports the failure in a toast.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Audio266230.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default check, so any mode other than ONE_TRACK and ALL_TRACKS ticks
				// the off entry.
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the request types from requestStorageAndSet; a grant sets the
		// sound (alarm as type 4), and a denial or an empty result does nothing.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingTrackIndex, 1);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingTrackIndex, 2);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes passed to the base
		// class.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the user comes back, an expanded list is expanded again, and a saved list is
		// reloaded if older than a day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio266230_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the configuration change so the following onDestroy keeps playback running.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (gettingTrackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live view so the dialog reopens at the same
				// place.
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is re-read every time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is started only when not bound and not already binding; the flags are reset in
		// onStop.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start; onStop unregisters and nulls it,
		// so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evretec.ringtones.Audio266230.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if ((playlistExpandable) && (!Audio266230_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		// The cache sync task reads activity state, so it is cancelled once the activity is no
		// longer visible.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Cached views are dropped so setStatusText and the seek bar code look them up again after
		// restart.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		// -1 from the swatch callback means no colour, and the previous toolbar colour is kept.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Playback is stopped when the user leaves, for example by pressing home, unless a
		// configuration change is under way.
		if ((service != null) && (!configurationChanging))
			if (service.isPlaying()) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache service entries with the files on disk and with playback, off the main
	 * thread, and redraws the rows when anything changed. It reads everything through activity,
	 * which must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio266230 activity;

		@Override
		final protected java.lang.Object doInBackground(java.lang.Object[] params) {
			int indexToPlay;
			int count;

			boolean isPlaylistPlaying;
			boolean result = false;
			AudioItem currentItem;
			boolean isSameTrack;
			Playlist currentList = activity.playlist;

			if ((currentList != null) && (activity.cacheService != null)) {
				// With the pinned cache off, every file counts as missing, so pinned entries are
				// unpinned and downloaded ones reset to NONE.
				boolean pinnedCacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.service != null) {
					isPlaylistPlaying = activity.playlist.matches(activity.service.getPlaylist());
					// When the service plays another list, AudioItem.none() stands in as current
					// item, so no row is treated as the one playing.
					if (isPlaylistPlaying) {
						currentItem = activity.service.getCurrentItem();
					} else {
						currentItem = AudioItem.none();
					}
					count = activity.playlist.size();
					for (indexToPlay = 0; (indexToPlay < count) && (!isCancelled()); indexToPlay++) {
						AudioItem item = activity.playlist.getItem(indexToPlay);
						if (item != null) {
							String itemUrl = item.url;
							isSameTrack = item.isSameTrack(currentItem);
							CacheItem cacheItem;
							if (activity.cacheService.hasItem(itemUrl)) {
								cacheItem = activity.cacheService.getCacheItem(itemUrl);
								// A pinned entry without its file is unpinned; a downloaded,
								// unpinned entry becomes pinned if its file exists and NONE if
								// not.
								if (cacheItem.pinned) {
									boolean fileExists = pinnedCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										activity.cacheService.setItemPinned(itemUrl, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = pinnedCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemPinned(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when auto-download is on and
								// the item is downloadable and not live; rows still marked playing
								// or streaming that are no longer the current track become
								// STOPPED.
								if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.type.isLive())) {
										activity.cacheService.downloadFile(item.url);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
												   && ((!isPlaylistPlaying) || (!isSameTrack))) {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track's entry is set to STREAMING, PLAYING or PAUSED
							// from the service state; a stopped service leaves it as it is.
							if ((isPlaylistPlaying) && (isSameTrack)) {
								if (activity.service.isPlaying()) {
									if (activity.service.isStreaming()) {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.service.isPaused()) {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service only the pin and file checks run, with no playback states.
					count = activity.playlist.size();
					for (indexToPlay = 0; (indexToPlay < count) && (!isCancelled()); indexToPlay++) {
						AudioItem item = activity.playlist.getItem(indexToPlay);
						if (item != null) {
							String itemUrl = item.url;
							if (activity.cacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.pinned) {
									boolean fileExists = pinnedCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										activity.cacheService.setItemPinned(itemUrl, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = pinnedCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemPinned(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(result);
		}

		@Override
		final protected void onCancelled() {
		}

		@Override
		final protected void onPostExecute(java.lang.Object result) {
			Boolean changed = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			// Rows are redrawn only when something changed and the list view still exists.
			if ((!changed.booleanValue()) || (activity.recyclerView == null)) {
				return;
			}
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void startPlaylistExpand() {
		// The manager is seeded with a list built here that carries the name, source and modes but
		// no tracks; the service then reads the resource array ids to fill it and saves the
		// result.
		Intent intent = new Intent("com.evretec.ringtones.Audio266230.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266230_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio266230/playlist_30";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio266230_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266230_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266230_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266230_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266230_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266230_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an expand error arrives.
		showRefreshAction();
	}

	/**
	 * The adapter is created on the first call and only given the new list afterwards. Auto-play
	 * starts only while the service is stopped, or is paused on a different list. autoPlayTrack is
	 * consumed either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266230));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is applied each time the list is refreshed.
		restoreScrollPosition();
		if (playlist != null) {
			if (service != null) {
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = service.getPlaylist();
					boolean samePlaylist = playlist.matches(servicePlaylist);
					if ((service.isStopped()) || ((service.isPaused()) && (!samePlaylist))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					// Without a pending auto-play track, the method returns early unless
					// startPlaybackOnConnect is set, leaving that flag as it is.
					if (!startPlaybackOnConnect) {
						return;
					}
					Playlist servicePlaylist = service.getPlaylist();
					boolean samePlaylist = playlist.matches(servicePlaylist);
					if ((service.isStreaming()) || ((service.isPaused()) && (!samePlaylist))) {
						playTrack(0);
					}
				}
				startPlaybackOnConnect = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The preference is read first; the list, the service and OFF are used only when no
		// preference file is available.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (service != null) {
				repeatMode = service.getRepeatMode();
			} else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (service != null) {
				shuffleMode = service.getShuffleMode();
			} else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key reads as OFF, and valueOf throws for a stored name the enum does not
			// contain.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL; same valueOf rule as the repeat mode.
			String modeName = prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}

	private String getSoundTypeName(int type) {
		int resId = R.string.ringtone;
		// Only the sound types 1, 2 and 4 have names; any other value throws.
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
		}
		return getString(resId);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M, writing system settings needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	private boolean isCurrentPlaylistPlaying() {
		boolean playing = false;
		if ((service != null) && (playlist != null))
			playing = playlist.matches(service.getPlaylist());
		return playing;
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Counts as a phone when the telephony service is missing or reports any phone type other
		// than none.
		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
			return true;
		else
			return false;
	}

	private static boolean isExternalStorageMounted() {
		// Compares against the state string for mounted storage; read-only and other states count
		// as not mounted.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettingsAndSet(final int type, final int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		// OK opens the system write settings screen for this package with request code 50, which
		// onActivityResult handles; any other choice or a cancel drops the pending request.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(intent, 50);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setAsSound(int trackIndex, int type) {
		// Checks run in order: storage mounted, a list, a valid index, not a live stream, and a
		// phone for ringtones; each failure shows a toast and nothing is started.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
						return;
					}
					if ((!isPhoneDevice()) && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the sound type go to the service, which
					// sets the sound.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
										   new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
		}
	}

	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Stored per activity under listIndex, with 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTime(String timeText) {
		// The view is looked up lazily and cached until onStop clears the reference.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set on the list before the adapter is asked for the item, so the
			// service gets a list already pointing at this track.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// No adapter or no item at that index means nothing is played.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((item != null) && (service != null)) {
			service.setPlaylist(playlist);
			service.playerType = 1;
			service.setAutoPlay(false);
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next status update look it up again.
			titleView = null;
			// Binds with the same play intent if the connection is not up yet, so the service
			// reference arrives for later commands.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.evretec.ringtones.Audio266230.PlaylistManager.action.SAVE", null, this, Audio266230_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266230_playlist.json");
		// The manager reads the list from its static slot, so it must be set before the SAVE
		// intent is sent.
		Audio266230_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshAction() {
		// With no menu item yet, the request is remembered in refreshInProgress and
		// onCreateOptionsMenu shows the spinner later.
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		refreshInProgress = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * The running metadata fetch; cancelled from dialog 3's cancel and in onDestroy, and cleared
	 * by each callback.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Volatile so that a write from a fetch callback is visible to reads on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track info dialog, saved in the bundle and reapplied when the dialog is
	 * prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what dialog 2 displays; empty or null fields hide their sections,
	 * and all of them are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose info dialog 3 is fetching, or null when no fetch is pending; it is saved as a
	 * Parcelable so a rotation restarts the fetch.
	 */
	AudioItem gettingTrackInfoItem;
}
